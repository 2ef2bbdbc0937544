/*
 * Stand-in for the bundled com.weather ad module's splash screen, an ad service that is not
 * rebuilt: the launcher-icon call the app makes exists and changes nothing.
 */
package com.weather;

import android.app.Activity;
import android.content.Context;

public class WeatherSplashActivity extends Activity {
    public static void initIcon(Context context) {
    }
}
