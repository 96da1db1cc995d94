/*
 * Stand-in for the engine's CEA-708 caption view: it draws the text that its NexEIA708Struct kept,
 * as NexCaptionRendererBase says.
 */
package com.lanlaza.nexplayerengine;

import android.content.Context;

public class NexEIA708CaptionView extends NexCaptionRendererBase {
    private NexEIA708Struct mEIA708CC;

    public NexEIA708CaptionView(Context context) {
        super(context);
    }

    public void setEIA708CC(NexEIA708Struct cc) {
        mEIA708CC = cc;
    }

    @Override
    String captionText() {
        return mEIA708CC == null ? null : mEIA708CC.mText;
    }

    @Override
    public void clearCaptionString() {
        if (mEIA708CC != null) {
            mEIA708CC.mText = null;
        }
    }
}
