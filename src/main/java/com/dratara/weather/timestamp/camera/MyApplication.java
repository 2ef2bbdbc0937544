package com.dratara.weather.timestamp.camera;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

public class MyApplication extends Application {
    // MainActivity saves, mutes and restores the system stream volume through this manager.
    public AudioManager audioManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, which runs before any activity is created, so activities see it set.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }
}
