/*
 * Mutable holder for one caption stream's name, integer id and language type; reading the name or
 * id, and construction, each log a debug line tagged with LOG_TAG.
 */
package com.lanlaza.nexplayerunityplugin;

import com.lanlaza.nexplayerengine.NexLog;

public final class CaptionStream {


    public static final String LOG_TAG = "CaptionStream|Java";

    public String getName() {
        NexLog.d(LOG_TAG, "getName");
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        NexLog.d(LOG_TAG, "getId");
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLanguageType() {
        return languageType;
    }

    public void setLanguageType(String languageType) {
        this.languageType = languageType;
    }

    /**
     * No field is set by the constructor, so getters return null for name and languageType and 0
     * for id until the setters are called.
     */
    private String name;
    private int id;

    private String languageType;

    public CaptionStream(){
        NexLog.d(LOG_TAG, "cons");
    };

}
