/*
 * Drives NexPlayerUnity the way the Unity side does, calling its methods in order. The tests check
 * the comma-separated event strings that UnityHost records per player index, along with the
 * getters and the private engine and player fields read through UnityHost.field. Media comes from
 * TestMedia: MP4s of a given length and track types, media playlists, and the MASTER playlist.
 * Nearly every test calls setTextureFromUnity before opening, because that sets the player up.
 * tearDown releases the player and stops any HTTP server.
 */
package com.lanlaza.nexplayerunityplugin;

import static com.lanlaza.nexplayerunityplugin.UnityHost.await;
import static com.lanlaza.nexplayerunityplugin.UnityHost.awaitHeldOpen;
import static com.lanlaza.nexplayerunityplugin.UnityHost.engine;
import static com.lanlaza.nexplayerunityplugin.UnityHost.events;
import static com.lanlaza.nexplayerunityplugin.UnityHost.field;
import static com.lanlaza.nexplayerunityplugin.UnityHost.player;
import static com.lanlaza.nexplayerunityplugin.UnityHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanlaza.nexplayerengine.NexEventReceiver;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * NexPlayerUnity as Unity drives it, on media the tests write.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Three variants at 500000, 1500000 and 3000000 bps, audio group "a" with English and a
     * default Spanish rendition, and a German subtitle rendition. The I-frame line sits between
     * mid and high, so track indexes must skip it.
     */
    private static final String MASTER = "#EXTM3U\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"English\",LANGUAGE=\"en\",URI=\"en.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"Español\",LANGUAGE=\"es\",DEFAULT=YES,URI=\"es.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"Deutsch\",LANGUAGE=\"de\",URI=\"de.m3u8\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=500000,RESOLUTION=640x360,FRAME-RATE=25.000,AUDIO=\"a\"\nlow/index.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=1500000,RESOLUTION=1280x720,FRAME-RATE=30.000,AUDIO=\"a\"\nmid/index.m3u8\n"
            + "#EXT-X-I-FRAME-STREAM-INF:BANDWIDTH=90000,RESOLUTION=640x360,URI=\"low/iframe.m3u8\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=3000000,RESOLUTION=1920x1080,FRAME-RATE=29.970,AUDIO=\"a\"\nhigh/index.m3u8\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private NexPlayerUnity unity;
    private HttpServer server;

    @Before
    public void setUp() {
        unity = UnityHost.start();
    }

    @After
    public void tearDown() {
        unity.releasePlayer();
        if (server != null) {
            server.stop(0);
        }
    }

    private String file(String name, byte[] data) throws Exception {
        return TestMedia.write(folder.getRoot(), name, data).getPath();
    }

    /**
     * Each variant gets three 2000 ms segments, which makes the 6000 ms totals the tests expect;
     * the master is written last and its path returned.
     */
    private String master() throws Exception {
        for (String variant : new String[]{"low", "mid", "high"}) {
            TestMedia.write(folder.getRoot(), variant + "/index.m3u8", TestMedia.mediaPlaylist(3, 2000, true, ""));
        }
        return TestMedia.write(folder.getRoot(), "master.m3u8", MASTER).getPath();
    }

    private void openMaster() throws Exception {
        unity.setTextureFromUnity(3, 640, 360, 0);
        unity.openPlayer(master());
        awaitHeldOpen(unity, 0);
    }

    @Test
    public void setupOnUnityTextureAnswersZeroAndSendsEvent7Once() {
        // A second call answers 0 again without a second setup, as the single "7,0,0,0" event
        // shows.
        assertEquals(0, unity.setTextureFromUnity(3, 640, 360, 0));
        assertEquals(0, unity.setTextureFromUnity(3, 640, 360, 0));

        assertEquals(List.of("7,0,0,0"), events(0));
        // Status is 1 after setup; the tests below show 2 after a stop or the end, 3 while
        // playing, 4 when paused and 0 after release.
        assertEquals(1, unity.getPlayerStatus());
    }

    @Test
    public void opensAndPlaysAFileToItsEndWithRisingTimes() throws Exception {
        unity.setTextureFromUnity(3, 640, 360, 0);
        unity.setAutoPlayback(true);
        unity.openPlayer(file("clip.mp4", TestMedia.mp4(600)));

        await(0, "2,0,0,0");
        List<String> events = events(0);
        // events[0] is the setup's type-7 event, [1] the open and the last one the end. Everything
        // in between must be a type-4 event with a non-decreasing time, ending at the clip's 600
        // ms.
        assertEquals("1,1,0,0", events.get(1));
        assertEquals("2,0,0,0", events.get(events.size() - 1));
        List<String> times = events.subList(2, events.size() - 1);
        int last = 0;
        for (String event : times) {
            int time = Integer.parseInt(event.split(",")[1]);
            assertTrue(event, event.startsWith("4,") && time >= last);
            last = time;
        }
        assertEquals(600, last);
        assertEquals(2, unity.getPlayerStatus());
    }

    @Test
    public void withoutAutoPlaybackTheOpenHoldsPausedAtTheStart() throws Exception {
        unity.setTextureFromUnity(3, 640, 360, 0);
        // With setFirstFrame and no auto playback, the clip stays open at position 0, and the
        // engine holds property 60 at 1.
        unity.setFirstFrame(true);
        unity.openPlayer(file("clip.mp4", TestMedia.mp4(600)));
        awaitHeldOpen(unity, 0);

        assertEquals(0, unity.getCurrentPosition(0));
        assertEquals(1, ((Map<?, ?>) field(engine(unity, 0), "mProperties")).get(60));
    }

    @Test
    public void aMissingFileGivesError() {
        unity.setTextureFromUnity(3, 640, 360, 0);
        unity.openPlayer(new File(folder.getRoot(), "missing.mp4").getPath());

        await(0, "6,");
        // A missing file gives the open event with 11 in its third field, then error 11; the
        // status stays 1, not stopped.
        assertEquals(List.of("7,0,0,0", "1,1,11,0", "6,11,0,0"), events(0));
        assertEquals(1, unity.getPlayerStatus());

        // An error the engine hands on without a code still reaches Unity.
        ((NexEventReceiver) field(player(unity, 0), "mEventReceiver")).onError(engine(unity, 0), null);
        assertEquals("6,0,0,0", events(0).get(3));
    }

    @Test
    public void aPlayerWithoutAPathReportsTheFailedOpen() throws Exception {
        // Two streams are set up, but only player 0 gets a path from openPlayer, so player 1
        // reports -2 while player 0 opens normally.
        unity.setMultiStream(2);
        unity.setTextureFromUnity(3, 640, 360, 0);
        unity.openPlayer(file("clip.mp4", TestMedia.mp4(600)));

        await(1, "6,-2,0,0");
        awaitHeldOpen(unity, 0);
    }

    @Test
    public void contentOfUnknownFormatIsReportedAsInvalidContent() throws Exception {
        unity.setTextureFromUnity(3, 640, 360, 0);
        unity.openPlayer(file("notes.txt", "not media".getBytes()));

        await(0, "6,");
        // Unknown content differs from a missing file: 6 in the open event and error 10.
        assertEquals(List.of("7,0,0,0", "1,1,6,0", "6,10,0,0"), events(0));
    }

    @Test
    public void controlsPlayback() throws Exception {
        openMaster();

        unity.resumePlayer();
        // Each status changes as soon as the command returns, before the matching event is
        // awaited.
        assertEquals(3, unity.getPlayerStatus());
        await(0, "4,");
        unity.pausePlayer();
        assertEquals(4, unity.getPlayerStatus());
        await(0, "1,9,0,0");
        // Seeking moves the position to 3000 at once.
        unity.seekPlayer(3000);
        assertEquals(3000, unity.getCurrentPosition(0));
        await(0, "1,11,0,0");
        unity.stopPlayer();
        assertEquals(2, unity.getPlayerStatus());
        assertEquals(0, unity.getCurrentPosition(0));
        await(0, "1,8,0,0");
        // Starting at 1000 plays from there; the position is at least 1000 because time may
        // already have moved on.
        unity.startPlayer(1000);
        assertEquals(3, unity.getPlayerStatus());
        assertTrue(unity.getCurrentPosition(0) >= 1000);

        // 6000 is three 2000 ms segments; index 1 has no player, so its getters answer -10.
        assertEquals(6000, unity.getTotalTime(0));
        assertEquals(6000, unity.getContentInfoInt(1));
        assertEquals(-10, unity.getTotalTime(1));
        assertEquals(-10, unity.getCurrentPosition(1));
    }

    @Test
    public void liveContentReportsItsSeekableEnd() throws Exception {
        unity.setTextureFromUnity(3, 640, 360, 0);
        // This playlist, written with false, is treated as live: its total time is the seekable
        // end of three 2000 ms segments, content info 1 is -1, and a closed player reports 0.
        unity.openPlayer(file("live.m3u8", TestMedia.mediaPlaylist(3, 2000, false, "").getBytes()));
        waitUntil(() -> unity.getTotalTime(0) == 6000, "the seekable end as the total time");

        assertEquals(-1, unity.getContentInfoInt(1));
        unity.closePlayer();
        assertEquals(0, unity.getTotalTime(0));
    }

    @Test
    public void severalPlayersEachPlayTheirOwnPath() throws Exception {
        List<Map<String, List<String>>> requests = new CopyOnWriteArrayList<>();
        // Every request's headers are recorded so the test can check what player 1 sent.
        server = TestMedia.serve(folder.getRoot(), exchange -> requests.add(exchange.getRequestHeaders()));
        TestMedia.write(folder.getRoot(), "b.mp4", TestMedia.mp4(800));
        // After setMultiStream(2), the call with 1 still leaves player 1 in use, as the checks on
        // index 1 below show.
        unity.setMultiStream(2);
        unity.setMultiStream(1);
        unity.setMultiPath(1, TestMedia.url(server, "b.mp4"));
        unity.setMultiHTTPHeader(1, "X-Player: one");
        // A header without a colon is dropped; only X-Player reaches the server.
        unity.setMultiHTTPHeader(1, "no colon");
        unity.setMultiProperty(1, NexPlayerTypes.PlayerProperty.PLAYER_PROPERTY_MaxBW, 700000);
        unity.setTextureFromUnity(3, 640, 360, 0);

        unity.openPlayer(file("a.mp4", TestMedia.mp4(600)));
        await(0, "1,1,0,0");
        await(1, "1,2,0,0");
        awaitHeldOpen(unity, 0);
        awaitHeldOpen(unity, 1);
        assertEquals(600, unity.getTotalTime(0));
        assertEquals(800, unity.getTotalTime(1));
        // The JDK HttpServer keeps only the first letter of a header name upper case, so X-Player
        // is looked up as X-player.
        assertEquals(List.of("one"), requests.get(0).get("X-player"));
        // MaxBW set for player 1 lands under key 117 of its engine only; player 0's stays 0.
        assertEquals(700000, ((Map<?, ?>) field(engine(unity, 1), "mProperties")).get(117));
        assertEquals(0, ((Map<?, ?>) field(engine(unity, 0), "mProperties")).get(117));

        unity.ControlInstance(7);
        assertEquals(0, unity.getMultiInitPlayer());
        unity.ControlInstance(1);
        assertEquals(1, unity.getMultiSubIndex());
        // The All commands act on every player: index 0 plays after resume, index 1 pauses and
        // then seeks to 500, and after stop index 0 reads 2 while the absent index 2 reads 0.
        unity.resumeAllPlayers();
        assertEquals(3, unity.getPlayerStatusWithIndex(0));
        assertEquals(3, unity.getPlayerStatus());
        unity.pauseAllPlayers();
        assertEquals(4, unity.getPlayerStatusWithIndex(1));
        unity.seekAllPlayers(500);
        assertEquals(500, unity.getCurrentPosition(1));
        unity.stopAllPlayers();
        assertEquals(2, unity.getPlayerStatusWithIndex(0));
        assertEquals(0, unity.getPlayerStatusWithIndex(2));

        // startChosenPlayer reopens only player 1, with the 1200 ms clip; player 0 keeps its 600
        // ms clip.
        unity.startChosenPlayer(1, file("c.mp4", TestMedia.mp4(1200)));
        await(1, "1,1,0,0");
        assertEquals(1200, unity.getTotalTime(1));
        assertEquals(600, unity.getTotalTime(0));
        // closeStream(1) returns player 1 to status 1 and leaves player 0 stopped.
        unity.closeStream(1);
        assertEquals(1, unity.getPlayerStatusWithIndex(1));
        assertEquals(2, unity.getPlayerStatusWithIndex(0));
    }

    @Test
    public void updateFrameCopiesFramesIntoTheUnityTextureScaledToTheVideo() throws Exception {
        ShadowLog.clear();
        unity.setTextureFromUnity(3, 640, 360, 1);
        // setOpenGLVersion(true) shows up in the texture copy log as IsOpenGL3:true.
        unity.setOpenGLVersion(true);
        unity.setScaleMode(4);
        unity.setAutoPlayback(true);
        unity.openPlayer(file("clip.mp4", TestMedia.mp4(3000, "vide")));

        // Frames reach the texture only when Unity calls updateFrame, so the wait keeps calling it
        // until the draw log appears.
        waitUntil(() -> {
            unity.updateFrame();
            return ShadowLog.getLogsForTag(NexTextureProgram.LOG_TAG).stream()
                    .anyMatch(log -> log.msg.equals("renderFrame | drawSquare | glDrawArrays"));
        }, "a frame drawn into the texture");
        // The 640x480 video at the 360 rows of the texture is 480 of its 640 columns wide.
        assertEquals(0.75f, ((float[]) field(player(unity, 0), "mTransMatrix"))[0], 1e-6f);
        assertTrue(ShadowLog.getLogsForTag(NexTextureProgram.LOG_TAG).stream()
                .anyMatch(log -> log.msg.equals("copyFrameToTexture IsOpenGL3:true")));
        unity.pausePlayer();
        unity.setOutPlayPosition(320, 360);
        // In a 320x360 object those 480 columns are one and a half of its width.
        assertEquals(1.5f, ((float[]) field(player(unity, 0), "mTransMatrix"))[0], 1e-6f);
    }

    @Test
    public void settingsReachTheEngineAndHeadersAnHttpOpen() throws Exception {
        List<Map<String, List<String>>> requests = new CopyOnWriteArrayList<>();
        server = TestMedia.serve(folder.getRoot(), exchange -> requests.add(exchange.getRequestHeaders()));
        TestMedia.write(folder.getRoot(), "clip.mp4", TestMedia.mp4(3000));
        // Of these two headers, only X-Test has a colon and reaches the server.
        unity.setAdditionalHttpHeader("X-Test: yes");
        unity.setAdditionalHttpHeader("no colon");
        unity.setTextureFromUnity(3, 640, 360, 0);
        // A low-latency value of 700, MaxBW 900000, timestamp-difference 250 and log level 2 are
        // expected under engine property keys 9, 117, 13 and 1000.
        unity.setLowLatency(true, 700);
        unity.setPlayerProperty(NexPlayerTypes.PlayerProperty.PLAYER_PROPERTY_MaxBW, 900000);
        unity.setPlayerProperty(NexPlayerTypes.PlayerProperty.PLAYER_PROPERTY_TimestampDifferenceVDispWait, 250);
        unity.setLogLevel(2);
        unity.setAutoPlayback(true);
        unity.openPlayer(TestMedia.url(server, "clip.mp4"));
        waitUntil(() -> unity.getPlayerStatus() == 3, "playback");
        // A volume of 1.4 is held by the engine as 1, read before muting; muting then sets the
        // engine volume to 0.
        unity.setVolume(1.4f);
        float volume = (float) field(engine(unity, 0), "mVolume");
        unity.setMute(true);

        assertEquals(List.of("yes"), requests.get(0).get("X-test"));
        // The header without a colon adds nothing: exactly one X- header is received.
        assertEquals(1, requests.get(0).keySet().stream().filter(h -> h.startsWith("X-")).count());
        assertEquals(1f, volume, 0f);
        assertEquals(0f, (float) field(engine(unity, 0), "mVolume"), 0f);
        Map<?, ?> properties = (Map<?, ?>) field(engine(unity, 0), "mProperties");
        assertEquals(900000, properties.get(117));
        assertEquals(250, properties.get(13));
        assertEquals(700, properties.get(9));
        assertEquals(2, properties.get(1000));
    }

    @Test
    public void tracksComeFromThePlaylistWithoutIFrameTracks() throws Exception {
        openMaster();

        // The I-frame stream isn't a track, so three remain in playlist order: 500000 bps,
        // 1280x720, and the 29.970 fps variant, whose frame rate reads as 29.
        assertEquals(3, unity.getTrackCount());
        assertEquals(500000, unity.getTrackBitrate(0));
        assertEquals(1280, unity.getTrackWidth(1));
        assertEquals(720, unity.getTrackHeight(1));
        assertEquals(29, unity.getTrackFrameRate(2));
        // The current track is index 2, the highest, whose 3000000 is also content info 6;
        // getBufferInfo answers the full 6000 ms.
        assertEquals(unity.getTrackID(2), unity.getCurrentTrackID());
        assertEquals(3000000, unity.getContentInfoInt(6));
        assertEquals(6000, unity.getBufferInfo());

        unity.openPlayer(file("clip.mp4", TestMedia.mp4(2000, "vide")));
        // A one-track MP4 opened after the playlist reports its own 640x480 video.
        waitUntil(() -> unity.getTrackCount() == 1, "the MP4's track");
        assertEquals(640, unity.getTrackWidth(0));
        assertEquals(480, unity.getTrackHeight(0));
        // 272 bytes in 2 s
        assertEquals(1088, unity.getTrackBitrate(0));
    }

    @Test
    public void aBandwidthBoundOrTargetChangesTheTrack() throws Exception {
        unity.setTextureFromUnity(3, 640, 360, 0);
        // A 2000000 bps maximum keeps the player off the 3000000 variant, so it plays the mid one
        // at 1500000.
        unity.setPlayerProperty(NexPlayerTypes.PlayerProperty.PLAYER_PROPERTY_MaxBW, 2000000);
        unity.openPlayer(master());
        awaitHeldOpen(unity, 0);
        assertEquals(1500000, unity.getContentInfoInt(6));

        // Bounds of 2000 to 4000 select the 3000000 track, so these bounds are in thousands of
        // bits per second. Each track change adds one more "3,0,0,0", hence the counts 2 and 3
        // below.
        assertEquals(0, unity.setMinMaxBandwidth(2000, 4000));
        await(0, "3,0,0,0");
        assertEquals(unity.getTrackID(2), unity.getCurrentTrackID());
        unity.enableABRAPI(true);
        // With the ABR API on, a target of 1000000 gives the 500000 track rather than 1500000.
        unity.setTrack(1000000);
        await(0, "3,0,0,0", 2);
        assertEquals(500000, unity.getContentInfoInt(6));
        // Bounds of 600 to 2000 admit only the 1500000 track.
        assertEquals(0, unity.setMinMaxBandwidth(600, 2000));
        await(0, "3,0,0,0", 3);
        assertEquals(1500000, unity.getContentInfoInt(6));

        // A player set up again after a shut-down targets through its own controller.
        unity.shutDownPlayer();
        // Index 0's event count carries on past shutDownPlayer, so the next track change is the
        // fourth.
        unity.setTextureFromUnity(3, 640, 360, 0);
        unity.openPlayer(master());
        awaitHeldOpen(unity, 0);
        unity.setTrack(1000000);
        await(0, "3,0,0,0", 4);
        assertEquals(500000, unity.getContentInfoInt(6));
    }

    @Test
    public void audioStreamsComeFromThePlaylistAndSwitch() throws Exception {
        openMaster();

        // The two audio renditions appear in playlist order, with Spanish current because of
        // DEFAULT=YES; the subtitle rendition counts as a caption stream.
        assertEquals(2, unity.getAudioStreamCount());
        assertEquals("English", unity.getAudioStreamName(0));
        assertEquals("es", unity.getAudioStreamLanguage(1));
        assertEquals("Español", unity.getCurrentAudioStreamName());
        assertEquals(unity.getAudioStreamID(1), unity.getCurrentAudioStreamID());
        assertEquals(1, unity.getCaptionStreamCount());
        assertEquals("Deutsch", unity.getCaptionStreamName(0));
        assertEquals("de", unity.getCaptionStreamLanguage(0));

        // Switching to stream 0 sends "1,49,0,0" and makes English the current stream.
        unity.setAudioStream(unity.getAudioStreamID(0));
        await(0, "1,49,0,0");
        assertEquals("en", unity.getCurrentAudioStreamLanguage());

        // A clip with a sound track has one audio stream; a video-only clip has none.
        unity.openPlayer(file("sound.mp4", TestMedia.mp4(1000, "vide", "soun")));
        waitUntil(() -> unity.getAudioStreamCount() == 1, "the MP4's sound");
        unity.openPlayer(file("silent.mp4", TestMedia.mp4(1000, "vide")));
        waitUntil(() -> unity.getAudioStreamCount() == 0, "no sound in a silent MP4");
    }

    @Test
    public void anErrorStopsThePlayerAndRefusesLaterStarts() throws Exception {
        openMaster();

        // Passing a caption stream's ID as an audio stream raises error 1 and stops the player;
        // the audio stream stays Spanish, and a later start leaves the status at 2.
        unity.setAudioStream(unity.getCaptionStreamID(0));
        await(0, "6,1,0,0");
        waitUntil(() -> unity.getPlayerStatus() == 2, "stop after the error");
        assertEquals(unity.getAudioStreamID(1), unity.getCurrentAudioStreamID());
        unity.startPlayer(0);
        assertEquals(2, unity.getPlayerStatus());
    }

    @Test
    public void closeAndReleaseLeaveOneFreshPlayer() throws Exception {
        unity.setMultiStream(2);
        unity.setMultiPath(1, file("b.mp4", TestMedia.mp4(800)));
        unity.setTextureFromUnity(3, 640, 360, 0);
        unity.openPlayer(file("clip.mp4", TestMedia.mp4(600)));
        awaitHeldOpen(unity, 0);
        awaitHeldOpen(unity, 1);

        // closePlayer closes every player, not only player 0.
        unity.closePlayer();
        assertEquals(1, unity.getPlayerStatusWithIndex(0));
        assertEquals(1, unity.getPlayerStatusWithIndex(1));
        // Release tears down every player: all statuses and the multi-init count drop to 0, and a
        // new setup still answers 0.
        unity.releasePlayer();
        assertEquals(0, unity.getPlayerStatus());
        assertEquals(0, unity.getPlayerStatusWithIndex(1));
        assertEquals(0, unity.getMultiInitPlayer());
        assertEquals(0, unity.setTextureFromUnity(3, 640, 360, 0));
        // shutDownPlayer drops player 0's texture program.
        unity.shutDownPlayer();
        assertNull(field(player(unity, 0), "mTextureProgram"));
    }
}
