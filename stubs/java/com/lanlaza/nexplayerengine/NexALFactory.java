/*
 * Stand-in for the engine's adaptation-layer factory, which sets up the device's native decoders
 * and renderers. There are none here, so it only says it is ready.
 */
package com.lanlaza.nexplayerengine;

import android.content.Context;

public class NexALFactory {
    public boolean init(Context context, String deviceModel, String renderMode, int logLevel, int colorDepth) {
        return true;
    }

    public void release() {
    }
}
