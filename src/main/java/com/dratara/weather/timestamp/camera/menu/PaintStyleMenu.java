package com.dratara.weather.timestamp.camera.menu;

import com.dratara.weather.timestamp.camera.activity.MainActivity;

// The stamp paint-style dialog; it comes with the paint-style issue.
public class PaintStyleMenu {
    MainActivity activity;

    public void attachActivity(MainActivity activity) {
        this.activity = activity;
    }

    public void showMenu() {
    }
}
