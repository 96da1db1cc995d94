/*
 * Float clamp: when min exceeds max the result is min, and a NaN value stays NaN.
 */
package com.lanlaza.nexplayerunityplugin;

public final class Util {
    /**
     * Returns value limited to the range min to max.
     */
    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
