/*
 * Drives the plugin through one whole session in a JUnit test under Robolectric: it installs an
 * activity, hands the plugin a texture, opens the named media, then plays, pauses, seeks near the
 * end and resumes before closing and releasing. Every wait goes through render, which drains the
 * main looper and then calls updateFrame, so both the tasks posted to the main thread and the
 * per-frame work move forward. Progress is judged from getPlayerStatus and from the messages that
 * received searches in UnityPlayer.sentMessages. The order is open, wait for status 4, query,
 * play, close, and releasePlayer last.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lanlaza.nexplayerunityplugin.NexPlayerUnity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/**
 * Plays Unity's part for the plugin: Unity's activity, the texture, the render loop that calls
 * updateFrame about every 16 ms, and the calls a game makes. What Unity receives is printed by the
 * UnityPlayer stand-in as it arrives.
 *
 * mvn -q test -Dtest=UnityHostExample -Dmedia=<path or URL>
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private static boolean received(String event) {
        // Holds the list's own lock while streaming it, so a message appended from another thread
        // cannot break the iteration.
        synchronized (UnityPlayer.sentMessages) {
            return UnityPlayer.sentMessages.stream().anyMatch(message -> message.contains(": " + event));
        }
    }

    /**
     * Runs the main looper and the render loop until the condition holds or maxMs pass.
     */
    private static void render(NexPlayerUnity unity, BooleanSupplier until, long maxMs) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMs;
        // The condition is tested before each frame, so a condition that is already true renders
        // no frame at all.
        while (!until.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            unity.updateFrame();
            // With a condition that never holds, the loop runs for the whole maxMs: 1000 ms gives
            // at most about 62 frames, and fewer when the frames themselves take time.
            Thread.sleep(16);
        }
    }

    @Test
    public void play() throws InterruptedException {
        String media = System.getProperty("media");
        // Without the property the test prints a hint and returns, so it passes without playing
        // anything.
        if (media == null) {
            System.out.println("Name the media to play: -Dmedia=<path or URL>");
            return;
        }
        // The activity is built and moved through setup before the plugin is constructed, so it is
        // already in place when any plugin call runs.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        NexPlayerUnity unity = new NexPlayerUnity();
        System.out.println("setTextureFromUnity: " + unity.setTextureFromUnity(1, 1280, 720, 0));
        unity.openPlayer(media);
        // The open's event comes before the plugin fills its lists and starts the content, held
        // paused.
        render(unity, () -> unity.getPlayerStatus() == 4 || received("6,"), 10000);
        // A matching message with any other status counts as a failure, and the player is still
        // released.
        if (unity.getPlayerStatus() != 4) {
            System.out.println("Could not open " + media);
            unity.releasePlayer();
            return;
        }

        System.out.println("Total time: " + unity.getTotalTime(0) + " ms");
        for (int i = 0; i < unity.getTrackCount(); i++) {
            System.out.println("Track " + unity.getTrackID(i) + ": " + unity.getTrackBitrate(i) + " bps, "
                    + unity.getTrackWidth(i) + "x" + unity.getTrackHeight(i) + ", " + unity.getTrackFrameRate(i) + " fps");
        }
        for (int i = 0; i < unity.getAudioStreamCount(); i++) {
            System.out.println("Audio " + unity.getAudioStreamID(i) + ": " + unity.getAudioStreamName(i) + " (" + unity.getAudioStreamLanguage(i) + ")");
        }
        for (int i = 0; i < unity.getCaptionStreamCount(); i++) {
            System.out.println("Captions " + unity.getCaptionStreamID(i) + ": " + unity.getCaptionStreamName(i) + " (" + unity.getCaptionStreamLanguage(i) + ")");
        }

        System.out.println("Play");
        unity.resumePlayer();
        // The never-true condition keeps frames coming for the full second so that playback
        // advances.
        render(unity, () -> false, 1000);
        System.out.println("Pause at " + unity.getCurrentPosition(0) + " ms");
        unity.pausePlayer();
        render(unity, () -> false, 300);
        // For 60000 ms of content this seeks to 58500; content shorter than 1500 ms seeks to 0.
        int seekTo = Math.max(0, unity.getTotalTime(0) - 1500);
        System.out.println("Seek to " + seekTo + " ms and resume");
        unity.seekPlayer(seekTo);
        unity.resumePlayer();
        // Waits up to 5 s for a message containing ": 2,0,0,0".
        render(unity, () -> received("2,0,0,0"), 5000);
        System.out.println("Close and release at " + unity.getCurrentPosition(0) + " ms, status " + unity.getPlayerStatus());
        unity.closePlayer();
        unity.releasePlayer();
    }
}
