/*
 * Derives the store's names from a content URL with plain string operations, so the same input
 * always gives the same name.
 */
package com.lanlaza.nexplayerunityplugin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Names of the offline store's folders and info files.
 */
public class NexFileIO {
    /**
     * The last path part of the URL without its extension, for example "master" for
     * "http://host/vod/master.m3u8?x=1"; "content" when there is none.
     */
    public static String getContentTitle(String url) {
        String path = url.split("[?#]")[0];
        // A URL ending in "/" leaves an empty title, which becomes "content".
        String title = path.substring(path.lastIndexOf('/') + 1);
        int dot = title.lastIndexOf('.');
        // dot > 0 keeps a name such as ".hidden" whole, and "a.b.c" drops only its last part,
        // giving "a.b".
        if (dot > 0) {
            title = title.substring(0, dot);
        }
        return title.isEmpty() ? "content" : title;
    }

    /**
     * folder + title + "_" + bandwidth + "/".
     */
    public static String getCacheFolderPath(String folder, String title, int bandwidth) {
        // folder must already end with a separator: "/c/", "master" and 500 give "/c/master_500/".
        return folder + title + "_" + bandwidth + "/";
    }

    /**
     * A file name inside folder that stays the same for the same URL and bandwidth and differs
     * otherwise: the title, the bandwidth and a name-based UUID of the whole URL.
     */
    public static String makeUniqueStoreInfoFileName(String folder, String url, int bandwidth) {
        // nameUUIDFromBytes hashes the bytes, so the same URL always gives the same UUID, while
        // two URLs differing only in their query share a title but not a UUID.
        UUID urlId = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8));
        return getContentTitle(url) + "_" + bandwidth + "_" + urlId + ".info";
    }
}
