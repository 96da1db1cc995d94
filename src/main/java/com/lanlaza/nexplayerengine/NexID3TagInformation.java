/*
 * Groups the texts of one ID3 tag; the fields are package-private, so only code in this package
 * fills them, while outside code only reads them through the getters.
 */
package com.lanlaza.nexplayerengine;

import java.util.ArrayList;

/**
 * The fields of one ID3 tag. A field the tag lacks is null. Frames asked for by ID (the
 * TIMED_ID3_META_KEY property) are in the extra-data list.
 */
public final class NexID3TagInformation {
    NexID3TagText mTitle;
    NexID3TagText mAlbum;
    NexID3TagText mArtist;
    NexID3TagText mComment;
    NexID3TagText mGenre;
    NexID3TagText mTrackNumber;
    NexID3TagText mYear;
    NexID3TagText mPrivateFrame;
    NexID3TagText mText;
    /**
     * Starts as an empty list, so with no extra frames callers get an empty list rather than null.
     */
    ArrayList<NexID3TagText> mArrExtraData = new ArrayList<NexID3TagText>();

    public NexID3TagText getTitle() {
        return mTitle;
    }

    public NexID3TagText getAlbum() {
        return mAlbum;
    }

    public NexID3TagText getArtist() {
        return mArtist;
    }

    public NexID3TagText getComment() {
        return mComment;
    }

    public NexID3TagText getGenre() {
        return mGenre;
    }

    public NexID3TagText getTrackNumber() {
        return mTrackNumber;
    }

    public NexID3TagText getYear() {
        return mYear;
    }

    public NexID3TagText getPrivateFrame() {
        return mPrivateFrame;
    }

    public NexID3TagText getText() {
        return mText;
    }

    public ArrayList<NexID3TagText> getArrExtraData() {
        // Returns the live list, not a copy: adding or removing entries changes this tag.
        return mArrExtraData;
    }
}
