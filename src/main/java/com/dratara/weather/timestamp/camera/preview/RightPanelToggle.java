package com.dratara.weather.timestamp.camera.preview;

import android.view.View;
import android.view.ViewGroup;

import com.dratara.weather.timestamp.camera.activity.MainActivity;

// The values panel (right) of one settings category. Its callers use openPanel() to close it:
// the panel is removed and panelView is left null.
public class RightPanelToggle {
    MainActivity activity;
    // non-null while the panel is open
    public View panelView;

    public void attachActivity(MainActivity activity) {
        this.activity = activity;
    }

    public void openPanel() {
        if (panelView != null && panelView.getParent() != null) {
            ((ViewGroup) panelView.getParent()).removeView(panelView);
        }
        panelView = null;
    }
}
