package com.dratara.weather.timestamp.camera.util;

import android.content.SharedPreferences;

// SharedPreferences has no double type: a double is stored losslessly as its raw long bits.
public class PreferenceReader {
    public static double getDouble(SharedPreferences prefs, String key, double defaultValue) {
        if (!prefs.contains(key)) {
            return defaultValue;
        }
        // Without the contains check, a missing key would read as 0L bits, that is 0.0, instead of
        // the default.
        return Double.longBitsToDouble(prefs.getLong(key, 0));
    }

    public static void putDouble(SharedPreferences.Editor editor, String key, double value) {
        // Raw bits keep every value, NaN payloads included, exactly.
        editor.putLong(key, Double.doubleToRawLongBits(value));
    }
}
