/*
 * Drives the plugin's licence request, its engine licence-file check and its offline
 * store-and-play path through a NexPlayerUnity started by UnityHost. Media is written into a
 * temporary folder and, for downloads, served by a local HttpServer from TestMedia. setOnline
 * swaps the shadowed active network, so a stored copy can be played with no network. Downloads
 * land under the plugin's fixed CACHE folder outside the temporary folder, so storedFor records
 * each info file and store folder in stored, and tearDown deletes them. store blocks the last
 * segment's request so that a download in progress can be seen before it finishes.
 */
package com.lanlaza.nexplayerunityplugin;

import static com.lanlaza.nexplayerunityplugin.UnityHost.await;
import static com.lanlaza.nexplayerunityplugin.UnityHost.awaitHeldOpen;
import static com.lanlaza.nexplayerunityplugin.UnityHost.count;
import static com.lanlaza.nexplayerunityplugin.UnityHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.lanlaza.nexplayerengine.NexStoredInfoFileUtils;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The licence request's signature, the engine licence file, and offline
 * store and playback.
 */
@RunWith(RobolectricTestRunner.class)
public class DrmAndOfflineTest {
    private static final String CACHE = "/sdcard/NexPlayerCache/";
    /**
     * Passed to TestMedia.mediaPlaylist as the extra text of the keyed playlist: a SAMPLE-AES key
     * tag with a key URI and a key ID.
     */
    private static final String KEY = "#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"skd://key\",KEYID=0x0123456789abcdef0123456789abcdef\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private NexPlayerUnity unity;
    private HttpServer server;
    /**
     * What the tests stored under the plugin's fixed cache folder: info files and store folders.
     */
    private final List<File> stored = new ArrayList<>();

    @Before
    public void setUp() {
        unity = UnityHost.start();
        // Every test starts with the player set up on a Unity texture; a test that needs a fresh
        // setup releases the player first.
        unity.setTextureFromUnity(3, 640, 360, 0);
    }

    @After
    public void tearDown() throws Exception {
        unity.releasePlayer();
        if (server != null) {
            server.stop(0);
        }
        // Each walk is sorted in reverse so that a folder's children are deleted before the folder
        // itself, since File.delete fails on a non-empty folder; paths that were never created are
        // skipped.
        for (File file : stored) {
            if (file.exists()) {
                try (var files = Files.walk(file.toPath())) {
                    files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
                }
            }
        }
    }

