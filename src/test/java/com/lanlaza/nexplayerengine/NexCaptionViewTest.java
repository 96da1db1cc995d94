/*
 * Feeds captions of each text type through NexCaptionView.setData and checks the result code and
 * the texts actually drawn. caption() fills both the plain string and the CEA 708 fields, so
 * whichever renderer the type picks finds text. drawn() attaches the view to a 320 by 180
 * FrameLayout, measures, lays out and draws it onto a bitmap canvas, then reads Robolectric's
 * ShadowCanvas text history. setData answers 0 for an accepted caption and 1 for one it refuses.
 */
package com.lanlaza.nexplayerengine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.List;

/**
 * Each caption type reaches its renderer and is drawn.
 */
@RunWith(RobolectricTestRunner.class)
public class NexCaptionViewTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts with a fresh view.
     */
    private final NexCaptionView view = new NexCaptionView(RuntimeEnvironment.getApplication());

    private static NexClosedCaption caption(int textType, String text) {
        NexClosedCaption caption = new NexClosedCaption();
        caption.mTextType = textType;
        caption.mString = text;
        // Service number 1 lets CEA 708 captions through; an708StreamWithoutServiceIsRefused sets
        // it to 0.
        caption.mCEA708ServiceNO = 1;
        caption.mCEA708Data = text.getBytes();
        caption.mCEA708Len = caption.mCEA708Data.length;
        return caption;
    }

    /**
     * The texts that onDraw draws onto a bitmap canvas, with their colours, when the view is drawn
     * as a child of a layout.
     */
    private static List<String> drawn(NexCaptionView view) {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.addView(view);
        parent.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(180, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 320, 180);
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
        parent.draw(canvas);
        // Removing the view lets the next call add it again, since a view can have only one parent
        // at a time.
        parent.removeView(view);
        ShadowCanvas shadow = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            texts.add(shadow.getDrawnTextEvent(i).text + " #" + Integer.toHexString(shadow.getDrawnTextEvent(i).paint.getColor()));
        }
        return texts;
    }

    @Test
    public void eachCaptionTypeIsDrawnByItsRendererAndCleared() {
        // Pairs of caption type and mode: 17 goes with mode 1 and the rest with mode 0, matching
        // the pairings that aGreatestTypeInTheOtherModeOrAnUnknownTypeAnswersOne shows being
        // refused when swapped.
        int[][] typesAndModes = {{20, 0}, {21, 0}, {17, 1}, {32, 0}, {37, 0}, {48, 0}};
        for (int[] typeAndMode : typesAndModes) {
            view.setCaptionType(typeAndMode[0], typeAndMode[1]);
            // Every style setter runs before setData on each pass, so changing any of them can
            // break drawing for any type.
            view.setFGCaptionColor(NexClosedCaption.CaptionColor.YELLOW, 255);
            view.changeFontSize(30);
            view.setBGCaptionColor(NexClosedCaption.CaptionColor.BLACK, 128);
            view.setCaptionWindowColor(NexClosedCaption.CaptionColor.BLUE, 64);
            view.setCaptionStroke(NexClosedCaption.CaptionColor.BLACK, 255, 2f);
            view.setShadow(true, null, -1);
            view.setFonts(Typeface.DEFAULT, Typeface.DEFAULT_BOLD, Typeface.DEFAULT, Typeface.DEFAULT_BOLD);
            view.setBold(true);
            view.setRaise(false);
            view.setDepressed(false);
            view.setUniform(false);
            view.setEmbossSpecular(0.5f);
            view.setEmbossBlurRadius(1f);
            view.setTimedTextRegion(new int[]{100, 50, 400, 60});
            view.setSafeArea(10, 10);
            view.setCaptionRenderArea(1000, 500, 1920, 1080, 0, 0);

            assertEquals(0, view.setData(caption(typeAndMode[0], "Line " + typeAndMode[0])));
            // Exactly one text draw is expected, so none of the stroke, shadow or background
            // settings may add a second drawText, and the colour must be the foreground set above.
            assertEquals(List.of("Line " + typeAndMode[0] + " #ffffff00"), drawn(view));
            view.clear();
            // After clear the view draws no text at all.
            assertEquals(List.of(), drawn(view));
        }
    }

    @Test
    public void typeOneResolvesFromTheCaption() {
        // Type 1 takes its renderer from the caption's own text type, here 48.
        view.setCaptionType(1, 0);

        assertEquals(0, view.setData(caption(48, "first\nsecond")));
        // The newline splits the caption into two draws, in the default white because no colour
        // was set.
        assertEquals(List.of("first #ffffffff", "second #ffffffff"), drawn(view));
    }

    @Test
    public void aViewMadeWithASafeAreaDrawsItsCaptions() {
        // The four-argument constructor, with null attributes and a 10 by 10 safe area, must still
        // draw.
        NexCaptionView withSafeArea = new NexCaptionView(RuntimeEnvironment.getApplication(), null, 10, 10);
        withSafeArea.setCaptionType(48, 0);

        assertEquals(0, withSafeArea.setData(caption(48, "safe")));
        assertEquals(List.of("safe #ffffffff"), drawn(withSafeArea));
    }

    @Test
    public void aTypeInTheOtherModeOrAnUnknownTypeAnswersOne() {
        // 608 types are refused in mode 1 and type 17 in mode 0, type 1 keeps that rule after
        // resolving, and an unknown type such as 99 is refused.
        view.setCaptionType(20, 1);
        assertEquals(1, view.setData(caption(20, "608 in 708 mode")));
        view.setCaptionType(17, 0);
        assertEquals(1, view.setData(caption(17, "708 in 608 mode")));
        view.setCaptionType(1, 1);
        assertEquals(1, view.setData(caption(21, "608 in 708 mode")));
        view.setCaptionType(99, 0);
        assertEquals(1, view.setData(caption(99, "unknown")));
    }

    @Test
    public void an708StreamWithoutServiceIsRefused() {
        view.setCaptionType(17, 1);
        NexClosedCaption caption = caption(17, "no service");
        caption.mCEA708ServiceNO = 0;

        assertEquals(1, view.setData(caption));
    }
}
