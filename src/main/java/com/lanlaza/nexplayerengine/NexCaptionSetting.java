/*
 * Holds one set of caption styling values, where every field starts at a "not set" marker: the
 * DEFAULT sentinel for numbers, the DEFAULT enum constants for styles and null for the typeface.
 * init resets to that state, copyAllSettings takes every value from another instance, and
 * copyTouchedSettings takes only the values the other instance has set, so several settings
 * objects can be layered. Each instance makes its own window rectangle and font colour map in
 * init.
 */
package com.lanlaza.nexplayerengine;

import android.graphics.Typeface;
import android.util.SparseIntArray;

public class NexCaptionSetting {
    /**
     * Marker for "not set": copyTouchedSettings skips any int or float field still equal to it.
     * Float fields get it by widening, and the comparison widens it the same way, so an untouched
     * float still matches.
     */
    public static final int DEFAULT = 0x00FFFFFE;

    public NexCaptionWindowRect mRelativeWindowRect;
    public int mWindowColor;
    public int mEdgeColor;
    public int mGravity;
    public int mPaddingLeft;
    public int mPaddingRight;
    public int mPaddingTop;
    public int mPaddingBottom;
    public int mFontColor;
    public int mBackgroundColor;

    public Typeface mFontFamily;

    public StringStyle mBold;
    public StringStyle mItalic;
    public StringStyle mUnderLine;

    public EdgeStyle mEdgeStyle;

    /**
     * DEFAULT means not set and is skipped by copyTouchedSettings, while NONE, APPLY and REMOVE
     * differ from it and so are copied over.
     */
    public enum StringStyle {
        NONE,
        DEFAULT,
        APPLY,
        REMOVE,
    }

    /**
     * As with StringStyle, only DEFAULT counts as unset during an overlay, and NONE is copied like
     * any other style.
     */
    public enum EdgeStyle {
        NONE,
        DEFAULT,
        DROP_SHADOW,
        RAISED,
        DEPRESSED,
        UNIFORM,
    }

    public float mEdgeWidth;
    public float mFontScale;
    public float mFontSize;

    /**
     * Int-keyed colour map: copyAllSettings replaces it with a clone of the source's map, and
     * copyTouchedSettings merges entries into it.
     */
    public SparseIntArray mappedFontColors;

    public NexCaptionSetting(){
        init();
    }

    public NexCaptionSetting(NexCaptionSetting ref){
        // init must run first so that mRelativeWindowRect exists before copyAllSettings calls into
        // it; without it that call would dereference null.
        init();
        copyAllSettings(ref);
    }

    public void init(){
        mWindowColor = NexCaptionSetting.DEFAULT;
        mEdgeColor = NexCaptionSetting.DEFAULT;
        mEdgeWidth = NexCaptionSetting.DEFAULT;
        mGravity = NexCaptionSetting.DEFAULT;
        mFontScale = NexCaptionSetting.DEFAULT;

        mPaddingLeft = NexCaptionSetting.DEFAULT;
        mPaddingRight = NexCaptionSetting.DEFAULT;
        mPaddingTop = NexCaptionSetting.DEFAULT;
        mPaddingBottom = NexCaptionSetting.DEFAULT;

        mFontFamily = null;
        mEdgeStyle = EdgeStyle.DEFAULT;
        mFontColor = NexCaptionSetting.DEFAULT;
        mBackgroundColor = NexCaptionSetting.DEFAULT;
        mBold = StringStyle.DEFAULT;
        mItalic = StringStyle.DEFAULT;
        mUnderLine = StringStyle.DEFAULT;
        mFontSize = NexCaptionSetting.DEFAULT;
        // New objects on every call, so a reset also drops any rectangle values and font colours
        // merged in earlier.
        mRelativeWindowRect = new NexCaptionWindowRect();
        mappedFontColors = new SparseIntArray();
    }

