/*
 * Stand-in for the bundled com.weather ad module (entry ads), an ad service that is not rebuilt:
 * the call the app makes exists, and no entry ad is ever shown.
 */
package com.weather;

import android.app.Activity;

public class WeatherEnterAdUtil {
    // Whether an entry ad may show now: never.
    public static boolean checkShowAble(Activity activity) {
        return false;
    }
}
