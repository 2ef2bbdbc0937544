package com.dratara.weather.timestamp.camera.menu;

import com.dratara.weather.timestamp.camera.activity.MainActivity;

// Kept by the camera screen; the signature is edited on SignatureStampActivity.
public class SignatureMenu {

    public void attachActivity(MainActivity activity) {
    }
}
