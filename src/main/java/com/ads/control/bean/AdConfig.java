/*
 * Pairs one scene's settings with its list of ads; ControllerParser reads both and picks the first
 * ad whose platform matches.
 */
package com.ads.control.bean;

import java.util.List;

/**
 * A scene and its ads.
 */
public class AdConfig {
    private final Scenes scenes;
    private final List<Ad> adList;

    public AdConfig(Scenes scenes, List<Ad> adList) {
        this.scenes = scenes;
        this.adList = adList;
    }

    public Scenes getScenes() {
        return scenes;
    }

    public List<Ad> getAdList() {
        return adList;
    }
}
