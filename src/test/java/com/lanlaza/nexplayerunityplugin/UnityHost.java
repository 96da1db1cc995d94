/*
 * Gives the tests their host side. start() puts a Robolectric activity into
 * UnityPlayer.currentActivity, clears the recorded messages and only then builds the plugin, so
 * each test should begin with it. events(), count() and await() filter the recorded messages by
 * player index. waitUntil() runs the main looper so work the plugin posts there gets done.
 * player(), engine() and field() reach the plugin's private player list by reflection.
 */
package com.lanlaza.nexplayerunityplugin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lanlaza.nexplayerengine.NexPlayer;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part in the tests: Unity's activity, the messages the plugin sends to Unity, and a
 * look inside a player where the engine only keeps a value.
 */
final class UnityHost {
    static NexPlayerUnity start() {
        // setup() takes the activity through create, start and resume.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.sentMessages.clear();
        return new NexPlayerUnity();
    }

    /**
     * The events sent to NativeCallbackHandler<index>, each "type,subid,param1,param2".
     */
    static List<String> events(int index) {
        // Only messages with this prefix count, and the prefix is stripped. For example,
        // "NativeCallbackHandler0.NexPlayerListener: 2,0,0,0" becomes "2,0,0,0".
        String prefix = "NativeCallbackHandler" + index + ".NexPlayerListener: ";
        List<String> events = new ArrayList<String>();
        // The matches are copied under the list's own lock, so callers loop over a snapshot that
        // later adds can't change.
        synchronized (UnityPlayer.sentMessages) {
            for (String message : UnityPlayer.sentMessages) {
                if (message.startsWith(prefix)) {
                    events.add(message.substring(prefix.length()));
                }
            }
        }
        return events;
    }

    static int count(int index, String start) {
        int count = 0;
        for (String event : events(index)) {
            // This is a prefix match: "256," matches "256,0,0,0" but not "2560,0,0,0".
            if (event.startsWith(start)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Waits until player index has got count events starting with start.
     */
    static void await(int index, String start, int count) {
        // The check uses >=, so extra events never fail a wait. Counts run from start(), so
        // waiting for a second occurrence of an event needs a count of 2.
        waitUntil(() -> count(index, start) >= count, "event " + start + " x" + count + " for player " + index);
    }

    static void await(int index, String start) {
        await(index, start, 1);
    }

    /**
     * Runs the main looper, as the device does, until the condition holds; fails after 10 s.
     */
    static void waitUntil(BooleanSupplier condition, String what) {
        // The deadline uses wall-clock time, and a failure lists every recorded message.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("No " + what + " in " + UnityPlayer.sentMessages);
            }
            // Idling runs the tasks posted to the main looper. The sleep gives the plugin's own
            // threads and the HTTP server time to move on.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs anything posted around the time the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    static NexVideoPlayer player(NexPlayerUnity unity, int index) {
        // An index past the list's end throws IndexOutOfBoundsException.
        return ((List<NexVideoPlayer>) field(unity, "playerList")).get(index);
    }

    static NexPlayer engine(NexPlayerUnity unity, int index) {
        return player(unity, index).getNexPlayer();
    }

    /**
     * The open's event comes before the plugin fills its lists and starts the content; without
     * auto playback that start leaves it held paused (4).
     */
    static void awaitHeldOpen(NexPlayerUnity unity, int index) {
        waitUntil(() -> unity.getPlayerStatusWithIndex(index) == 4, "player " + index + " held open");
    }

    static Object field(Object object, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses. A
            // missing field becomes an AssertionError.
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
