package com.dratara.weather.timestamp.camera.common;

import com.dratara.weather.timestamp.camera.activity.MainActivity;

// The app's side of the banner ad service, which is not rebuilt: activity.adLayout stays empty.
public class AdLoader {
    MainActivity activity;

    public void attachActivity(MainActivity activity) {
        this.activity = activity;
    }
}
