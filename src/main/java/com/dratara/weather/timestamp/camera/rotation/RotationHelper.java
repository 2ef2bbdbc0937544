package com.dratara.weather.timestamp.camera.rotation;

import com.dratara.weather.timestamp.camera.activity.MainActivity;

// Turns the on-screen controls to the device orientation (EXIF code 1/3/6/8); the turning comes
// with the rotation issue.
public class RotationHelper {
    MainActivity activity;

    public void attachActivity(MainActivity activity) {
        this.activity = activity;
    }

    public void rotatePreview(int orientation) {
    }

    public void rotateFrame(int orientation) {
    }

    public void rotateText(int orientation) {
    }

    public void rotateIcon(int orientation) {
    }

    public void rotateButtons(int orientation) {
    }
}
