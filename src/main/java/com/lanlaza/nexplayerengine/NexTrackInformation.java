/*
 * Plain record of one track, with public fields and no checks on their values.
 */
package com.lanlaza.nexplayerengine;

/**
 * One track of a stream, such as one variant of a video stream.
 */
public final class NexTrackInformation {
    public int mTrackID;
    public int mBandWidth;
    /**
     * 1 when the track can be played.
     */
    public int mValid;
    public int mWidth;
    public int mHeight;
    public float mFrameRate;
    public boolean mIFrameTrack;
}
