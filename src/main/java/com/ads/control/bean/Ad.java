package com.ads.control.bean;

/**
 * One ad of a scene: the platform that shows it and that platform's ad-unit id; a house ad
 * ("self") also has its image and the address a click opens.
 */
public class Ad {
    private final String adPlatform;
    private final String adType;
    private final String adPlacementId;
    private final String imgUrl;
    private final String downUrl;

    /**
     * Every field is stored as passed; ControllerParser calls equals on adPlatform, so it must not
     * be null.
     */
    public Ad(String adPlatform, String adType, String adPlacementId, String imgUrl, String downUrl) {
        this.adPlatform = adPlatform;
        this.adType = adType;
        this.adPlacementId = adPlacementId;
        this.imgUrl = imgUrl;
        this.downUrl = downUrl;
    }

    public String getAdPlatform() {
        return adPlatform;
    }

    public String getAdPlacementId() {
        return adPlacementId;
    }
}
