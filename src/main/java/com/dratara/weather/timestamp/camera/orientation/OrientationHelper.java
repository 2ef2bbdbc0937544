package com.dratara.weather.timestamp.camera.orientation;

import com.dratara.weather.timestamp.camera.activity.MainActivity;

// Reports the device orientation to activity.animateOrientation; the sensor comes with the
// rotation issue.
public class OrientationHelper {
    MainActivity activity;

    public void attachActivity(MainActivity activity) {
        this.activity = activity;
    }

    public void startOrientation() {
    }

    public void startSensor() {
    }

    public void stopSensor() {
    }
}
