package com.dratara.weather.timestamp.camera.analytics;

import android.os.SystemClock;

import com.dratara.weather.timestamp.camera.activity.MainActivity;

// The app's side of the analytics service, which is not rebuilt: it keeps plain counts and the
// session time, and sends nothing.
public class Analytics {
    // guards locationHolder.fetchAttempts
    public final Object syncLock = new Object();
    MainActivity activity;
    long sessionStart;
    long sessionTime;
    int touches;
    int screenViews;
    int[] events = new int[8];

    public void attachActivity(MainActivity activity) {
        this.activity = activity;
    }

    public void initAnalytics() {
        sessionTime = 0;
    }

    public void startSession() {
        sessionStart = SystemClock.elapsedRealtime();
    }

    public void resumeSession() {
        sessionStart = SystemClock.elapsedRealtime();
    }

    public void trackScreen() {
        screenViews++;
    }

    public void pauseTracking() {
        sessionTime += SystemClock.elapsedRealtime() - sessionStart;
        sessionStart = SystemClock.elapsedRealtime();
    }

    public void stopSession() {
        sessionStart = 0;
    }

    public void recordTouch() {
        touches++;
    }

    // 1: a photo could not be saved because storage is missing
    public void trackEvent(int event) {
        events[event]++;
    }
}
