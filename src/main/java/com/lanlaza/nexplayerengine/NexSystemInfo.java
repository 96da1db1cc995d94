/*
 * Maps the running SDK level and the first supported ABI onto the engine's numeric codes through
 * fixed rules with no state.
 */
package com.lanlaza.nexplayerengine;

import android.os.Build;

/**
 * Platform and CPU codes for choosing the engine's libraries.
 */
public class NexSystemInfo {
    /**
     * The platform code of each SDK level from 3 (Cupcake) on; later levels get the last code.
     */
    private static final int[] PLATFORM_BY_SDK = {
            21,             // 3 Cupcake
            22,             // 4 Donut
            33, 33, 33,     // 5-7 Eclair
            34,             // 8 Froyo
            48, 48,         // 9-10 Gingerbread
            49, 49, 49,     // 11-13 Honeycomb
            64, 64,         // 14-15 Ice Cream Sandwich
            65, 65,         // 16-17 Jelly Bean
            67,             // 18 Jelly Bean 4.3
            68, 68,         // 19-20 KitKat
            80, 80,         // 21-22 Lollipop
            96,             // 23 Marshmallow
            112, 112,       // 24-25 Nougat
            128, 128,       // 26-27 Oreo
            144,            // 28 Pie
            160,            // 29 Android 10
            176,            // 30 Android 11 and later
    };

    /**
     * 0 below Cupcake.
     */
    public static int getPlatformInfo() {
        // SDK 28 gives index 25, which is 144; SDK 34 gives index 31, capped at 27, which is 176.
        int index = Build.VERSION.SDK_INT - 3;
        if (index < 0) {
            return 0;
        }
        return PLATFORM_BY_SDK[Math.min(index, PLATFORM_BY_SDK.length - 1)];
    }

    /**
     * 7 for ARMv7 and 64-bit ARM (Cortex-A8 class), 6 for ARMv6, 5 for ARMv5, 0 for other CPUs.
     */
    public static int getCPUInfo() {
        // Only the preferred ABI is considered; an empty list falls through to 0.
        String abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
        if (abi.equals("armeabi-v7a") || abi.equals("arm64-v8a")) {
            return 7;
        }
        if (abi.equals("armeabi")) {
            // Plain armeabi is split on the os.arch property: "armv6..." gives 6, anything else
            // gives 5.
            return System.getProperty("os.arch", "").startsWith("armv6") ? 6 : 5;
        }
        return 0;
    }
}
