/*
 * Stand-in for the IronSource mediation ad SDK, an ad service that is not rebuilt: the calls
 * the app makes exist and do nothing, so no ad is ever shown.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {
    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
