/*
 * Stand-in for the engine's offline store. It copies an HLS content into the store path on its own
 * thread: the playlist (a master listing only the stored variant), the chosen variant's media
 * playlist (INTEGER_BANDWIDTH, else the first that is not an I-frame track) and each file that
 * lists, keeping their layout. Keyed content is copied too, but no licence is ever granted here, so
 * no key ID goes to the player's offline key listener. At the end it writes the info file, a JSON
 * object of its settings. Stop, pause and resume only tell the listener.
 */
package com.lanlaza.nexplayerengine;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

public class NexOfflineStoreController {
    private static final String LOG_TAG = "NexOfflineStoreController";

    public enum NexOfflineStoreSetting {
        INTEGER_BANDWIDTH,
        INTEGER_AUDIO_STREAM_ID,
        INTEGER_AUDIO_TRACK_ID,
        INTEGER_VIDEO_STREAM_ID,
        INTEGER_TEXT_STREAM_ID,
        INTEGER_CUSTOM_ATTRIBUTE_ID,
        INTEGER_DRM_TYPE,
        STRING_PREFER_LANGUAGE_AUDIO,
        STRING_PREFER_LANGUAGE_TEXT,
        STRING_STORE_PATH,
        STRING_MEDIA_DRM_KEY_SERVER_URL,
        STRING_OFFLINE_KEY_ID,
    }

    public interface IOfflineStoreListener {
        void offlineStoreStarted();

        void onDownloading(int downloadPercentage);

        void onDownloadEnd(boolean state);

        boolean onContentInfoReady();

        void offlineStoreResumed();

        void offlineStorePaused();

        void offlineStoreStopped();

        void onError(NexPlayer.NexErrorCode nexErrorCode);

        void onDownloadBegin();
    }

    private final NexPlayer mPlayer;
    private final Map<NexOfflineStoreSetting, Object> mSettings = new EnumMap<NexOfflineStoreSetting, Object>(NexOfflineStoreSetting.class);
    private IOfflineStoreListener mListener;

    public NexOfflineStoreController(NexPlayer player, Context context) {
        mPlayer = player;
    }

    public void setListener(IOfflineStoreListener listener) {
        mListener = listener;
    }

    public synchronized void setOfflineStoreSetting(NexOfflineStoreSetting setting, int value) {
        mSettings.put(setting, value);
    }

    public synchronized void setOfflineStoreSetting(NexOfflineStoreSetting setting, String value) {
        mSettings.put(setting, value);
    }

    /**
     * Answers 0 and stores on its own thread, or an error code when the playlist can't be read.
     */
    public int startOfflineStore(String url, String infoFile, int useUDP) {
        URI uri = URI.create(url);
        NexMedia content;
        try {
            content = NexMedia.parse(NexMedia.read(uri, mPlayer.mHTTPHeaders), uri);
        } catch (IOException e) {
            NexLog.e(LOG_TAG, "Store " + url + " : " + e);
            return NexPlayer.NexErrorCode.SOURCE_OPEN_FAILED.getIntegerCode();
        }
        if (content == null) {
            return NexPlayer.NexErrorCode.UNKNOWN_FORMAT.getIntegerCode();
        }
        new Thread(() -> store(content, infoFile), "NexOfflineStore").start();
        return 0;
    }

    private void store(NexMedia content, String infoFile) {
        mListener.onDownloadBegin();
        try {
            NexMedia.Track track = null;
            // Only INTEGER_BANDWIDTH picks what is stored: the other settings only go to the info
            // file, and no audio or subtitle rendition playlist is copied, where the engine stores
            // the chosen streams too.
            for (NexMedia.Track variant : content.mTracks) {
                if (!variant.iFrame && (track == null
                        || Integer.valueOf(variant.bandwidth).equals(mSettings.get(NexOfflineStoreSetting.INTEGER_BANDWIDTH)))) {
                    track = variant;
                }
            }
            NexMedia media = content.mediaOf(track, mPlayer.mHTTPHeaders);
            ArrayList<URI> files = new ArrayList<URI>();
            if (media != content) {
                files.add(track.uri);
            }
            for (NexMedia.Segment segment : media.mSegments) {
                files.add(segment.uri);
            }

            File folder = new File((String) mSettings.get(NexOfflineStoreSetting.STRING_STORE_PATH));
            URI base = content.mBase.resolve(".");
            write(new File(folder, base.relativize(content.mBase).getPath()), media == content ? content.mData : storedMaster(content, track));
            mListener.onDownloading(100 / (files.size() + 1));
            for (int i = 0; i < files.size(); i++) {
                URI relative = base.relativize(files.get(i));
                String path = relative.isAbsolute() ? new File(relative.getPath()).getName() : relative.getPath();
                write(new File(folder, path), NexMedia.read(files.get(i), mPlayer.mHTTPHeaders));
                mListener.onDownloading(100 * (i + 2) / (files.size() + 1));
            }
            writeInfoFile(infoFile);
            mListener.onDownloadEnd(true);
        } catch (IOException | JSONException e) {
            NexLog.e(LOG_TAG, "Store : " + e);
            mListener.onError(NexPlayer.NexErrorCode.SOURCE_OPEN_FAILED);
            mListener.onDownloadEnd(false);
        }
    }

    /**
     * The master playlist listing only the stored variant, so that the stored copy plays by itself.
     */
    private static byte[] storedMaster(NexMedia content, NexMedia.Track track) {
        StringBuilder master = new StringBuilder();
        String streamInf = null;
        for (String line : new String(content.mData, StandardCharsets.UTF_8).split("\\r?\\n")) {
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                streamInf = line;
            } else if (streamInf != null && !line.isEmpty() && !line.startsWith("#")) {
                if (content.mBase.resolve(line.trim()).equals(track.uri)) {
                    master.append(streamInf).append('\n').append(line).append('\n');
                }
                streamInf = null;
            } else if (streamInf == null && !line.startsWith("#EXT-X-I-FRAME-STREAM-INF:")) {
                master.append(line).append('\n');
            }
        }
        return master.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    /**
     * Each setting under its name, the key ID under "Offline_Key_ID".
     */
    private synchronized void writeInfoFile(String infoFile) throws IOException, JSONException {
        JSONObject info = new JSONObject();
        for (Map.Entry<NexOfflineStoreSetting, Object> setting : mSettings.entrySet()) {
            boolean keyId = setting.getKey() == NexOfflineStoreSetting.STRING_OFFLINE_KEY_ID;
            info.put(keyId ? "Offline_Key_ID" : setting.getKey().name(), setting.getValue());
        }
        write(new File(infoFile), info.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void stopOfflineStore() {
        mListener.offlineStoreStopped();
    }

    public void pauseOfflineStore() {
        mListener.offlineStorePaused();
    }

    public void resumeOfflineStore() {
        mListener.offlineStoreResumed();
    }
}
