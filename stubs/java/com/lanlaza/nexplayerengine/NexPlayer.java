/*
 * Stand-in for the native media engine's player. The real engine demuxes, decodes and renders in
 * native code, which can't be had here. This one reads the content it is asked to open (see
 * NexMedia), builds its content information from it, and on its own thread runs a real-time clock
 * that plays it: time, frames to the video view, subtitle cues, timed metadata and the end, each
 * to every event receiver. Nothing is decoded and no sound is made.
 * States: 0 none, 1 closed, 2 stopped (opened), 3 playing, 4 paused.
 */
package com.lanlaza.nexplayerengine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;

import java.io.FileDescriptor;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class NexPlayer {
    private static final String LOG_TAG = "NexPlayer";
    private static final int[] VERSION = {1, 0, 0, 0};
    private static final int CLOCK_STEP_MS = 100;
    private static final int FIRST_FRAME_PROPERTY = 60;

    public enum NexSDKType {
        DEFAULT,
        VM,
        STATIC,
    }

    public enum NexErrorCategory {
        NO_ERROR,
        API,
        BASE,
        GENERAL,
        NETWORK,
        PROTOCOL,
        CONTENT_ERROR,
        NOT_SUPPORT,
        AUTH,
        INTERNAL,
        DOWNLOADER,
        SYSTEM,
    }

    public enum NexErrorCode {
        NONE(0, NexErrorCategory.NO_ERROR, "No error"),
        INVALID_PARAMETER(1, NexErrorCategory.API, "A parameter is not valid"),
        INVALID_STATE(2, NexErrorCategory.API, "The player is not in a state for this call"),
        UNKNOWN_FORMAT(6, NexErrorCategory.CONTENT_ERROR, "The content's format is not known"),
        INVALID_CONTENT(10, NexErrorCategory.CONTENT_ERROR, "The content is not valid"),
        SOURCE_OPEN_FAILED(11, NexErrorCategory.NETWORK, "The content could not be read"),
        DRM_KEY_FAILED(44, NexErrorCategory.AUTH, "The content's key could not be had"),
        DRM_INIT_FAILED(45, NexErrorCategory.AUTH, "The DRM module could not be set up"),
        PLAYER_ERROR_INIT(-2, NexErrorCategory.INTERNAL, "The player could not be initialised"),
        UNKNOWN(0x7FFFFFFF, NexErrorCategory.GENERAL, "Unknown error");

        private final int mCode;
        private final NexErrorCategory mCategory;
        private final String mDesc;

        NexErrorCode(int code, NexErrorCategory category, String desc) {
            mCode = code;
            mCategory = category;
            mDesc = desc;
        }

        public int getIntegerCode() {
            return mCode;
        }

        public NexErrorCategory getCategory() {
            return mCategory;
        }

        public String getDesc() {
            return mDesc;
        }

        /**
         * UNKNOWN for a code that has no name.
         */
        public static NexErrorCode fromIntegerValue(int code) {
            for (NexErrorCode error : values()) {
                if (error.mCode == code) {
                    return error;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Property IDs are those of the plugin's NexPlayerTypes where it names them.
     */
    public enum NexProperty {
        INITIAL_BUFFERING_DURATION(9),
        RE_BUFFERING_DURATION(10),
        TIMESTAMP_DIFFERENCE_VDISP_WAIT(13),
        TIMESTAMP_DIFFERENCE_VDISP_SKIP(14),
        MAX_BW(117),
        AV_SYNC_OFFSET(124),
        PREFER_BANDWIDTH(129),
        ENABLE_TRACKDOWN(131),
        TRACKDOWN_VIDEO_RATIO(132),
        MIN_BW(516),
        START_NEARESTBW(555),
        SET_PRESENTATION_DELAY(590),
        ENABLE_SPD_SYNC_TO_GLOBAL_TIME(591),
        SET_SPD_SYNC_DIFF_TIME(592),
        SET_SPD_TOO_MUCH_DIFF_TIME(593),
        MAX_CAPTION_LENGTH(901),
        LOG_LEVEL(1000),
        PREFER_AV(1001),
        ENABLE_SPD_SYNC_TO_DEVICE_TIME(1002),
        LIVE_VIEW_OPTION(1003),
        PARTIAL_PREFETCH(1004),
        ENABLE_CEA708(1005),
        IGNORE_CEA608_TEXTMODE_COMMAND(1006),
        ENABLE_ID3_TTML(1007),
        ENABLE_WEBVTT(1008),
        TIMED_ID3_META_KEY(1009);

        final int mId;

        NexProperty(int id) {
            mId = id;
        }
    }

    public interface IOfflineKeyListener {
        byte[] onOfflineKeyRetrieveListener(NexPlayer mp);

        void onOfflineKeyStoreListener(NexPlayer mp, byte[] keyId);

        void onOfflineKeyExpiredListener(NexPlayer mp);
    }

    private final CopyOnWriteArrayList<NexEventReceiver> mReceivers = new CopyOnWriteArrayList<NexEventReceiver>();
    private final ConcurrentHashMap<Integer, Object> mProperties = new ConcurrentHashMap<Integer, Object>();
    final List<String> mHTTPHeaders = new CopyOnWriteArrayList<String>();
    private ScheduledExecutorService mEngine;
    private float mVolume = 1f;
    private boolean mOfflineMode;
    private IOfflineKeyListener mOfflineKeyListener;
    NexSurfaceTextureBinder mVideoView;
    private volatile int mState;

    /**
     * The opened content; the content information is null while nothing is open.
     */
    private NexMedia mMedia;
    private NexContentInformation mContentInfo;
    private NexMedia.Track mTrack;
    private NexMedia mTrackMedia;
    private boolean mStreaming;
    private boolean mBuffered;
    private int mDefaultAudioID;
    private int mDefaultTextID;
    private volatile List<NexClosedCaption> mCues = new ArrayList<NexClosedCaption>();
    private long mPosition;
    private long mClock;
    private int mLastSegment;

    public static NexSDKType getSDKType() {
        return NexSDKType.DEFAULT;
    }

    public int getVersion(int part) {
        return VERSION[part];
    }

    /**
     * The factory is ignored, since nothing is decoded or rendered here; the engine takes its
     * codec and renderer modules from it.
     */
    public void setNexALFactory(NexALFactory factory) {
    }

    /**
     * Starts the engine's thread and its clock.
     */
    public synchronized NexErrorCode init(Context context, int logLevel) {
        mEngine = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "NexPlayer engine");
            thread.setDaemon(true);
            return thread;
        });
        mEngine.scheduleAtFixedRate(this::step, CLOCK_STEP_MS, CLOCK_STEP_MS, TimeUnit.MILLISECONDS);
        mState = 1;
        return NexErrorCode.NONE;
    }

    public synchronized boolean isInitialized() {
        return mEngine != null;
    }

    public synchronized void release() {
        if (mEngine != null) {
            mEngine.shutdownNow();
            mEngine = null;
        }
        closeContent();
        mState = 0;
    }

    /**
     * No licence can be checked here, so none is ever granted.
     */
    public int setLicenseFile(String path) {
        NexLog.e(LOG_TAG, "Licence file " + path + " can't be checked here: no licence granted");
        return -1;
    }

    public void addEventReceiver(NexEventReceiver receiver) {
        mReceivers.add(receiver);
    }

    /**
     * A header is "Name: value"; one without ':' is refused and not kept.
     */
    public int addHTTPHeaderFields(String header) {
        if (header.indexOf(':') < 0) {
            return NexErrorCode.INVALID_PARAMETER.getIntegerCode();
        }
        mHTTPHeaders.add(header);
        return 0;
    }

    public void setProperty(NexProperty property, int value) {
        mProperties.put(property.mId, value);
    }

    public void setProperty(NexProperty property, String value) {
        mProperties.put(property.mId, value);
    }

    public void setProperties(int property, int value) {
        mProperties.put(property, value);
    }

    int intProperty(int property) {
        Object value = mProperties.get(property);
        return value instanceof Integer ? (Integer) value : 0;
    }

    /**
     * The volume is kept but never applied, as nothing sounds here; a player's setVolume scales
     * its audio output.
     */
    public void setVolume(float volume) {
        mVolume = volume;
    }

    /**
     * An empty body: no log level changes here, unlike the engine, which sets its codec, renderer
     * and protocol logging.
     */
    public void setDebugLogs(int codecLog, int rendererLog, int protocolLog) {
    }

    public void setAESKeyCallback(int callbackAddress) {
    }

    /**
     * storeLicence is ignored, so no licence is ever stored, where the engine stores the offline
     * licence when it is true.
     */
    public void setOfflineMode(boolean offline, boolean storeLicence) {
        mOfflineMode = offline;
    }

    public void setOfflineKeyListener(IOfflineKeyListener listener) {
        mOfflineKeyListener = listener;
    }

    public int getState() {
        return mState;
    }

    /**
     * Answers 0 at once; the content is read on the engine's thread, and the receivers then get
     * command 1 (a file) or 2 (a URL) with the result.
     */
    public synchronized int open(String path, String smiPath, String externalPDPath, int transportType, int bufferingTime) {
        // smiPath, externalPDPath, transportType and bufferingTime are ignored: a subtitle file
        // named in smiPath is not loaded here as the engine loads it, so subtitles come only
        // through changeSubtitlePath or changeSubtitleFD.
        final URI uri = NexMedia.toUri(path);
        final boolean streaming = !"file".equals(uri.getScheme());
        mEngine.execute(() -> openContent(streaming ? 2 : 1, path, streaming, uri, () -> NexMedia.read(uri, mHTTPHeaders)));
        return 0;
    }

    public synchronized int openFD(FileDescriptor fd, long offset, long length) {
        mEngine.execute(() -> openContent(1, "fd:" + offset, false, null, () -> NexMedia.read(fd, offset, length)));
        return 0;
    }

    private synchronized void openContent(int command, String path, boolean streaming, URI base, Callable<byte[]> source) {
        NexErrorCode result;
        try {
            result = load(streaming, NexMedia.parse(source.call(), base));
        } catch (Exception e) {
            NexLog.e(LOG_TAG, "Open " + path + " : " + e);
            closeContent();
            result = NexErrorCode.SOURCE_OPEN_FAILED;
        }
        for (NexEventReceiver receiver : mReceivers) {
            receiver.onAsyncCmdComplete(this, command, result.getIntegerCode(), 0, 0);
        }
    }

    private NexErrorCode load(boolean streaming, NexMedia media) throws Exception {
        if (media == null) {
            return NexErrorCode.UNKNOWN_FORMAT;
        }
        mMedia = media;
        mContentInfo = contentInformation(media);
        mTrack = null;
        selectTrack(boundedTrack());
        if (media.mKeyed || mTrackMedia.mKeyed) {
            // Keyed content needs a licence, and none is ever granted or stored here: offline the
            // stored key ID is asked for and whatever comes back is refused.
            if (mOfflineMode && mOfflineKeyListener != null) {
                mOfflineKeyListener.onOfflineKeyRetrieveListener(this);
            }
            closeContent();
            return NexErrorCode.DRM_KEY_FAILED;
        }
        mStreaming = streaming;
        mBuffered = false;
        mPosition = 0;
        mLastSegment = -1;
        mState = 2;
        if (mVideoView != null) {
            mVideoView.onContentOpened();
        }
        return NexErrorCode.NONE;
    }

    /**
     * Stream 0 is the video; the audio and subtitle renditions follow with their own IDs.
     */
    private NexContentInformation contentInformation(NexMedia media) {
        ArrayList<NexStreamInformation> streams = new ArrayList<NexStreamInformation>();
        NexStreamInformation video = new NexStreamInformation();
        video.mType = 1;
        video.mTrackCount = media.mTracks.size();
        video.mArrTrackInformation = new NexTrackInformation[video.mTrackCount];
        for (int i = 0; i < video.mTrackCount; i++) {
            NexMedia.Track track = media.mTracks.get(i);
            NexTrackInformation info = new NexTrackInformation();
            info.mTrackID = i + 1;
            info.mBandWidth = track.bandwidth;
            info.mWidth = track.width;
            info.mHeight = track.height;
            info.mFrameRate = track.frameRate;
            info.mIFrameTrack = track.iFrame;
            info.mValid = 1;
            video.mArrTrackInformation[i] = info;
        }
        streams.add(video);

        for (NexMedia.Rendition rendition : media.mRenditions) {
            NexStreamInformation stream = new NexStreamInformation();
            stream.mID = streams.size();
            stream.mType = rendition.audio ? 0 : 2;
            stream.mName = utf8(rendition.name);
            stream.mLanguage = utf8(rendition.language);
            stream.mArrTrackInformation = new NexTrackInformation[0];
            streams.add(stream);
        }
        mDefaultAudioID = defaultStream(media, true);
        mDefaultTextID = defaultStream(media, false);

        NexContentInformation content = new NexContentInformation();
        content.mMediaType = mDefaultAudioID < 0 ? 2 : 3;
        content.mStreamNum = streams.size();
        content.mArrStreamInformation = streams.toArray(new NexStreamInformation[0]);
        content.mCurrVideoStreamID = 0;
        content.mCurrAudioStreamID = mDefaultAudioID;
        content.mCurrTextStreamID = mDefaultTextID;
        return content;
    }

    /**
     * The stream ID of the rendition of that kind marked DEFAULT=YES, else of the first; -1 when
     * there is none.
     */
    private static int defaultStream(NexMedia media, boolean audio) {
        int first = -1;
        for (int i = 0; i < media.mRenditions.size(); i++) {
            NexMedia.Rendition rendition = media.mRenditions.get(i);
            if (rendition.audio == audio) {
                if (rendition.isDefault) {
                    return i + 1;
                }
                if (first < 0) {
                    first = i + 1;
                }
            }
        }
        return first;
    }

    private static NexID3TagText utf8(String text) {
        return text == null ? null : new NexID3TagText(NexTimedText.ENCODING_UTF8, text.getBytes(StandardCharsets.UTF_8), null);
    }

    private NexMedia.Track boundedTrack() {
        return boundedTrack(intProperty(NexProperty.MIN_BW.mId), intProperty(NexProperty.MAX_BW.mId));
    }

    /**
     * The highest video track inside the bounds (an upper bound of 0 or less is none). With none
     * inside, the highest when all are below the lower bound, else the lowest.
     */
    private NexMedia.Track boundedTrack(int min, int max) {
        NexMedia.Track best = null;
        NexMedia.Track lowest = null;
        NexMedia.Track highest = null;
        for (NexMedia.Track track : mMedia.mTracks) {
            if (track.iFrame) {
                continue;
            }
            if (lowest == null || track.bandwidth < lowest.bandwidth) {
                lowest = track;
            }
            if (highest == null || track.bandwidth > highest.bandwidth) {
                highest = track;
            }
            if (track.bandwidth >= min && (max <= 0 || track.bandwidth <= max) && (best == null || track.bandwidth > best.bandwidth)) {
                best = track;
            }
        }
        if (best == null) {
            best = min > highest.bandwidth ? highest : lowest;
        }
        return best;
    }

    /**
     * Makes the track current, reading its media playlist. A change of an earlier choice is
     * reported to the receivers (status 9) and, when the size changes, to the video view.
     */
    private void selectTrack(NexMedia.Track track) throws Exception {
        NexMedia.Track previous = mTrack;
        mTrackMedia = mMedia.mediaOf(track, mHTTPHeaders);
        mTrack = track;
        mContentInfo.mArrStreamInformation[0].mCurrTrackID = mMedia.mTracks.indexOf(track) + 1;
        mContentInfo.mVideoBitRate = track.bandwidth;
        if (previous != null && previous != track) {
            for (NexEventReceiver receiver : mReceivers) {
                receiver.onStatusReport(this, 9, 0);
            }
            if (mVideoView != null && (previous.width != track.width || previous.height != track.height)) {
                mVideoView.onVideoSizeChanged();
            }
        }
    }

    private int changeTrack(NexMedia.Track track) {
        try {
            selectTrack(track);
            return 0;
        } catch (Exception e) {
            NexLog.e(LOG_TAG, "Track change : " + e);
            return NexErrorCode.SOURCE_OPEN_FAILED.getIntegerCode();
        }
    }

    public synchronized int changeMinBandWidthBps(int minBps) {
        setProperty(NexProperty.MIN_BW, minBps);
        return mMedia == null ? 0 : changeTrack(boundedTrack());
    }

    public synchronized int changeMinMaxBandWidthBps(int minBps, int maxBps) {
        setProperty(NexProperty.MAX_BW, maxBps);
        return changeMinBandWidthBps(minBps);
    }

    synchronized int changeMaxBandWidthBps(int maxBps) {
        return changeMinMaxBandWidthBps(intProperty(NexProperty.MIN_BW.mId), maxBps);
    }

    /**
     * For NexABRController: the highest video track at or below bps (the lowest if none is) becomes
     * current. Returns the chosen bandwidth.
     */
    synchronized int setTargetBandWidth(int bps) {
        if (mMedia == null) {
            return 0;
        }
        changeTrack(boundedTrack(0, bps));
        return mTrack.bandwidth;
    }

    synchronized void getVideoSize(Point size) {
        if (mTrack != null) {
            size.set(mTrack.width, mTrack.height);
        }
    }

    /**
     * Plays from msec. With pause it holds there in state 4, showing the first frame when property
     * 60 asks for it.
     */
    public synchronized int start(int msec, boolean pause) {
        if (mContentInfo == null) {
            return NexErrorCode.INVALID_STATE.getIntegerCode();
        }
        moveTo(msec);
        mState = pause ? 4 : 3;
        if (pause && intProperty(FIRST_FRAME_PROPERTY) == 1 && mVideoView != null) {
            mVideoView.onFrame();
        }
        return 0;
    }

    public int start(int msec) {
        return start(msec, false);
    }

    public synchronized int pause() {
        mState = 4;
        complete(9, 0);
        return 0;
    }

    public synchronized int resume() {
        mClock = now();
        mState = 3;
        return 0;
    }

    public synchronized int seek(int msec) {
        long end = mMedia == null ? 0 : mTrackMedia.mDuration;
        moveTo((int) Math.max(0, Math.min(msec, end)));
        complete(11, 0);
        return 0;
    }

    public synchronized int stop() {
        mState = 2;
        moveTo(0);
        complete(8, 0);
        return 0;
    }

    public synchronized int close() {
        closeContent();
        mState = 1;
        return 0;
    }

    /**
     * Real time: the clock runs as on a device, whatever the host's looper clock does.
     */
    private static long now() {
        return System.nanoTime() / 1000000;
    }

    private void closeContent() {
        mMedia = null;
        mContentInfo = null;
        mTrack = null;
        mTrackMedia = null;
        mCues = new ArrayList<NexClosedCaption>();
    }

    private void moveTo(int msec) {
        mPosition = msec;
        mClock = now();
        mLastSegment = mTrackMedia == null ? -1 : mTrackMedia.segmentAt(msec) - 1;
    }

    private void complete(int command, int result) {
        if (mEngine != null) {
            mEngine.execute(() -> {
                for (NexEventReceiver receiver : mReceivers) {
                    receiver.onAsyncCmdComplete(this, command, result, 0, 0);
                }
            });
        }
    }

    public int getCurrentPosition() {
        return (int) mPosition;
    }

    public NexContentInformation getContentInfo() {
        return mContentInfo;
    }

    /**
     * 1: the duration in ms (-1 when live); 6: the current video track's bandwidth; others 0.
     */
    public synchronized int getContentInfoInt(int index) {
        if (mContentInfo == null) {
            return 0;
        }
        if (index == 1) {
            return mTrackMedia.mEnded ? mTrackMedia.mDuration : -1;
        }
        return index == 6 ? mContentInfo.mVideoBitRate : 0;
    }

    /**
     * {start, end} in ms; for live content the end is what the playlist holds.
     */
    public synchronized long[] getSeekableRangeInfo() {
        return new long[]{0, mTrackMedia == null ? 0 : mTrackMedia.mDuration};
    }

    /**
     * The ms loaded ahead of the position: everything up to the end is.
     */
    public synchronized int getBufferInfo(int streamType, int infoType) {
        return mTrackMedia == null ? 0 : (int) Math.max(0, mTrackMedia.mDuration - mPosition);
    }

    /**
     * For each kind an ID of 0 or more names the stream to make current, -2 turns the kind off and
     * -1 keeps it (or brings back the default when it was off). Command 49 reports the result.
     */
    public synchronized int setMediaStream(int audioStreamId, int textStreamId, int videoStreamId, int customAttrId) {
        int result = NexErrorCode.INVALID_STATE.getIntegerCode();
        if (mContentInfo != null) {
            NexContentInformation info = mContentInfo;
            if (isStream(audioStreamId, 0) && isStream(textStreamId, 2) && isStream(videoStreamId, 1)) {
                info.mCurrAudioStreamID = choose(audioStreamId, info.mCurrAudioStreamID, mDefaultAudioID);
                info.mCurrTextStreamID = choose(textStreamId, info.mCurrTextStreamID, mDefaultTextID);
                info.mCurrVideoStreamID = choose(videoStreamId, info.mCurrVideoStreamID, 0);
                result = 0;
            } else {
                result = NexErrorCode.INVALID_PARAMETER.getIntegerCode();
            }
        }
        complete(49, result);
        return 0;
    }

    private boolean isStream(int id, int type) {
        return id < 0 || id < mContentInfo.mStreamNum && mContentInfo.mArrStreamInformation[id].mType == type;
    }

    private static int choose(int requested, int current, int defaultId) {
        if (requested >= 0 || requested == -2) {
            return requested;
        }
        return current == -2 ? defaultId : current;
    }

    public void changeSubtitlePath(String path) {
        loadSubtitles(path, () -> NexMedia.read(NexMedia.toUri(path), mHTTPHeaders));
    }

    public void changeSubtitleFD(AssetFileDescriptor afd) {
        loadSubtitles("asset", () -> NexMedia.read(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
    }

    /**
     * Reads an SRT or WebVTT file on the engine's thread; command 15 reports the result.
     */
    private synchronized void loadSubtitles(String name, Callable<byte[]> source) {
        mEngine.execute(() -> {
            int result = NexErrorCode.UNKNOWN_FORMAT.getIntegerCode();
            try {
                List<NexClosedCaption> cues = NexTimedText.parseSubtitles(source.call());
                if (cues != null) {
                    mCues = cues;
                    result = 0;
                }
            } catch (Exception e) {
                NexLog.e(LOG_TAG, "Subtitles " + name + " : " + e);
                result = NexErrorCode.SOURCE_OPEN_FAILED.getIntegerCode();
            }
            for (NexEventReceiver receiver : mReceivers) {
                receiver.onAsyncCmdComplete(this, 15, result, 0, 0);
            }
        });
    }

    /**
     * One step of the clock while playing: the time, a frame, the timed metadata of each segment
     * entered, the subtitle cues that start in the step, and the end of a non-live content.
     */
    private synchronized void step() {
        long now = now();
        if (mState != 3) {
            mClock = now;
            return;
        }
        try {
            // Buffering is reported once, begun, full and ended in one step, and the track never
            // follows measured throughput, unlike the engine's adaptive streaming: only the
            // bandwidth calls switch it.
            if (mStreaming && !mBuffered) {
                mBuffered = true;
                for (NexEventReceiver receiver : mReceivers) {
                    receiver.onBufferingBegin(this);
                    receiver.onBuffering(this, 100);
                    receiver.onBufferingEnd(this);
                }
            }
            long from = mPosition;
            long to = from + now - mClock;
            mClock = now;
            boolean end = mTrackMedia.mEnded && to >= mTrackMedia.mDuration;
            if (end) {
                to = mTrackMedia.mDuration;
            }
            mPosition = to;
            for (NexEventReceiver receiver : mReceivers) {
                receiver.onTime(this, (int) to);
            }
            if (mVideoView != null) {
                mVideoView.onFrame();
            }
            for (int segment = mTrackMedia.segmentAt(to); mLastSegment < segment; ) {
                timedMetadata(mTrackMedia.mSegments.get(++mLastSegment));
            }
            if (mContentInfo.mCurrTextStreamID != -2) {
                for (NexClosedCaption cue : mCues) {
                    if (cue.mCaptionTime[0] >= from && cue.mCaptionTime[0] < to) {
                        for (NexEventReceiver receiver : mReceivers) {
                            receiver.onTextRenderRender(this, 0, cue);
                        }
                    }
                }
            }
            if (end) {
                mState = 2;
                for (NexEventReceiver receiver : mReceivers) {
                    receiver.onEndOfContent(this);
                }
            }
        } catch (RuntimeException e) {
            NexLog.e(LOG_TAG, "Clock step : " + e);
        }
    }

    private void timedMetadata(NexMedia.Segment segment) {
        try {
            Object customIds = mProperties.get(NexProperty.TIMED_ID3_META_KEY.mId);
            NexID3TagInformation tag = NexTimedText.parseID3(NexMedia.read(segment.uri, mHTTPHeaders), (String) customIds);
            if (tag != null) {
                for (NexEventReceiver receiver : mReceivers) {
                    receiver.onTimedMetaRenderRender(this, tag);
                }
            }
        } catch (Exception e) {
            NexLog.e(LOG_TAG, "Segment " + segment.uri + " : " + e);
        }
    }
}
