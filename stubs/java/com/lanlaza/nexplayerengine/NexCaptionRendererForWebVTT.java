/*
 * Stand-in for the engine's WebVTT caption renderer; it draws as NexCaptionRendererBase says.
 */
package com.lanlaza.nexplayerengine;

import android.content.Context;

public class NexCaptionRendererForWebVTT extends NexCaptionRendererBase {
    public NexCaptionRendererForWebVTT(Context context) {
        super(context);
    }
}
