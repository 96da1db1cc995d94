/*
 * Tests NexCaptionSetting's two copy methods against the same pair of settings. current() fills
 * one group of fields and touched() fills another, partly overlapping in mRelativeWindowRect and
 * mappedFontColors. The assertions show that copyTouchedSettings merges only what the reference
 * set, field by field, even inside the rectangle and the colour map. copyAllSettings instead
 * overwrites every field, with unset ones falling back to NexCaptionSetting.DEFAULT, and replaces
 * the map.
 */
package com.lanlaza.nexplayerengine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * copyAllSettings copies every field, copyTouchedSettings only those set.
 */
@RunWith(RobolectricTestRunner.class)
public class NexCaptionSettingTest {
    private static NexCaptionSetting current() {
        NexCaptionSetting setting = new NexCaptionSetting();
        setting.mFontColor = 0xFFFFFFFF;
        setting.mFontSize = 20f;
        setting.mBold = NexCaptionSetting.StringStyle.APPLY;
        setting.mRelativeWindowRect.xPercent = 10;
        setting.mRelativeWindowRect.yPercent = 80;
        setting.mappedFontColors.put(1, 0xFF00FF00);
        return setting;
    }

    private static NexCaptionSetting touched() {
        NexCaptionSetting ref = new NexCaptionSetting();
        ref.mEdgeColor = 0xFF000000;
        ref.mEdgeStyle = NexCaptionSetting.EdgeStyle.NONE;
        ref.mRelativeWindowRect.yPercent = 5;
        // userDefined is set so the test can check that the flag travels with a touched rectangle.
        ref.mRelativeWindowRect.userDefined = true;
        ref.mappedFontColors.put(2, 0xFFFF0000);
        return ref;
    }

    @Test
    public void touchedSettingsAreCopiedAndUntouchedOnesStay() {
        NexCaptionSetting setting = current();
        setting.copyTouchedSettings(touched());

        // Fields that touched() left unset keep current()'s values.
        assertEquals(0xFFFFFFFF, setting.mFontColor);
        assertEquals(20f, setting.mFontSize, 0f);
        assertEquals(NexCaptionSetting.StringStyle.APPLY, setting.mBold);
        assertEquals(0xFF000000, setting.mEdgeColor);
        assertEquals(NexCaptionSetting.EdgeStyle.NONE, setting.mEdgeStyle);
        // xPercent stays 10 while yPercent becomes 5, so the rectangle is merged per field rather
        // than replaced.
        assertEquals(10, setting.mRelativeWindowRect.xPercent);
        assertEquals(5, setting.mRelativeWindowRect.yPercent);
        assertEquals(true, setting.mRelativeWindowRect.userDefined);
        // Both keys are present afterwards, so the colour maps are merged.
        assertEquals(0xFF00FF00, setting.mappedFontColors.get(1));
        assertEquals(0xFFFF0000, setting.mappedFontColors.get(2));
    }

    @Test
    public void allSettingsAreCopiedUntouchedOnesToo() {
        NexCaptionSetting ref = touched();
        NexCaptionSetting setting = current();
        setting.copyAllSettings(ref);
        // Writing to ref after the copy checks that the map was copied and not shared: the size
        // stays 1.
        ref.mappedFontColors.put(3, 0);

        // Fields unset in ref come back as NexCaptionSetting.DEFAULT, so copyAllSettings does not
        // keep current()'s values.
        assertEquals(NexCaptionSetting.DEFAULT, setting.mFontColor);
        assertEquals(NexCaptionSetting.StringStyle.DEFAULT, setting.mBold);
        assertEquals(0xFF000000, setting.mEdgeColor);
        assertEquals(NexCaptionSetting.DEFAULT, setting.mRelativeWindowRect.xPercent);
        // Key 1 from current() is gone, so the map is replaced rather than merged.
        assertEquals(1, setting.mappedFontColors.size());
        assertEquals(0xFFFF0000, setting.mappedFontColors.get(2));
    }
}
