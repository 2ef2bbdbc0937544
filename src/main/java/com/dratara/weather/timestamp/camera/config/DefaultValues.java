package com.dratara.weather.timestamp.camera.config;

// Store / ad-network flavours a build can be made for.
public class DefaultValues {
    /**
     * AppConstants.defaultTextColor holds one of these.
     */
    public static final int GOOGLE_ADMOB = 1;
    public static final int GOOGLE_ADMOB_ALT = 2;
    public static final int SAMSUNG = 3;
    public static final int AMAZON = 4;
}
