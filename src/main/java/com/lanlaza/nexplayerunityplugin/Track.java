/*
 * Mutable bean for one video track whose setters store values with no range checks, so zero or
 * negative numbers are kept as given.
 */
package com.lanlaza.nexplayerunityplugin;

import com.lanlaza.nexplayerengine.NexLog;

/**
 * Plain holder for one video track. Until the setters run, every value is 0.
 */
public final class Track {


    public static final String LOG_TAG = "Track|Java";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * The frame rate is an int here, while NexTrackInformation keeps it as a float.
     */
    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    private int id;
    private int bitrate;
    private int width;
    private int height;
    private int frameRate;

    public Track(){
        // Logs only while NexLog.Debug is on.
        NexLog.d(LOG_TAG, "cons");
    };

}
