/*
 * Turns a Unity asset URL that points inside a jar file into the path below its assets folder; the
 * class holds only that static helper and its string constants.
 */
package com.lanlaza.nexplayerunityplugin;

import com.lanlaza.nexplayerengine.NexLog;

public final class NexUtil {
    public static final String LOG_TAG = "NexUtil";

    public static final String INVAILD_FILE_PATH = "Invalid FILE Path";
    public static final String UNITY_FILE_PATH_HEADER = "jar:file:/";
    public static final String UNITY_FILE_PATH_SEPARATOR = "!/assets/";

    public static String getAssetFilePath(String filePath)
    {
        String finalPath;
        if(filePath.startsWith(UNITY_FILE_PATH_HEADER)) {
            int startIdx = filePath.lastIndexOf(UNITY_FILE_PATH_SEPARATOR);
            finalPath = filePath.substring(startIdx + UNITY_FILE_PATH_SEPARATOR.length());
            NexLog.d(LOG_TAG, "Success" + filePath);
        }else {
            finalPath = INVAILD_FILE_PATH;
            NexLog.d(LOG_TAG, INVAILD_FILE_PATH + filePath);
        }

        return finalPath;
    }
}
