/*
 * Stand-in for the "weather" ad SDK's WeatherAdUtil (com.weather), which no registry serves.
 * Ads are not rebuilt: the native ad the viewer asks to preload is never loaded or shown.
 */
package com.weather;

import android.content.Context;

public class WeatherAdUtil {
    public static void preLoadFbNativeAd(Context context) {
    }
}
