/*
 * Carries one caption as plain fields: the CEA 708 fields are public, while the rest are
 * package-private and read through getters.
 */
package com.lanlaza.nexplayerengine;

/**
 * One caption as the player hands it on. getCaptionType is the engine's caption format code (for
 * example 0x50000001 WebVTT, 0x50000010 SRT); getTextType is the caption view's type (20 and 21 CEA
 * 608, 17 CEA 708, 32 and 37 timed text, 48 WebVTT). getCaptionTime holds the start and end in ms.
 */
public class NexClosedCaption {
    /**
     * Caption colours as ARGB.
     */
    public enum CaptionColor {
        WHITE(0xFFFFFFFF),
        BLACK(0xFF000000),
        RED(0xFFFF0000),
        GREEN(0xFF00FF00),
        BLUE(0xFF0000FF),
        YELLOW(0xFFFFFF00),
        MAGENTA(0xFFFF00FF),
        CYAN(0xFF00FFFF);

        private final int mARGB;

        CaptionColor(int argb) {
            mARGB = argb;
        }

        /**
         * Returns the ARGB value given to the constant, for example 0xFFFFFF00 for YELLOW.
         */
        public int getFGColor() {
            return mARGB;
        }
    }

    public int mCEA708ServiceNO;
    public byte[] mCEA708Data;
    public int mCEA708Len;

    int mCaptionType;
    int mTextType;
    int mEncodingType;
    /**
     * Always a two-element array, both zero until code in this package fills it.
     */
    int[] mCaptionTime = new int[2];
    byte[] mTextData;
    String mString;
    String mWebVTTString;

    public int getCaptionType() {
        return mCaptionType;
    }

    public int getTextType() {
        return mTextType;
    }

    public int getEncodingType() {
        return mEncodingType;
    }

    public int[] getCaptionTime() {
        // Returns the stored array itself, so writes by the caller change this caption.
        return mCaptionTime;
    }

    public byte[] getTextData() {
        // getTextData, getTextDataforTTML and getTextDataFor3GPPTT all return this same mTextData
        // array.
        return mTextData;
    }

    public byte[] getTextDataforTTML() {
        return mTextData;
    }

    public byte[] getTextDataFor3GPPTT() {
        return mTextData;
    }

    public String getTextStringForWebVTT() {
        return mWebVTTString;
    }

    public String getString() {
        return mString;
    }
}
