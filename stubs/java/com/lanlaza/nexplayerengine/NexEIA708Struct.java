/*
 * Stand-in for the engine's CEA-708 decoder state. It does not decode the 708 command set: it keeps
 * the printable text of each byte stream for NexEIA708CaptionView to draw.
 */
package com.lanlaza.nexplayerengine;

public class NexEIA708Struct {
    String mText;

    /**
     * Accepts a non-empty stream for a service number of 1 or more.
     */
    public boolean SetSourceByteStream(int serviceNo, byte[] data, int length) {
        if (serviceNo < 1 || data == null || length <= 0) {
            return false;
        }
        // Each call replaces the text; CEA-708 extended characters are dropped, not mapped.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < Math.min(length, data.length); i++) {
            if (data[i] >= 0x20 && data[i] < 0x7F) {
                text.append((char) data[i]);
            } else if (data[i] == 0x0D) {
                text.append('\n');
            }
        }
        mText = text.toString();
        return true;
    }
}
