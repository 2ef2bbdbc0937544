package com.ads.control.bean;

/**
 * One scene (ad placement) of the config: its platforms with their weights, the time between two
 * ads and the clickable regions of the house ad's image.
 */
public class Scenes {
    private final String placementId;
    private final String[] platforms;
    /**
     * Index i is the weight of platforms[i], so both arrays need the same length.
     */
    private final int[] showPlatformRate;
    private final int showIntervalTime;
    private final String[] clickImgRegion;

    /**
     * The arrays are kept, not copied, so the getters hand out these same arrays.
     */
    public Scenes(String placementId, String[] platforms, int[] showPlatformRate, int showIntervalTime,
            String[] clickImgRegion) {
        this.placementId = placementId;
        this.platforms = platforms;
        this.showPlatformRate = showPlatformRate;
        this.showIntervalTime = showIntervalTime;
        this.clickImgRegion = clickImgRegion;
    }

    public String[] getPlatforms() {
        return platforms;
    }

    public int[] getShowPlatformRate() {
        return showPlatformRate;
    }

    public int getShowIntervalTime() {
        return showIntervalTime;
    }

    public String[] getClickImgRegion() {
        return clickImgRegion;
    }
}
