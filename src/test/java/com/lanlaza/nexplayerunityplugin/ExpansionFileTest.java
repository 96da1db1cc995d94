/*
 * Builds expansion files under the shared storage's Android/obb/<package> folder and plays entries
 * inside them through NexPlayerUnity.openFD. obb writes a zip of uncompressed entries and returns
 * its path followed by "!/", so an entry is opened by appending its name. setSubtitleFD takes a
 * subtitle path built the same way. The test plays from a main file and a patch file, then asks
 * for an entry the zip lacks.
 */
package com.lanlaza.nexplayerunityplugin;

import static com.lanlaza.nexplayerunityplugin.UnityHost.await;
import static com.lanlaza.nexplayerunityplugin.UnityHost.count;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A video and a subtitle file inside the app's expansion (OBB) files play through openFD.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpansionFileTest {
    private NexPlayerUnity unity;
    private File obbDir;

    @Before
    public void setUp() {
        unity = UnityHost.start();
        unity.setTextureFromUnity(3, 640, 360, 0);
        String packageName = UnityPlayer.currentActivity.getPackageName();
        obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
    }

    @After
    public void tearDown() {
        unity.releasePlayer();
    }

    /**
     * A zip of stored (uncompressed) entries, each a name and its bytes.
     */
    private String obb(String name, Object... entries) throws Exception {
        // The file is named name.<package>.obb inside obbDir, for example main.1.<package>.obb;
        // mkdirs creates the folder if it is missing.
        File file = new File(obbDir, name + "." + UnityPlayer.currentActivity.getPackageName() + ".obb");
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.setComment("expansion");
            // entries alternates names and byte arrays, so it is walked two at a time; an odd
            // count would fail at entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                byte[] data = (byte[]) entries[i + 1];
                ZipEntry entry = new ZipEntry((String) entries[i]);
                CRC32 crc = new CRC32();
                crc.update(data);
                // A STORED entry needs its size and CRC set before putNextEntry, or
                // ZipOutputStream throws; storing also keeps each entry's bytes unchanged inside
                // the file.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(data);
            }
        }
        return file.getPath() + "!/";
    }

    @Test
    public void entriesOfTheMainAndPatchFilesPlay() throws Exception {
        byte[] srt = "1\n00:00:00,100 --> 00:00:00,300\nFrom the OBB\n".getBytes();
        // readme.txt comes first, so movie.mp4 does not start the zip.
        String main = obb("main.1", "readme.txt", new byte[]{1, 2, 3}, "movie.mp4", TestMedia.mp4(700), "subs/en.srt", srt);
        String patch = obb("patch.2", "movie.mp4", TestMedia.mp4(900));
        unity.setSubtitleFD(main + "subs/en.srt");
        unity.setAutoPlayback(true);

        // openFD answers 0 at once; with auto playback on, the clip plays to its end event and
        // reports the main file's 700 ms.
        assertEquals(0, unity.openFD(main + "movie.mp4"));
        await(0, "2,0,0,0");
        assertEquals(700, unity.getTotalTime(0));
        // Exactly one event of type 256 arrives, and the subtitle text from the OBB is the current
        // one.
        assertEquals(1, count(0, "256,0,0,0"));
        assertEquals("From the OBB", unity.getCurrentSubtitleString());

        unity.openFD(patch + "movie.mp4");
        // The patch file's clip is a second open, reported by the second "1,1,0,0".
        await(0, "1,1,0,0", 2);
        assertEquals(900, unity.getTotalTime(0));

        unity.openFD(main + "missing.mp4");
        // An entry missing from the zip is reported as -2.
        await(0, "6,-2,0,0");
    }
}
