/*
 * Immutable holder of one text and its encoding; the byte arrays are stored as given, so later
 * writes to them by whoever passed them show through.
 */
package com.lanlaza.nexplayerengine;

/**
 * One text of an ID3 tag (or a stream's name or language): its raw bytes, its ID3 encoding (0
 * ISO-8859-1, 1 UTF-16, 2 UTF-16BE, 3 UTF-8) and that encoding's charset name. For an extra frame,
 * the extra-data ID is the frame ID written in the same encoding.
 */
public final class NexID3TagText {
    /**
     * Indexed by the encoding type, so type 3 maps to "UTF-8".
     */
    private static final String[] CHARSET_NAMES = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};

    private final int mEncodingType;
    private final byte[] mTextData;
    private final byte[] mExtraDataID;

    public NexID3TagText(int encodingType, byte[] textData, byte[] extraDataID) {
        mEncodingType = encodingType;
        mTextData = textData;
        mExtraDataID = extraDataID;
    }

    public int getEncodingType() {
        return mEncodingType;
    }

    /**
     * Encodings outside 0 to 3 are read as ISO-8859-1.
     */
    public String getEncodingTypeName() {
        if (mEncodingType >= 0 && mEncodingType < CHARSET_NAMES.length) {
            return CHARSET_NAMES[mEncodingType];
        }
        return CHARSET_NAMES[0];
    }

    public byte[] getTextData() {
        return mTextData;
    }

    public byte[] getExtraDataID() {
        return mExtraDataID;
    }
}
