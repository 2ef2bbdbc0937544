package com.dratara.weather.timestamp.camera.activity;

import android.app.Activity;

// Drawing the signature stamp comes with the signature issue (it saves Preferences.SIGNATURE_FILE).
public class SignatureStampActivity extends Activity {
}
