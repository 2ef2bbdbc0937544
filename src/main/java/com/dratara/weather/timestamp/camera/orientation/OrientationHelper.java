package com.dratara.weather.timestamp.camera.orientation;

import android.view.OrientationEventListener;

import com.dratara.weather.timestamp.camera.activity.MainActivity;

// Follows the orientation sensor and reports each new device orientation to
// activity.animateOrientation as the EXIF code a back camera's photo then has (held upright 6,
// turned right 3, upside down 8, turned left 1), for the natural display rotation.
public class OrientationHelper {
    // by the device's turn, 0, 90, 180 and 270 degrees clockwise
    static final int[] CODES = {6, 3, 8, 1};
    MainActivity activity;
    OrientationEventListener listener;
    /**
     * The last code sent. 0 matches no code, so the next reading is always reported.
     */
    int reported;

    public void attachActivity(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Must run before startSensor, which enables this listener.
     */
    public void startOrientation() {
        listener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int degrees) {
                // Reported while the device lies about flat. The last code stays in effect.
                if (degrees == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Rounds to the nearest quarter turn and wraps 360 to 0. For example, 44 gives
                // index 0, 46 gives 1, and 330 gives (375 / 90) % 4 = 0, which is code 6.
                int code = CODES[((degrees + 45) / 90) % 4];
                if (code != reported) {
                    reported = code;
                    activity.animateOrientation(code);
                }
            }
        };
    }

    // The first reading after a resume is always reported.
    public void startSensor() {
        reported = 0;
        listener.enable();
    }

    public void stopSensor() {
        listener.disable();
    }
}
