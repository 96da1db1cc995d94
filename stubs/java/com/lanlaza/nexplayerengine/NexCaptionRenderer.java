/*
 * Stand-in for the engine's CEA-608 caption renderer; it draws as NexCaptionRendererBase says.
 */
package com.lanlaza.nexplayerengine;

import android.content.Context;

public class NexCaptionRenderer extends NexCaptionRendererBase {
    public NexCaptionRenderer(Context context, int borderX, int borderY) {
        super(context);
    }
}
