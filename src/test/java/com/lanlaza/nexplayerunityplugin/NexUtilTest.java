/*
 * Checks NexUtil.getAssetFilePath, which returns what follows the last "!/assets/" in a path (here
 * v/a.mp4, after an earlier one) and INVAILD_FILE_PATH for a path without one.
 */
package com.lanlaza.nexplayerunityplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The asset path helper.
 */
@RunWith(RobolectricTestRunner.class)
public class NexUtilTest {
    @Test
    public void assetPathIsWhatFollowsTheLastAssetsPart() {
        assertEquals("v/a.mp4", NexUtil.getAssetFilePath("jar:file:///data/app/x.apk!/assets/old!/assets/v/a.mp4"));
        assertEquals(NexUtil.INVAILD_FILE_PATH, NexUtil.getAssetFilePath("/sdcard/v/a.mp4"));
    }
}
