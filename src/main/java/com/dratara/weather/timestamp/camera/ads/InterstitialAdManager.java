package com.dratara.weather.timestamp.camera.ads;

import com.dratara.weather.timestamp.camera.activity.MainActivity;

// The app's side of the interstitial ad service, a stand-in as no ad service is included: it
// keeps the state the camera screen reads, and no ad is ever loaded or shown (adLoadState never
// reaches 4, purchased).
public class InterstitialAdManager {
    // An ad the service handed over; it is released when the screen closes.
    public static class Ad {
        public void release() {
        }
    }

    public Ad currentAd;
    // 0 none, 1 requested
    public int adLoadState = 0;
    /**
     * Cleared by handleAdResult; nothing in this class sets it true.
     */
    public boolean isAdPending = false;
    /**
     * Nothing in this class sets it true.
     */
    public boolean isAdReady = false;

    public void attachActivity(MainActivity activity) {
    }

    public void loadAd() {
        // The only state change here, and it never goes past 1.
        adLoadState = 1;
    }

    // The ad screen (request 103) was closed.
    public void handleAdResult() {
        isAdPending = false;
    }
}
