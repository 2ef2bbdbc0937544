package com.dratara.weather.timestamp.camera.rotation;

import android.view.View;
import android.view.ViewGroup;

import com.dratara.weather.timestamp.camera.activity.MainActivity;

// Turns the on-screen controls so they read upright for the device orientation (EXIF code
// 1/3/6/8; the screen itself stays portrait, which is 6).
public class RotationHelper {
    MainActivity activity;

    public void attachActivity(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Rotation against the portrait screen. 1 gives 90, 3 gives -90 and 8 gives 180. Code 6
     * (upright) and any other value give 0.
     */
    static float degrees(int orientation) {
        switch (orientation) {
            case 1: return 90;
            case 3: return -90;
            case 8: return 180;
            default: return 0;
        }
    }

    // the focus marker and the zoom indicator
    public void rotatePreview(int orientation) {
        activity.focusView.focusImage.setRotation(degrees(orientation));
        activity.focusView.zoomIndicator.setRotation(degrees(orientation));
    }

    // the newest photo's thumbnail
    public void rotateFrame(int orientation) {
        activity.cameraPhotoImage.setRotation(degrees(orientation));
    }

    // the word buttons of the bottom bars
    public void rotateText(int orientation) {
        rotateChildren(activity.botBarLayout, orientation);
        rotateChildren(activity.botBar2Layout, orientation);
    }

    // the shutter and settings icons
    public void rotateIcon(int orientation) {
        activity.cameraCaptureImage.setRotation(degrees(orientation));
        activity.cameraSettingsImage.setRotation(degrees(orientation));
    }

    // the buttons of the top bar
    public void rotateButtons(int orientation) {
        rotateChildren(activity.topBarLayout, orientation);
    }

    private static void rotateChildren(ViewGroup bar, int orientation) {
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            // Nested groups are not turned. Only the bar's direct non-group children rotate.
            if (!(child instanceof ViewGroup)) {
                child.setRotation(degrees(orientation));
            }
        }
    }
}
