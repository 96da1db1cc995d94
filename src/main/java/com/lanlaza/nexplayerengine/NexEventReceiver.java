/*
 * Lists every callback the player can make, each taking the player that fired it as mp, so one
 * receiver can serve several players. The interface has no default bodies, so an implementation
 * must supply all of them, even the ones it ignores. Because the calls arrive on the player's
 * thread, work that touches Android views has to be moved to the main thread.
 */
package com.lanlaza.nexplayerengine;

/**
 * Receives the player's events. NexPlayer calls these on its own thread.
 */
public interface NexEventReceiver {
    void onEndOfContent(NexPlayer mp);
    void onRTSPCommandTimeOut(NexPlayer mp);
    void onStartVideoTask(NexPlayer mp);
    void onStartAudioTask(NexPlayer mp);
    void onTime(NexPlayer mp, int msec);
    void onRecording(NexPlayer mp, int recDuration, int recSize);
    void onRecordingEnd(NexPlayer mp, int result);
    void onRecordingErr(NexPlayer mp, int err);
    void onProgramTime(NexPlayer mp, String strTag, long offset);
    /**
     * NexErrorCode is a type nested in NexPlayer.
     */
    void onError(NexPlayer mp, NexPlayer.NexErrorCode errorcode);
    void onSignalStatusChanged(NexPlayer mp, int pre, int now);
    void onStateChanged(NexPlayer mp, int pre, int now);
    void onTimeshiftErr(NexPlayer mp, int err);
    void onTimeshift(NexPlayer mp, int currTime, int totalTime);
    void onAsyncCmdComplete(NexPlayer mp, int command, int result, int param1, int param2);
    void onSessionData(NexPlayer mp, NexSessionData[] data);
    void onDataInactivityTimeOut(NexPlayer mp);
    void onPauseSupervisionTimeOut(NexPlayer mp);
    void onBuffering(NexPlayer mp, int progressInPercent);
    void onBufferingBegin(NexPlayer mp);
    void onBufferingEnd(NexPlayer mp);
    void onAudioRenderCreate(NexPlayer mp, int samplingRate, int numOfChannels);
    void onAudioRenderPrepared(NexPlayer mp);
    void onAudioRenderDelete(NexPlayer mp);
    /**
     * rgbBuffer, and bitmap in onVideoRenderCapture, are typed Object, so an implementation has to
     * cast them to whatever type the player passes.
     */
    void onVideoRenderCreate(NexPlayer mp, int width, int height, Object rgbBuffer);
    void onVideoRenderPrepared(NexPlayer mp);
    void onVideoRenderRender(NexPlayer mp);
    void onVideoRenderDelete(NexPlayer mp);
    void onVideoRenderCapture(NexPlayer mp, int width, int height, int pixelbyte, Object bitmap);
    void onTextRenderInit(NexPlayer mp, int numTracks);
    /**
     * textInfo is a NexClosedCaption, whose text type picks the renderer in NexCaptionView.
     */
    void onTextRenderRender(NexPlayer mp, int trackIndex, NexClosedCaption textInfo);
    void onDownloaderError(NexPlayer mp, int msg, int param1);
    void onDownloaderEventBegin(NexPlayer mp, int param1, int param2);
    void onDownloaderEventProgress(NexPlayer mp, int param1, int param2, long param3, long param4);
    void onDownloaderEventComplete(NexPlayer mp, int param1);
    void onDownloaderEventState(NexPlayer mp, int param1, int param2);
    void onDownloaderAsyncCmdComplete(NexPlayer mp, int msg, int param1, int param2);
    void onTimedMetaRenderRender(NexPlayer mp, NexID3TagInformation metadata);
    void onPictureTimingInfo(NexPlayer mp, NexPictureTimingInfo[] arrPictureTimingInfo);
    void onHTTPResponse(NexPlayer mp, String strHTTPResponse);
    void onStatusReport(NexPlayer mp, int msg, int param1);
    void onHTTPRequest(NexPlayer mp, String strHTTPRequest);
    /**
     * The only callback that returns a value; the player receives the String it returns.
     */
    String onModifyHttpRequest(NexPlayer mp, int param1, Object input_obj);
    void onDateRangeData(NexPlayer mp, NexDateRangeData[] data);
}
