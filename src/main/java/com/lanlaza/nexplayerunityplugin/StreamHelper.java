/*
 * Turns the player engine's content information into plugin-side stream lists, track lists and
 * single values for the current audio stream. Each static method accepts a NexContentInformation
 * and returns an empty list, zero or a fixed placeholder string when it is null. Otherwise it
 * walks mArrStreamInformation and selects entries by their numeric mType: 0 for the audio methods,
 * 2 for captions and 1 for video tracks. Name and language tags are decoded from their raw bytes
 * as UTF-8, and the placeholder is kept when a tag is absent. The methods share only LOG_TAG, so
 * they can be called in any order.
 */
package com.lanlaza.nexplayerunityplugin;

import com.lanlaza.nexplayerengine.NexContentInformation;
import com.lanlaza.nexplayerengine.NexID3TagText;
import com.lanlaza.nexplayerengine.NexLog;
import com.lanlaza.nexplayerengine.NexStreamInformation;
import com.lanlaza.nexplayerengine.NexTrackInformation;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class StreamHelper {
    public static final String LOG_TAG = "StreamHelper|Java";

    /**
     * Builds one AudioStream per entry with mType 0, in array order, copying mID and the decoded
     * tags. It iterates the whole array rather than the first mStreamNum entries, so every slot in
     * the array must be non-null.
     */
    public static ArrayList<AudioStream> getAudioStreamList(NexContentInformation stCntInfo) {
        NexLog.d(LOG_TAG, "getAudioStreamList call");
        ArrayList<AudioStream> stList = new ArrayList<>();

        if (stCntInfo != null) {
            for (NexStreamInformation sInfo :stCntInfo.mArrStreamInformation){
                if (sInfo.mType == 0){
                    String streamName = "unknownName";
                    String streamLanguage="unknownLanguage";
                    NexID3TagText name = sInfo.mName;
                    if (name != null) {
                        try {
                            // Decodes the tag's complete byte array; if the encoding exception is
                            // thrown, the "unknownName" default set above is kept.
                            streamName = new String(name.getTextData(), 0, name.getTextData().length, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    NexID3TagText language = sInfo.mLanguage;
                    if (language != null) {
                        try {
                            // The same decoding is applied to the language tag, falling back to
                            // "unknownLanguage".
                            streamLanguage = new String(language.getTextData(), 0, language.getTextData().length, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    // The setters run only after both decodes, so each AudioStream receives either
                    // decoded text or its default, never null.
                    AudioStream stInfo = new AudioStream();
                    stInfo.setId(sInfo.mID);
                    stInfo.setName(streamName);
                    stInfo.setLanguageType(streamLanguage);

                    stList.add(stInfo);

                    NexLog.d(LOG_TAG, "stin: " + stInfo.getId());
                    NexLog.d(LOG_TAG, "stname: " + stInfo.getName());
                    NexLog.d(LOG_TAG, "stlanguage: " + stInfo.getLanguageType());
                }
            }
        }
        return stList;
    }

    /**
     * Mirrors getAudioStreamList but keeps entries with mType 2 and produces CaptionStream objects
     * with the same defaults.
     */
    public static ArrayList<CaptionStream> getCaptionStreamList(NexContentInformation stCntInfo) {
        NexLog.d(LOG_TAG, "getCaptionStreamList call");
        ArrayList<CaptionStream> stList = new ArrayList<>();

        if (stCntInfo != null) {
            for (NexStreamInformation sInfo :stCntInfo.mArrStreamInformation){
                if (sInfo.mType == 2){
                    String streamName = "unknownName";
                    String streamLanguage="unknownLanguage";
                    NexID3TagText name = sInfo.mName;
                    if (name != null) {
                        try {
                            streamName = new String(name.getTextData(), 0, name.getTextData().length, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    NexID3TagText language = sInfo.mLanguage;
                    if (language != null) {
                        try {
                            streamLanguage = new String(language.getTextData(), 0, language.getTextData().length, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    CaptionStream stInfo = new CaptionStream();
                    stInfo.setId(sInfo.mID);
                    stInfo.setName(streamName);
                    stInfo.setLanguageType(streamLanguage);

                    stList.add(stInfo);

                    NexLog.d(LOG_TAG, "stin: " + stInfo.getId());
                    NexLog.d(LOG_TAG, "stname: " + stInfo.getName());
                    NexLog.d(LOG_TAG, "stlanguage: " + stInfo.getLanguageType());
                }
            }
        }
        return stList;
    }

    /**
     * Lists the usable tracks of the stream whose mID equals mCurrVideoStreamID, provided that
     * stream has mType 1. Example: tracks with bandwidths 0, 800000 (mValid 0), 1500000 (I-frame)
     * and 2500000 (valid) give a single Track with bitrate 2500000.
     */
    public static ArrayList<Track> getTrackList(NexContentInformation stClipInfo) {
        NexLog.d(LOG_TAG, "getTrackList call");
        ArrayList<Track> trackList = new ArrayList<>();

        // These variables live outside the loops, but every field is overwritten for each accepted
        // track before it is used.
        int trackID, videoWidth = 0, videoHeight = 0;
        int trackBandwidth = 0, trackFrameRate = 0;

        if (stClipInfo != null) {
            // Only the first mStreamNum entries are checked, so mStreamNum must not exceed the
            // array length.
            for (int i = 0; i < stClipInfo.mStreamNum; i++) {
                // Every entry whose ID matches and whose type is 1 adds its tracks, so duplicate
                // IDs would produce repeated tracks.
                if (stClipInfo.mCurrVideoStreamID == stClipInfo.mArrStreamInformation[i].mID) {
                    NexStreamInformation curStreamInfo = stClipInfo.mArrStreamInformation[i];

                    if (curStreamInfo.mType != 1) {
                        continue;
                    }

                    // Indexes mArrTrackInformation up to mTrackCount, which assumes the array
                    // holds at least that many tracks.
                    for (int k = 0; k < curStreamInfo.mTrackCount; k++) {
                        NexTrackInformation curTrackInfo = curStreamInfo.mArrTrackInformation[k];

                        // Drops tracks with zero or negative bandwidth, and any track whose mValid
                        // is not exactly 1.
                        if (curTrackInfo.mBandWidth <= 0 || curTrackInfo.mValid != 1) {
                            continue;
                        }
                        /* skip I-Frame track */
                        if (curTrackInfo.mIFrameTrack) {
                            continue;
                        }
                        videoWidth = curTrackInfo.mWidth;
                        videoHeight = curTrackInfo.mHeight;
                        trackID = curTrackInfo.mTrackID;
                        trackBandwidth = curTrackInfo.mBandWidth;
                        // The cast truncates toward zero, so a frame rate of 29.97 is stored as
                        // 29.
                        trackFrameRate = (int) curTrackInfo.mFrameRate;

                        Track stInfo = new Track();
                        stInfo.setId(trackID);
                        stInfo.setBitrate(trackBandwidth);
                        stInfo.setWidth(videoWidth);
                        stInfo.setHeight(videoHeight);
                        stInfo.setFrameRate(trackFrameRate);

                        trackList.add(stInfo);

                        NexLog.d(LOG_TAG, "getTrackList | trackID: " + trackID);
                        NexLog.d(LOG_TAG, "getTrackList | videoWidth: " + videoWidth);
                        NexLog.d(LOG_TAG, "getTrackList | videoHeight: " + videoHeight);
                        // Logs the content-level mVideoBitRate beside each track bandwidth so the
                        // two can be compared.
                        NexLog.d(LOG_TAG, "getTrackList | trackBandwidh: " + trackBandwidth +  " curStreamInfo : " + stClipInfo.mVideoBitRate);
                        NexLog.d(LOG_TAG, "getTrackList | trackFrameRate: " + trackFrameRate);
                    }
                }
            }
        }
        return trackList;
    }

    /**
     * Returns mCurrAudioStreamID only when an mType 0 entry carries that ID, and 0 otherwise. A
     * missing match therefore looks the same as a real ID of 0.
     */
    public static int getAudioStreamID(NexContentInformation stCntInfo) {
        int id = 0;
        if (stCntInfo != null){
            for (NexStreamInformation sInfo :stCntInfo.mArrStreamInformation){
                if (sInfo.mType == 0){
                    if (stCntInfo.mCurrAudioStreamID == sInfo.mID) {
                        id = stCntInfo.mCurrAudioStreamID;
                        NexLog.d(LOG_TAG, "getAudioStreamID :  inside");
                        break;
                    }
                }
            }
        }
        NexLog.d(LOG_TAG, "helper Final ID : " + id);
        return id;
    }

    /**
     * Looks up the mType 0 entry matching mCurrAudioStreamID and decodes its name tag. It returns
     * "unnamed Audio" for null input, for no match, or when the tag is null.
     */
    public static String getAudioStreamName(NexContentInformation stCntInfo) {
        String name = "unnamed Audio";
        if (stCntInfo != null){
            for (NexStreamInformation sInfo :stCntInfo.mArrStreamInformation){
                if (sInfo.mType == 0){
                    if (stCntInfo.mCurrAudioStreamID == sInfo.mID) {
                        NexID3TagText textName = sInfo.mName;
                        if (textName != null) {
                            try {
                                name = new String(textName.getTextData(), 0, textName.getTextData().length, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        // The loop stops at the first matching entry even when its tag was null,
                        // so later entries with the same ID are never consulted.
                        break;
                    }
                }
            }
        }
        NexLog.d(LOG_TAG, "helper Final Name : " + name);
        return name;
    }

    /**
     * Works like getAudioStreamName but reads mLanguage and uses "unnamed language" as the
     * default.
     */
    public static String getAudioStreamLanguage(NexContentInformation stCntInfo) {
        NexLog.d(LOG_TAG, "getCurrentAudioStreamLanguage : ");
        String language = "unnamed language";
        if (stCntInfo != null){
            for (NexStreamInformation sInfo :stCntInfo.mArrStreamInformation){
                if (sInfo.mType == 0){
                    if (stCntInfo.mCurrAudioStreamID == sInfo.mID) {
                        NexID3TagText textLanguage = sInfo.mLanguage;
                        if (textLanguage != null) {
                            try {
                                language = new String(textLanguage.getTextData(), 0, textLanguage.getTextData().length, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                }
            }
        }
        NexLog.d(LOG_TAG, "helper Final Language : " + language);
        return language;
    }

    /**
     * Counts the mType 0 entries across the whole array. For the same input this equals the size
     * of getAudioStreamList's result, and it is 0 for null input.
     */
    public static int getAudioStreamCount(NexContentInformation stCntInfo) {
        NexLog.d(LOG_TAG, "getAudioStreamCount : ");
        int count = 0;
        if (stCntInfo != null){
            for (NexStreamInformation sInfo :stCntInfo.mArrStreamInformation){
                if (sInfo.mType == 0){
                    ++count;
                }
            }
        }
        NexLog.d(LOG_TAG, "getAudioStreamCount: " + count);
        return count;
    }
}
