package com.dratara.weather.timestamp.camera.activity;

import android.app.Activity;

// The "more apps" screen; its menu item is always hidden, so it shows nothing.
public class PromoteActivity extends Activity {
}
