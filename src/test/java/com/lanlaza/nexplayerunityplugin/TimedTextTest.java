/*
 * Robolectric tests that open TestMedia files in a fresh NexPlayerUnity and check what reaches
 * Unity. They wait for event strings recorded by UnityHost, then read the plugin's
 * current-subtitle and timed-metadata getters. Each test's start() clears the recorded messages,
 * so counts cover that test only, though they add up within it.
 */
package com.lanlaza.nexplayerunityplugin;

import static com.lanlaza.nexplayerunityplugin.UnityHost.await;
import static com.lanlaza.nexplayerunityplugin.UnityHost.awaitHeldOpen;
import static com.lanlaza.nexplayerunityplugin.UnityHost.count;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * Subtitle cues and timed metadata reach Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class TimedTextTest {
    /**
     * Two cues, from 100 to 400 ms and from 500 to 900 ms, both inside the 1000 ms clip. So two
     * cue events are expected, and the last cue read back is "World", from 500 to 900.
     */
    private static final String SRT = "1\n00:00:00,100 --> 00:00:00,400\nHello\n\n"
            + "2\n00:00:00,500 --> 00:00:00,900\nWorld\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private NexPlayerUnity unity;

    @Before
    public void setUp() {
        unity = UnityHost.start();
    }

    @After
    public void tearDown() {
        unity.releasePlayer();
    }

    private String file(String name, byte[] data) throws Exception {
        return TestMedia.write(folder.getRoot(), name, data).getPath();
    }

    @Test
    public void aSubtitleFileSetBeforeTheOpenSendsEachCue() throws Exception {
        unity.setTextureFromUnity(3, 640, 360, 0);
        unity.setSubtitlePath(file("clip.srt", SRT.getBytes()));
        unity.setAutoPlayback(true);
        // With no handlers the MP4 lasts 1000 ms and has no tracks.
        unity.openPlayer(file("clip.mp4", TestMedia.mp4(1000)));

        // The cue count is read only once this event has arrived, and both cues must have been
        // sent by then.
        await(0, "2,0,0,0");
        assertEquals(2, count(0, "256,0,0,0"));
        assertEquals("World", unity.getCurrentSubtitleString());
        assertEquals(500, unity.getCurrentSubtitleStartTime());
        assertEquals(500, unity.getCurrentSubtitleRemoveTime());
        assertEquals(900, unity.getCurrentSubtitleEndTime());
        assertEquals(0x50000010, unity.getCurrentSubtitleType());
        assertEquals("UTF-8", unity.getTextEncodingType(unity.getCurrentSubtitleEncodingType()));
    }

    @Test
    public void aWebVTTFileChangedAfterTheOpenSendsItsCues() throws Exception {
        // The cue has an ID line and a two-line payload from 200 to 700 ms. The string getter is
        // expected to keep the newline between the lines.
        String vtt = "WEBVTT\n\ncue-1\n00:00.200 --> 00:00.700\nCaption one\nline two\n";
        unity.setTextureFromUnity(3, 640, 360, 0);
        unity.openPlayer(file("clip.mp4", TestMedia.mp4(1000)));
        // Without auto playback the open leaves the player held, so the path is changed, and its
        // event awaited, before resumePlayer starts playback.
        awaitHeldOpen(unity, 0);
        unity.changeSubtitlePath(file("clip.vtt", vtt.getBytes()));
        await(0, "1,15,0,0");
        unity.resumePlayer();

        await(0, "256,0,0,0");
        assertEquals("Caption one\nline two", unity.getCurrentSubtitleString());
        assertEquals(700, unity.getCurrentSubtitleEndTime());
        assertEquals(0x50000001, unity.getCurrentSubtitleType());
    }

    @Test
    public void captionsTurnedOffSendNoCuesUntilTurnedOn() throws Exception {
        unity.setTextureFromUnity(3, 640, 360, 0);
        unity.setSubtitlePath(file("clip.srt", SRT.getBytes()));
        unity.openPlayer(file("clip.mp4", TestMedia.mp4(1000)));
        awaitHeldOpen(unity, 0);
        await(0, "1,15,0,0");
        unity.setCaptionStream(-2);
        await(0, "1,49,0,0");
        unity.resumePlayer();
        await(0, "2,0,0,0");
        assertEquals(0, count(0, "256,"));

        unity.OnOffSubtitle(true);
        // The count is 2 because the first "1,49,0,0" from the earlier call is still recorded. The
        // same holds for the second "2,0,0,0" below.
        await(0, "1,49,0,0", 2);
        unity.startPlayer(0);
        await(0, "2,0,0,0", 2);
        // No cue event was sent while captions were off, so both of these come from the run after
        // startPlayer.
        assertEquals(2, count(0, "256,0,0,0"));
    }

    @Test
    public void aSegmentWithAnID3TagSendsItsFields() throws Exception {
        // The payload is an owner string, a NUL, then data, passed without an encoding byte. It is
        // expected back byte for byte.
        byte[] priv = "owner\0data".getBytes(StandardCharsets.ISO_8859_1);
        // The six frames use UTF-8, UTF-16 with a byte-order mark, Latin-1, raw bytes, UTF-8 and
        // UTF-16. Each text payload starts with the encoding byte that text() wrote.
        byte[] tag = TestMedia.id3(
                "TIT2", TestMedia.text(3, "Title"),
                "TPE1", TestMedia.text(1, "Artist"),
                "COMM", TestMedia.text(0, "eng\0Comment"),
                "PRIV", priv,
                "TXXX", TestMedia.text(3, "key\0value"),
                "TSSE", TestMedia.text(1, "Encoder"));
        // Only seg0.ts carries the tag, so one metadata event is expected for the whole run.
        file("seg0.ts", tag);
        file("seg1.ts", new byte[188]);
        // Only TSSE and TXXX are named here. Lookups by ID at index 12 find them, but TIT2 gives
        // null, even though it is in the tag.
        unity.setTimedMetadata_CustomTags("TSSE,TXXX");
        unity.setTextureFromUnity(3, 640, 360, 0);
        unity.setAutoPlayback(true);
        // The playlist is ended and has two 500 ms segments. The relative names seg0.ts and
        // seg1.ts resolve next to id3.m3u8 in the temporary folder.
        unity.openPlayer(file("id3.m3u8", TestMedia.mediaPlaylist(2, 500, true, "").getBytes()));

        await(0, "589826,0,0,0");
        assertArrayEquals("Title".getBytes(StandardCharsets.UTF_8), unity.getTimedMetadata_Data(0, ""));
        assertEquals(3, unity.getTimedMetadata_EncodingType(0, ""));
        // The data is the payload without its encoding byte. For "Artist" that still includes the
        // UTF-16 byte-order mark, since both sides use the same Java encoder.
        assertArrayEquals("Artist".getBytes(StandardCharsets.UTF_16), unity.getTimedMetadata_Data(2, ""));
        assertEquals(1, unity.getTimedMetadata_EncodingType(2, ""));
        assertArrayEquals("eng\0Comment".getBytes(StandardCharsets.ISO_8859_1), unity.getTimedMetadata_Data(10, ""));
        assertArrayEquals(priv, unity.getTimedMetadata_Data(9, ""));
        assertArrayEquals("Encoder".getBytes(StandardCharsets.UTF_16), unity.getTimedMetadata_Data(12, "TSSE"));
        assertEquals(1, unity.getTimedMetadata_EncodingType(12, "TSSE"));
        assertArrayEquals("key\0value".getBytes(StandardCharsets.UTF_8), unity.getTimedMetadata_Data(12, "TXXX"));
        assertNull(unity.getTimedMetadata_Data(12, "TIT2"));
        // An index with no frame gives null data and an encoding type of 0.
        assertNull(unity.getTimedMetadata_Data(7, ""));
        assertEquals(0, unity.getTimedMetadata_EncodingType(7, ""));
        await(0, "2,0,0,0");
        assertEquals(1, count(0, "589826,"));
    }
}
