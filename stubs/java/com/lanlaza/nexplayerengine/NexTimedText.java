/*
 * Part of the stand-in for the native media engine (see NexPlayer): reads SRT and WebVTT subtitle
 * files into captions, and an ID3v2 tag at the start of a media segment into timed metadata.
 */
package com.lanlaza.nexplayerengine;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NexTimedText {
    static final int CAPTION_WEBVTT = 0x50000001;
    static final int CAPTION_SRT = 0x50000010;
    /**
     * The ID3 code for UTF-8, which the subtitles are read as.
     */
    static final int ENCODING_UTF8 = 3;

    private static final String TIME = "((?:\\d+:)?\\d+:\\d+[.,]\\d{3})";
    private static final Pattern CUE_TIMING = Pattern.compile(TIME + "\\s*-->\\s*" + TIME);

    /**
     * The cues of an SRT or WebVTT file, in file order; null when it holds none.
     */
    static List<NexClosedCaption> parseSubtitles(byte[] data) {
        String text = new String(data, StandardCharsets.UTF_8).replace("\uFEFF", "").replace("\r", "");
        boolean webVTT = text.startsWith("WEBVTT");
        ArrayList<NexClosedCaption> cues = new ArrayList<NexClosedCaption>();
        for (String block : text.split("\n\\s*\n")) {
            String[] lines = block.trim().split("\n");
            for (int i = 0; i < lines.length; i++) {
                Matcher timing = CUE_TIMING.matcher(lines[i]);
                if (timing.find()) {
                    String cueText = String.join("\n", Arrays.copyOfRange(lines, i + 1, lines.length));
                    NexClosedCaption cue = new NexClosedCaption();
                    cue.mCaptionType = webVTT ? CAPTION_WEBVTT : CAPTION_SRT;
                    cue.mTextType = webVTT ? 48 : 32;
                    cue.mEncodingType = ENCODING_UTF8;
                    cue.mCaptionTime = new int[]{millis(timing.group(1)), millis(timing.group(2))};
                    cue.mTextData = cueText.getBytes(StandardCharsets.UTF_8);
                    if (webVTT) {
                        cue.mWebVTTString = cueText;
                    } else {
                        cue.mString = cueText;
                    }
                    cues.add(cue);
                    break;
                }
            }
        }
        return cues.isEmpty() ? null : cues;
    }

    /**
     * "hh:mm:ss,mmm", "hh:mm:ss.mmm" or "mm:ss.mmm".
     */
    private static int millis(String time) {
        String[] parts = time.split("[:.,]");
        int n = parts.length;
        int hours = n > 3 ? Integer.parseInt(parts[0]) : 0;
        return ((hours * 60 + Integer.parseInt(parts[n - 3])) * 60 + Integer.parseInt(parts[n - 2])) * 1000
                + Integer.parseInt(parts[n - 1]);
    }

    /**
     * The tag at the start of data, or null when data does not start with one. Text frames (T...)
     * and COMM keep the bytes after their encoding byte, other frames their whole payload as
     * ISO-8859-1. Frames whose IDs are listed in customIds (any separators) also go to the extra
     * data, with the frame ID written in the frame's encoding as their extra-data ID.
     */
    static NexID3TagInformation parseID3(byte[] data, String customIds) {
        if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
            return null;
        }
        int version = data[3];
        int end = Math.min(data.length, 10 + syncSafe(data, 6));
        int position = 10;
        if ((data[5] & 0x40) != 0) {
            position += version >= 4 ? syncSafe(data, 10) : 4 + bigEndian(data, 10);
        }
        List<String> custom = Arrays.asList(customIds == null ? new String[0] : customIds.split("[^A-Za-z0-9]+"));
        NexID3TagInformation tag = new NexID3TagInformation();
        while (position + 10 <= end && data[position] != 0) {
            String id = new String(data, position, 4, StandardCharsets.ISO_8859_1);
            int size = version >= 4 ? syncSafe(data, position + 4) : bigEndian(data, position + 4);
            int start = position + 10;
            int stop = Math.min(end, start + size);
            boolean encoded = (id.startsWith("T") || id.equals("COMM")) && stop > start;
            int encoding = encoded ? data[start] : 0;
            String charset = new NexID3TagText(encoding, null, null).getEncodingTypeName();
            NexID3TagText text = new NexID3TagText(encoding, Arrays.copyOfRange(data, encoded ? start + 1 : start, stop),
                    id.getBytes(Charset.forName(charset)));
            switch (id) {
                case "TIT2": tag.mTitle = text; break;
                case "TALB": tag.mAlbum = text; break;
                case "TPE1": tag.mArtist = text; break;
                case "COMM": tag.mComment = text; break;
                case "TCON": tag.mGenre = text; break;
                case "TRCK": tag.mTrackNumber = text; break;
                case "TYER": tag.mYear = text; break;
                case "PRIV": tag.mPrivateFrame = text; break;
                case "TXXX": tag.mText = text; break;
                default: break;
            }
            if (custom.contains(id)) {
                tag.mArrExtraData.add(text);
            }
            position = stop;
        }
        return tag;
    }

    private static int syncSafe(byte[] data, int offset) {
        return (data[offset] & 0x7F) << 21 | (data[offset + 1] & 0x7F) << 14 | (data[offset + 2] & 0x7F) << 7 | (data[offset + 3] & 0x7F);
    }

    private static int bigEndian(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
    }
}
