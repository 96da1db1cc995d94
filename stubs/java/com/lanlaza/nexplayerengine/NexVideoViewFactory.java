/*
 * Stand-in for the engine's video view factory. The only view here is NexSurfaceTextureBinder,
 * which hands the player's frames to a SurfaceTexture.
 */
package com.lanlaza.nexplayerengine;

import android.content.Context;
import android.graphics.Point;

public class NexVideoViewFactory {
    public enum NexVideoViewType {
        NEXVIEW_SURFACETEXTURE,
    }

    public interface INexVideoView {
        void init(NexPlayer player);

        void setVisibility(int visibility);

        void setListener(NexVideoRenderer.IListener listener);

        void setPostNexPlayerVideoRendererListener(NexEventReceiver receiver);

        void getVideoSize(Point size);

        void release();
    }

    public static INexVideoView createNexVideoView(Context context, NexVideoViewType type) {
        return new NexSurfaceTextureBinder();
    }
}
