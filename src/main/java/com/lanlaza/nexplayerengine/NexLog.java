/*
 * Wraps android.util.Log behind Debug, a public mutable flag that any caller can switch at run
 * time.
 */
package com.lanlaza.nexplayerengine;

import android.util.Log;

/**
 * The engine's logger. Debug lines are written only while Debug is on; errors always are.
 */
public class NexLog {
    public static boolean Debug = false;

    public static void d(String tag, String msg) {
        if (Debug) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
