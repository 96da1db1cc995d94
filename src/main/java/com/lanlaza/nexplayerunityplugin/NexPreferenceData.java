/*
 * Public fields that callers set directly or reset with getDefaultPreferenceData, which writes the
 * player and store-selection defaults in place.
 */
package com.lanlaza.nexplayerunityplugin;

/**
 * The player settings that NexVideoPlayer keeps and sends to the engine, and the offline store
 * choices. Bandwidths are in bps, but the store's mStoreTrackBW is in kbps; times are in ms.
 */
public class NexPreferenceData {
    public boolean mIsABREnabled;
    public int mMinBandWidth;
    public int mMaxBandWidth;
    public int mStartNearestBW;
    public boolean mIsTrackdownEnabled;
    public int mTrackdownThreshold;
    public int mBufferTime;
    public int mVideoDisplayWait;
    public int mVideoDisplaySkip;
    public int mAVSyncOffset;
    public boolean mIsLowLatencyEnabled;
    public int mLowLatencyValue;
    public boolean mIsAutoLowLatencyEnabled;

    /**
     * getDefaultPreferenceData leaves the folders, preferred languages, DRM switches and server
     * key untouched, so they keep their earlier values, which are null or false on a new object.
     */
    public String mCacheFolder;
    public String mStoreInfoFolder;
    public int mStoreTrackBW;
    public int mStoreStreamIDAudio;
    public int mStoreTrackIDAudio;
    public int mStoreStreamIDVideo;
    public int mStoreStreamIDText;
    public int mStoreStreamIDCustomAttr;
    public String mStorePrefLanguageAudio;
    public String mStorePrefLanguageText;
    public boolean mEnableMediaDRM;
    public boolean mEnableWVSWDRM;
    public String mWidevineDRMServerKey;
    public boolean mUseUDP;

    /**
     * Fills the defaults of NexPlayerTypes.PlayerProperty: ABR and trackdown on with a 50% video
     * ratio, start at the nearest bandwidth, wait 200 ms and skip 120 ms. A bound or buffer time of
     * 0 leaves the engine's own value in force, and a stream ID of -1 leaves the store's choice.
     */
    public NexPreferenceData getDefaultPreferenceData() {
        mIsABREnabled = true;
        mMinBandWidth = 0;
        mMaxBandWidth = 0;
        mStartNearestBW = 1;
        mIsTrackdownEnabled = true;
        mTrackdownThreshold = 50;
        mBufferTime = 0;
        mVideoDisplayWait = 200;
        mVideoDisplaySkip = 120;
        mAVSyncOffset = 0;
        mIsLowLatencyEnabled = false;
        mLowLatencyValue = 0;
        mIsAutoLowLatencyEnabled = false;

        mStoreTrackBW = 0;
        mStoreStreamIDAudio = -1;
        mStoreTrackIDAudio = -1;
        mStoreStreamIDVideo = -1;
        mStoreStreamIDText = -1;
        mStoreStreamIDCustomAttr = -1;
        mUseUDP = false;
        // Returns the same object, so new NexPreferenceData().getDefaultPreferenceData() creates
        // and resets in one expression.
        return this;
    }
}
