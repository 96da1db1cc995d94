/*
 * Stand-in for the engine's timed-text (3GPP and TTML) caption renderer; it draws as NexCaptionRendererBase says.
 */
package com.lanlaza.nexplayerengine;

import android.content.Context;

public class NexCaptionRendererForTimedText extends NexCaptionRendererBase {
    public NexCaptionRendererForTimedText(Context context) {
        super(context);
    }
}
