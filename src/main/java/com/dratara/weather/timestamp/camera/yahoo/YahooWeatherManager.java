package com.dratara.weather.timestamp.camera.yahoo;

import android.webkit.WebView;

import com.dratara.weather.timestamp.camera.activity.MainActivity;

// Keeps the WebView of the weather service; nothing in the app reads weather.
public class YahooWeatherManager {
    MainActivity activity;
    WebView webView;

    public void attachActivity(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Call attachActivity first, since the WebView is built on the attached activity.
     */
    public void initWebView() {
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
    }
}
