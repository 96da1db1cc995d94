/*
 * Read-only holder for a type string and a list of extra strings.
 */
package com.lanlaza.nexplayerunityplugin;

import java.util.ArrayList;

/**
 * The DRM type and its extra values (such as a key server) of a content description.
 */
public class NxbInfo {
    private String mType;
    private ArrayList<String> mExtra = new ArrayList<String>();

    public String getType() {
        return mType;
    }

    public String getExtra(int index) {
        // Reads by position; an index outside the list throws IndexOutOfBoundsException.
        return mExtra.get(index);
    }
}
