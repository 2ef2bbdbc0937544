package com.dratara.weather.timestamp.camera.preview;

import android.view.View;

import com.dratara.weather.timestamp.camera.activity.MainActivity;

// The camera settings panel (left). Only what the camera screen calls exists yet: the panel
// itself comes with the settings-panel issue.
public class LeftPanelToggle {
    MainActivity activity;
    // non-null while the panel is open
    public View panelView;

    public void attachActivity(MainActivity activity) {
        this.activity = activity;
    }

    public void openPanel() {
    }

    public void closePanel() {
        panelView = null;
    }
}