    public void copyAllSettings(NexCaptionSetting ref){
        // A null source leaves every field unchanged.
        if(null != ref) {
            mWindowColor = ref.mWindowColor;
            mEdgeColor = ref.mEdgeColor;
            mEdgeWidth = ref.mEdgeWidth;
            mGravity = ref.mGravity;
            mFontScale = ref.mFontScale;

            mPaddingLeft = ref.mPaddingLeft;
            mPaddingRight = ref.mPaddingRight;
            mPaddingTop = ref.mPaddingTop;
            mPaddingBottom = ref.mPaddingBottom;

            mFontFamily = ref.mFontFamily;
            mEdgeStyle = ref.mEdgeStyle;

            mBackgroundColor = ref.mBackgroundColor;

            mFontColor = ref.mFontColor;
            mBold = ref.mBold;
            mItalic = ref.mItalic;
            mUnderLine = ref.mUnderLine;
            mFontSize = ref.mFontSize;
            // Values go into this instance's own rectangle rather than sharing the source's
            // object.
            mRelativeWindowRect.copyAllSettings(ref.mRelativeWindowRect);
            // The clone keeps later puts on either map from showing up in the other.
            mappedFontColors = ref.mappedFontColors.clone();
        }
    }

    /**
     * A field is taken from ref only when ref's value differs from its not-set marker. For
     * example, if ref has only mFontColor set, only mFontColor changes here and mWindowColor keeps
     * its current value.
     */
    public void copyTouchedSettings(NexCaptionSetting ref){
        if(null != ref) {
            if(NexCaptionSetting.DEFAULT != ref.mWindowColor)
                mWindowColor = ref.mWindowColor;

            if(NexCaptionSetting.DEFAULT != ref.mEdgeColor)
                mEdgeColor = ref.mEdgeColor;

            if(NexCaptionSetting.DEFAULT != ref.mEdgeWidth)
                mEdgeWidth = ref.mEdgeWidth;

            if(NexCaptionSetting.DEFAULT != ref.mGravity)
                mGravity = ref.mGravity;

            if(NexCaptionSetting.DEFAULT != ref.mFontScale)
                mFontScale = ref.mFontScale;

            if(NexCaptionSetting.DEFAULT != ref.mPaddingLeft)
                mPaddingLeft = ref.mPaddingLeft;
            if(NexCaptionSetting.DEFAULT != ref.mPaddingRight)
                mPaddingRight = ref.mPaddingRight;
            if(NexCaptionSetting.DEFAULT != ref.mPaddingTop)
                mPaddingTop = ref.mPaddingTop;
            if(NexCaptionSetting.DEFAULT != ref.mPaddingBottom)
                mPaddingBottom = ref.mPaddingBottom;

            if(null != ref.mFontFamily)
                mFontFamily = ref.mFontFamily;

            if(EdgeStyle.DEFAULT != ref.mEdgeStyle)
                mEdgeStyle = ref.mEdgeStyle;

            if(NexCaptionSetting.DEFAULT != ref.mBackgroundColor)
                mBackgroundColor = ref.mBackgroundColor;

            if(NexCaptionSetting.DEFAULT != ref.mFontColor)
                mFontColor = ref.mFontColor;

            if(StringStyle.DEFAULT != ref.mBold)
                mBold = ref.mBold;

            if(StringStyle.DEFAULT != ref.mItalic)
                mItalic = ref.mItalic;

            if(StringStyle.DEFAULT != ref.mUnderLine)
                mUnderLine = ref.mUnderLine;

            if(NexCaptionSetting.DEFAULT != ref.mFontSize)
                mFontSize = ref.mFontSize;

            mRelativeWindowRect.copyTouchedSettings(ref.mRelativeWindowRect);

            // Merges rather than replaces: keys from ref are added or overwrite, and keys only
            // present here remain. For example, this {1→A, 3→D} with ref {1→B, 2→C} gives {1→B,
            // 2→C, 3→D}.
            for(int i = 0; i < ref.mappedFontColors.size(); i++){
                int key = ref.mappedFontColors.keyAt(i);
                mappedFontColors.put(key, ref.mappedFontColors.get(key));
            }
        }
    }
}
