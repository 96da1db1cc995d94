/*
 * Stand-in for the engine's video renderer; only its listener type is used here (see
 * NexSurfaceTextureBinder, which calls it).
 */
package com.lanlaza.nexplayerengine;

public class NexVideoRenderer {
    public interface IListener {
        void onSizeChanged();

        void onFirstVideoRenderCreate();

        void onDisplayedRectChanged();

        void onVideoSizeChanged();
    }
}