    private static void setOnline(boolean online) {
        Context context = UnityPlayer.currentActivity.getBaseContext();
        // Online means a connected Wi-Fi network info; offline means no active network at all.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)
                : null);
    }

    @Test
    public void theLicenceRequestCarriesThePluginsSignatureAndIsRefused() throws Exception {
        setOnline(true);
        // The log is cleared so that the first NexWVDRM entry read below is the request this open
        // makes.
        ShadowLog.clear();
        unity.setKeyServerUri("https://licence.invalid/widevine");
        unity.setWVDRMOptionalHeaders("license-pid,42");
        unity.setWVDRMOptionalHeaders("license-content-id,movie");
        // The pid, content id and timestamp values, together with the secret, are what the
        // signature below is computed from.
        unity.setWVDRMOptionalHeaders("license-timestamp,1700000000");
        unity.setSecretValueForSignature("s3cret");
        unity.setmUseLicenseCache(true);
        unity.openPlayer(TestMedia.write(folder.getRoot(), "clip.mp4", TestMedia.mp4(600)).getPath());

        // The test waits for the refusal event before reading the logged request.
        await(0, "6,45,0,0");
        // The first log under NexWVDRM holds the base64 challenge after "challenge " and the hex
        // license-signature.
        String request = ShadowLog.getLogsForTag("NexWVDRM").get(0).msg;
        Matcher challenge = Pattern.compile("challenge (\\S+)").matcher(request);
        Matcher signature = Pattern.compile("license-signature=([0-9a-f]+)").matcher(request);
        assertTrue(request, challenge.find() && signature.find());
        // The decoded challenge text must end in ";3".
        assertTrue(new String(Base64.decode(challenge.group(1), Base64.NO_WRAP), StandardCharsets.UTF_8).endsWith(";3"));
        // Expected signature: SHA-1 over pid, content id, secret, timestamp and the still-encoded
        // challenge, concatenated in that order and written as lowercase hex, two digits per byte.
        byte[] digest = MessageDigest.getInstance("SHA-1")
                .digest(("42" + "movie" + "s3cret" + "1700000000" + challenge.group(1)).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.toString(), signature.group(1));
    }

    @Test
    public void onlyAnExistingLicenceFileReachesTheEngineWhichGrantsNothing() throws Exception {
        // Released first so that the licence path set below is in place when setTextureFromUnity
        // sets the player up again.
        unity.releasePlayer();
        ShadowLog.clear();
        File licence = folder.newFile("engine.lic");
        // Only a path to an existing file is accepted. The missing one is refused and doesn't
        // replace the earlier path, as the logged message still names engine.lic.
        assertTrue(unity.setmLicenseFilePath(licence.getPath()));
        assertFalse(unity.setmLicenseFilePath(new File(folder.getRoot(), "none.lic").getPath()));
        unity.setTextureFromUnity(3, 640, 360, 0);

        assertEquals("Licence file " + licence.getPath() + " can't be checked here: no licence granted",
                ShadowLog.getLogsForTag("NexPlayer").get(0).msg);
    }

    /**
     * The info file that storing url makes; it and the store folder are removed afterwards.
     */
    private File storedFor(String url) {
        // The name comes from the same NexFileIO helper with the fixed CACHE folder and index 0,
        // so it matches the file the plugin writes for url.
        File infoFile = new File(CACHE + NexFileIO.makeUniqueStoreInfoFileName(CACHE, url, 0));
        stored.add(infoFile);
        // The store folder is found from the url's content title; recording it here lets tearDown
        // remove it even when a test fails midway.
        stored.add(new File(NexFileIO.getCacheFolderPath(CACHE, NexFileIO.getContentTitle(url), 0)));
        return infoFile;
    }

    /**
     * Stores the playlist at path through the plugin, holding the request for lastFile until the
     * download has shown progress, and answers the info file as it stands when the plugin hears
     * of the end.
     */
    private JSONObject store(String path, String lastFile) throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        // The handler runs before the file is answered. For lastFile it blocks on hold, which
        // keeps the download unfinished until the test releases it; an interrupt fails the test.
        server = TestMedia.serve(folder.getRoot(), exchange -> {
            if (exchange.getRequestURI().getPath().endsWith(lastFile)) {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        String url = TestMedia.url(server, path);
        File infoFile = storedFor(url);
        unity.downloadStream(url);

        // Progress above 0 and below 100 proves the download was caught midway, since lastFile is
        // still held.
        waitUntil(() -> unity.getDownloadPercentage() > 0, "download progress");
        assertTrue(unity.getDownloadPercentage() < 100);
        hold.countDown();
        // The percentage falls back to 0 when the plugin hears of the end, so the info file is
        // read only after that.
        waitUntil(() -> unity.getDownloadPercentage() == 0, "the end of the download");
        return NexStoredInfoFileUtils.parseJSONObject(infoFile);
    }

    @Test
    public void downloadStoresClearContentAndPlaysTheStoredCopy() throws Exception {
        // Only the low variant's files exist, although the master also names an I-frame stream and
        // a high variant.
        TestMedia.write(folder.getRoot(), "vod/master.m3u8", "#EXTM3U\n"
                + "#EXT-X-I-FRAME-STREAM-INF:BANDWIDTH=90000,URI=\"iframe/index.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=500000,RESOLUTION=640x360\nlow/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=900000,RESOLUTION=960x540\nhigh/index.m3u8\n");
        TestMedia.write(folder.getRoot(), "vod/low/index.m3u8", TestMedia.mediaPlaylist(2, 500, true, ""));
        TestMedia.write(folder.getRoot(), "vod/low/seg0.ts", new byte[188]);
        TestMedia.write(folder.getRoot(), "vod/low/seg1.ts", new byte[188]);

        JSONObject info = store("vod/master.m3u8", "seg1.ts");
        // The info file records a DRM type of 3 for this content, which has no key.
        assertEquals(3, info.getInt("INTEGER_DRM_TYPE"));
        File storedCopy = new File(info.getString("STRING_STORE_PATH"));
        assertTrue(new File(storedCopy, "low/seg1.ts").isFile());
        // Only the low variant was stored; no high folder was made.
        assertFalse(new File(storedCopy, "high").exists());

        setOnline(false);
        unity.playOffline(new File(storedCopy, "master.m3u8").getPath());
        // The stored copy opens with no network, and exactly one "1,1,0,0" event shows a single
        // open.
        awaitHeldOpen(unity, 0);
        assertEquals(1, count(0, "1,1,0,0"));
    }

    @Test
    public void aStoreWhoseInfoFileCantBeWrittenNeverEnds() throws Exception {
        TestMedia.write(folder.getRoot(), "vod/index.m3u8", TestMedia.mediaPlaylist(1, 500, true, ""));
        TestMedia.write(folder.getRoot(), "vod/seg0.ts", new byte[188]);
        server = TestMedia.serve(folder.getRoot(), exchange -> { });
        String url = TestMedia.url(server, "vod/index.m3u8");
        // Making a folder at the info file's path makes the plugin's write of that file fail.
        storedFor(url).mkdirs();
        ShadowLog.clear();
        unity.downloadStream(url);

        // The failed write shows as a log under NexOfflineStoreController. The percentage then
        // stays at 100 instead of falling back to 0, so store() would wait forever on this
        // content.
        waitUntil(() -> !ShadowLog.getLogsForTag("NexOfflineStoreController").isEmpty(), "the failed write");
        assertEquals(100, unity.getDownloadPercentage());
    }

    @Test
    public void keyedContentIsStoredButNeverOpensWithoutALicence() throws Exception {
        File playlist = TestMedia.write(folder.getRoot(), "keyed/index.m3u8", TestMedia.mediaPlaylist(1, 500, true, KEY));
        TestMedia.write(folder.getRoot(), "keyed/seg0.ts", new byte[188]);
        setOnline(true);
        unity.setKeyServerUri("https://licence.invalid/widevine");
        unity.openPlayer(playlist.getPath());
        // With a key server set, the keyed open produces two events of type 6: first 45, then 44.
        await(0, "6,44,0,0");
        assertEquals(List.of("6,45,0,0", "6,44,0,0"), UnityHost.events(0).stream().filter(e -> e.startsWith("6,")).toList());

        JSONObject info = store("keyed/index.m3u8", "seg0.ts");
        // The stored info carries no Offline_Key_ID, yet the segment itself is stored.
        assertFalse(info.has("Offline_Key_ID"));
        File storedCopy = new File(info.getString("STRING_STORE_PATH"));
        assertTrue(new File(storedCopy, "seg0.ts").isFile());

        setOnline(false);
        unity.playOffline(new File(storedCopy, "index.m3u8").getPath());
        // Offline, the stored keyed copy fails with the same 44 event, now for the second time.
        await(0, "6,44,0,0", 2);
    }
}
