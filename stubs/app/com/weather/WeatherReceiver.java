/*
 * Stand-in for the bundled com.weather ad module (ad SDK start-up and launch records), an ad
 * service that is not rebuilt: the calls the app makes exist and do nothing.
 */
package com.weather;

import android.content.Context;

public class WeatherReceiver {
    public static void initIron(Context context) {
    }

    public static void setFirstLaunch(Context context) {
    }
}
