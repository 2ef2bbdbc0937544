package com.dratara.weather.timestamp.camera.common;

import com.dratara.weather.timestamp.camera.activity.MainActivity;

// The app's side of the banner ad service, a stand-in as no ad service is included:
// activity.adLayout stays empty.
public class AdLoader {
    MainActivity activity;

    public void attachActivity(MainActivity activity) {
        // Stored only; nothing in this class reads it.
        this.activity = activity;
    }
}
