/*
 * Stand-in for the engine's caption renderers (CEA-608, CEA-708, timed text and WebVTT), the shared
 * part of each: a plain View that keeps the caption it is given and draws its text, line by line,
 * in the foreground colour and text size last set. The other style and layout setters are accepted
 * and have no effect here.
 */
package com.lanlaza.nexplayerengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

import java.nio.charset.StandardCharsets;

public class NexCaptionRendererBase extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mText;

    NexCaptionRendererBase(Context context) {
        super(context);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(24);
    }

    String captionText() {
        return mText;
    }

    public void setData(NexClosedCaption caption) {
        if (caption.getString() != null) {
            mText = caption.getString();
        } else if (caption.getTextStringForWebVTT() != null) {
            mText = caption.getTextStringForWebVTT();
        } else if (caption.getTextData() != null) {
            mText = new String(caption.getTextData(), StandardCharsets.UTF_8);
        }
    }

    public void SetData(NexClosedCaption caption) {
        setData(caption);
    }

    public void clear() {
        mText = null;
    }

    public void makeBlankData() {
        clear();
    }

    public void clearCaptionString() {
        clear();
    }

    public void setFGCaptionColor(NexClosedCaption.CaptionColor color, int opacity) {
        mPaint.setColor(color.getFGColor());
        mPaint.setAlpha(opacity);
    }

    public void setFontSize(float size) {
        mPaint.setTextSize(size);
    }

    public void setTextSize(int size) {
        setFontSize(size);
    }

    public void changeTextSize(int size) {
        setFontSize(size);
    }

    public void changeFontSize(int size) {
        setFontSize(size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = captionText();
        if (text != null) {
            float y = mPaint.getTextSize();
            for (String line : text.split("\n")) {
                canvas.drawText(line, 0, y, mPaint);
                y += mPaint.getTextSize();
            }
        }
    }

    public void setBGCaptionColor(NexClosedCaption.CaptionColor color, int opacity) {
    }

    public void setWindowColor(NexClosedCaption.CaptionColor color, int opacity) {
    }

    public void setCaptionWindowColor(NexClosedCaption.CaptionColor color, int opacity) {
    }

    public void setCaptionStroke(NexClosedCaption.CaptionColor color, float width) {
    }

    public void setCaptionStroke(NexClosedCaption.CaptionColor color, int opacity, float width) {
    }

    public void setShadowWithColor(boolean shadow, NexClosedCaption.CaptionColor color, int opacity) {
    }

    public void setFonts(Typeface normal, Typeface bold, Typeface italic, Typeface boldItalic) {
    }

    public void setBold(boolean bold) {
    }

    public void setRaise(boolean raise) {
    }

    public void setRaised(boolean raise) {
    }

    public void setDepressed(boolean depressed) {
    }

    public void setUniform(boolean uniform) {
    }

    public void resetEdgeEffect() {
    }

    public void initCaptionStyle() {
    }

    public void setEmbossSpecular(float specular) {
    }

    public void setEmbossBlurRadius(float blurRadius) {
    }

    public void setMode(int mode) {
    }

    public void setM_border_X(int border) {
    }

    public void setM_border_Y(int border) {
    }

    public void setRenderArea(int left, int top, int width, int height) {
    }

    public void setDisplayArea(int left, int top, int width, int height) {
    }

    public void setVideoSizeInformation(int width, int height, int videoWidth, int videoHeight, int left, int top) {
    }

    public void setScaleRatio(float scale) {
    }

    public void setTextBoxOnLayout(Rect textBox) {
    }

    public void setValidateUpdate(boolean update) {
    }
}
