package com.dratara.weather.timestamp.camera.analytics;

import com.dratara.weather.timestamp.camera.activity.MainActivity;

// The app's side of the analytics service, a stand-in as no analytics service is included:
// nothing is counted or sent.
public class Analytics {
    // guards locationHolder.fetchAttempts
    public final Object syncLock = new Object();

    /**
     * The activity is not kept.
     */
    public void attachActivity(MainActivity activity) {
    }

    /**
     * Every method here returns at once and changes nothing, so the order of calls does not
     * matter.
     */
    public void initAnalytics() {
    }

    public void startSession() {
    }

    public void resumeSession() {
    }

    public void trackScreen() {
    }

    public void pauseTracking() {
    }

    public void stopSession() {
    }

    public void recordTouch() {
    }

    // 1: a photo could not be saved because storage is missing
    public void trackEvent(int event) {
    }
}
