/*
 * Stand-in for the engine's adaptive-bitrate controller. It sets the player's bandwidth bound and
 * target track (see NexPlayer) and tells its listener; the enabled flag is ignored, as the
 * stand-in player switches tracks only when asked.
 */
package com.lanlaza.nexplayerengine;

public class NexABRController {
    public enum SegmentOption {
        QUICKMIX,
    }

    public enum TargetOption {
        BELOW,
    }

    public interface IABREventListener {
        void onMinMaxBandWidthChanged(NexPlayer.NexErrorCode result, int minBwBps, int maxBwBps);

        void onTargetBandWidthChanged(NexPlayer.NexErrorCode result, int reqBwBps, int selBwBps);
    }

    private final NexPlayer mPlayer;
    private IABREventListener mListener;

    public NexABRController(NexPlayer player) {
        mPlayer = player;
    }

    public void setIABREventListener(IABREventListener listener) {
        mListener = listener;
    }

    public void setABREnabled(boolean enabled) {
    }

    /**
     * Sets the player's upper bound, keeping the lower one.
     */
    public NexPlayer.NexErrorCode changeMaxBandWidth(int maxBwBps) {
        mPlayer.changeMaxBandWidthBps(maxBwBps);
        if (mListener != null) {
            int minBwBps = mPlayer.intProperty(NexPlayer.NexProperty.MIN_BW.mId);
            mListener.onMinMaxBandWidthChanged(NexPlayer.NexErrorCode.NONE, minBwBps, maxBwBps);
        }
        return NexPlayer.NexErrorCode.NONE;
    }

    public NexPlayer.NexErrorCode setTargetBandWidth(int targetBwBps, SegmentOption segmentOption, TargetOption targetOption) {
        int selected = mPlayer.setTargetBandWidth(targetBwBps);
        if (mListener != null) {
            mListener.onTargetBandWidthChanged(NexPlayer.NexErrorCode.NONE, targetBwBps, selected);
        }
        return NexPlayer.NexErrorCode.NONE;
    }
}
