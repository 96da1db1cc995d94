/*
 * Loads the whole file as UTF-8 and parses it in one step, logging each failure through NexLog.e.
 */
package com.lanlaza.nexplayerengine;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads the store info file that the offline store writes.
 */
public class NexStoredInfoFileUtils {
    private static final String LOG_TAG = "NexStoredInfoFileUtils";

    /**
     * The JSON object in the file, or null when the file can't be read or holds no JSON object.
     */
    public static JSONObject parseJSONObject(File file) {
        // A null file throws a NullPointerException, which the catch does not take; a file holding
        // a JSON array fails with a JSONException and gives null.
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            NexLog.e(LOG_TAG, "parseJSONObject " + file + " : " + e.getMessage());
            return null;
        }
    }
}
