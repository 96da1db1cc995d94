/*
 * Plain record of one stream with its track list; mTrackCount is stored apart from
 * mArrTrackInformation, and nothing keeps the two in step.
 */
package com.lanlaza.nexplayerengine;

/**
 * One stream of the content. mType is 0 for audio, 1 for video and 2 for text.
 */
public final class NexStreamInformation {
    public int mID;
    public int mType;
    public NexID3TagText mName;
    public NexID3TagText mLanguage;
    public int mCurrTrackID;
    public int mTrackCount;
    public NexTrackInformation[] mArrTrackInformation;
}
