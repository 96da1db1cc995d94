/*
 * Checks how NexEngineLibLoader names the engine library from the SDK type, Build.VERSION.SDK_INT
 * and the supported ABI, and that LoadLib starts by loading the adaptation layer. ShadowBuild and
 * ReflectionHelpers set the platform and CPU that the loader reads. Only the STATIC type's name
 * depends on them: it gains a platform part and a CPU part.
 */
package com.lanlaza.nexplayerengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/**
 * The engine library's name per SDK type, platform and CPU, and LoadLib asking for them.
 */
@RunWith(RobolectricTestRunner.class)
public class NexEngineLibLoaderTest {
    @Test
    public void namesPerSdkType() {
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});

        assertEquals("nexplayerengine", NexEngineLibLoader.getNexPlayerEngineLibName(NexPlayer.NexSDKType.DEFAULT));
        assertEquals("nexplayerengine_vm", NexEngineLibLoader.getNexPlayerEngineLibName(NexPlayer.NexSDKType.VM));
        // At the SDK level the test runs at, with an arm64 ABI, the static name takes the KITKAT
        // and CORTEXA8 parts.
        assertEquals("nexplayerengine_KITKAT_CORTEXA8", NexEngineLibLoader.getNexPlayerEngineLibName(NexPlayer.NexSDKType.STATIC));
    }

    @Test
    public void staticNamesFollowPlatformAndCpu() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        ShadowBuild.setSupportedAbis(new String[]{"armeabi"});
        // At SDK level 18 the platform part turns to JELLYBEAN; the armeabi ABI gives ARMV5, while
        // x86_64 falls back to CORTEXA8.
        assertEquals("nexplayerengine_JELLYBEAN_ARMV5", NexEngineLibLoader.getNexPlayerEngineLibName(NexPlayer.NexSDKType.STATIC));
        ShadowBuild.setSupportedAbis(new String[]{"x86_64"});
        assertEquals("nexplayerengine_JELLYBEAN_CORTEXA8", NexEngineLibLoader.getNexPlayerEngineLibName(NexPlayer.NexSDKType.STATIC));
    }

    @Test
    public void loadLibAsksForTheAdaptationLayerFirst() {
        // No native library is present under the JVM, so the first load fails, and its error names
        // the library LoadLib asked for first.
        UnsatisfiedLinkError error = assertThrows(UnsatisfiedLinkError.class, NexEngineLibLoader::LoadLib);

        assertTrue(error.getMessage(), error.getMessage().contains("nexadaptation_layer_for_dlsdk"));
    }
}
