package com.lanlaza.nexplayerunityplugin;

/**
 * Integer codes used with the player. The numbers, not the names, are what get passed, so keep the
 * values as they are.
 */
public class NexPlayerTypes {

    /**
     * Scale modes are numbered from 1, so there is no mode 0.
     */
    public static class ScaleMode {
        public static final int PLAYER_SCALE_MODE_ORIGINAL = 1;
        public static final int PLAYER_SCALE_MODE_FIT_TO_SCREEN = 2;
        public static final int PLAYER_SCALE_MODE_STRETCH_TO_SCREEN = 3;
        public static final int PLAYER_SCALE_MODE_FIT_VERTICALLY = 4;
        public static final int PLAYER_SCALE_MODE_FIT_HORIZONTALLY = 5;
        public static final int PLAYER_SCALE_MODE_TEST = 6;
    }

    /**
     * Property ids are not contiguous and range from 0 up to 901.
     */
    public static class PlayerProperty {

        public static final int PLAYER_MUTE = 0;
        public static final int PLAYER_PROEPERTY_AutoPlay  = 1;
        public static final int PLAYER_PROEPERTY_AutoLoop  = 2;
        public static final int PLAYER_PROPERTY_MUTEPLAY = 3;
        public static final int VIDEO_ONLY = 2;
        public static final int PLAYER_PROEPERTY_SupportABR = 116;

        public static final int PLAYER_PROPERTY_FirstDisplayVideoFrame = 60;

        public static final int PLAYER_PROPERTY_MaxBW = 117;    //BandWidth with 'int value' for setProperty
        public static final int PLAYER_PROPERTY_MinBW = 516;    //BandWidth with 'int value' for setProperty
        public static final int PLAYER_PROPERTY_AVSyncOffset = 124;
        public static final int PLAYER_PROPERTY_PreferLanguage_Audio = 531; //this property has the index value
                                                                            //0 : primary language(default value) 1 : audio stream index 1,...

        public static final int PLAYER_PROPERTY_PreferBandwidth = 129; //start the Variant stream that selected among video only max BW
                                                                            //0 : highest bandwidth(default value)

        public static final int PLAYER_PROPERTY_InitialBufferingDuration = 9; // default 1000, 'in millisecond unit'
        /**
         * Both buffering durations default to 1000 ms, which is one second.
         */
        public static final int PLAYER_PROPERTY_ReBufferingDuration = 10;     // default 1000, 'in millisecond unit'
        public static final int PLAYER_PROPERTY_EnableTrackdown = 131;        // for ABR enable start
                                                                                // 0:off, 1:on(default)

        public static final int PLAYER_PROPERTY_TrackdownVideoRatio = 132;    // for ABR enable start Video Portion
                                                                                // 0-100 (default:50)
                                                                                // ex) if value is 70 , video portion of initial playback is 70%

        public static final int PLAYER_PROPERTY_TimestampDifferenceVDispWait = 13; //default 200ms, 'in millisecond unit'
        /**
         * The default skip threshold of 120 ms is below the default wait threshold of 200 ms.
         */
        public static final int PLAYER_PROPERTY_TimestampDifferenceVDispSkip = 14; //default 120ms, 'in millisecond unit'

        public static final int PLAYER_PROPERTY_StartNearestBW = 555;         // if true Player set the start BW nearest MAX BW
                                                                                // 1 : on(default)
                                                                                // 0 : off

        public static final int PLAYER_PROPERTY_DRMLicenseTimeout = 12;       // for the network call

        public static final int PLAYER_PROPERTY_MaxCaptionLength = 901;

        /**
         * These two are return codes, not property ids. 0 means creation succeeded and -2 means
         * initialization failed.
         */
        public static final int PLAYER_ERROR_NONE = 0;                         // [Return Value] No error in NEXPLAYER creation
        public static final int PLAYER_INIT_FAILURE = -2;                      // [Return Value] NEX: Initialization error NEXPLAYER

        /**
         * The SPD ids run from 590 to 593 but not in name order: SPDTime is 590 and SPDEnable is
         * 591.
         */
        public static final int PLAYER_PROPERTY_SPDEnable = 591;
        public static final int PLAYER_PROPERTY_SPDTime = 590;
        public static final int PLAYER_PROPERTY_SPDSpeedUpSyncTime = 592;
        public static final int PLAYER_PROPERTY_SPDJumpSyncTime = 593;
        public static final int NEXPLAYER_PROPERTY_ENABLE_MEDIA_DRM = 215;

        public static final int PLAYER_PROEPERTY_IsAutoLowLatency = 789;
    }
}
