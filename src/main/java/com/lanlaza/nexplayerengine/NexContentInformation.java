/*
 * Plain public record; mStreamNum and the length of mArrStreamInformation are separate fields, and
 * nothing here keeps them in step.
 */
package com.lanlaza.nexplayerengine;

/**
 * What the player knows of the opened content. A current stream ID of -2 means that kind is turned
 * off.
 */
public final class NexContentInformation {
    public int mMediaType;
    public int mVideoBitRate;
    public int mCurrAudioStreamID;
    public int mCurrVideoStreamID;
    public int mCurrTextStreamID;
    public int mStreamNum;
    public NexStreamInformation[] mArrStreamInformation;
}
