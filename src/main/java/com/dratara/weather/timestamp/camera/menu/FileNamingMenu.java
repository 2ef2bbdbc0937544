package com.dratara.weather.timestamp.camera.menu;

import com.dratara.weather.timestamp.camera.activity.MainActivity;

// Kept by the camera screen; file naming is edited on FileNamingActivity.
public class FileNamingMenu {

    /**
     * Nothing to keep: this menu holds no reference to the activity.
     */
    public void attachActivity(MainActivity activity) {
    }
}
