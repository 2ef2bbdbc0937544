package com.ads.control.adController;

import com.ads.control.bean.Ad;
import com.ads.control.bean.AdConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Answers ControllerManager's questions from its config map (placementId to AdConfig). The map is
 * null when no config could be parsed; then there is nothing: empty lists, null, 0.
 */
public class ControllerParser {

    /** The scenes of ScenesId that the config holds, in ScenesId order. */
    public List<ControllerManager.ScenesId> getCanShowAdScenes(HashMap<String, AdConfig> map) {
        List<ControllerManager.ScenesId> scenes = new ArrayList<>();
        if (map != null) {
            // Walking ScenesId rather than the map gives the enum's order and drops placements
            // that no ScenesId names.
            for (ControllerManager.ScenesId id : ControllerManager.ScenesId.values()) {
                // Keys must equal the constant's name exactly, case included.
                if (map.containsKey(id.name())) {
                    scenes.add(id);
                }
            }
        }
        return scenes;
    }

    /** Every platform name of every scene, each once. */
    public List<String> getAllPlatforms(HashMap<String, AdConfig> map) {
        // The set drops repeated names and keeps first-seen order, but HashMap value order is not
        // fixed, so the list order can vary.
        LinkedHashSet<String> platforms = new LinkedHashSet<>();
        if (map != null) {
            for (AdConfig config : map.values()) {
                for (String platform : config.getScenes().getPlatforms()) {
                    platforms.add(platform);
                }
            }
        }
        return new ArrayList<>(platforms);
    }

    public AdConfig getAdConfigBySecensId(HashMap<String, AdConfig> map, String scenesId) {
        // scenesId must be the map key, a ScenesId name; an unknown id gives null like a null map.
        return map == null ? null : map.get(scenesId);
    }

    public String[] getAdPlatformsBySecensId(HashMap<String, AdConfig> map, String scenesId) {
        AdConfig config = getAdConfigBySecensId(map, scenesId);
        // This is the config's own array, not a copy; changing it changes the config.
        return config == null ? null : config.getScenes().getPlatforms();
    }

    /** The weights, index for index with the scene's platforms. */
    public int[] getShowPlatformRatesBySecensId(HashMap<String, AdConfig> map, String scenesId) {
        AdConfig config = getAdConfigBySecensId(map, scenesId);
        return config == null ? null : config.getScenes().getShowPlatformRate();
    }

    public int getShowIntervalTimeBySecensId(HashMap<String, AdConfig> map, String scenesId) {
        AdConfig config = getAdConfigBySecensId(map, scenesId);
        // 0 is returned for an unknown scene, so it cannot be told apart from a configured
        // interval of 0.
        return config == null ? 0 : config.getScenes().getShowIntervalTime();
    }

    public String[] getClickImgRegionBySecensId(HashMap<String, AdConfig> map, String scenesId) {
        AdConfig config = getAdConfigBySecensId(map, scenesId);
        return config == null ? null : config.getScenes().getClickImgRegion();
    }

    /** The scene's first ad of that platform. */
    public Ad getAdBySecensIdAndAdPlatform(HashMap<String, AdConfig> map, String scenesId, String adPlatform) {
        AdConfig config = getAdConfigBySecensId(map, scenesId);
        if (config != null) {
            // The first match in adList order wins; the comparison is exact and case-sensitive.
            for (Ad ad : config.getAdList()) {
                if (ad.getAdPlatform().equals(adPlatform)) {
                    return ad;
                }
            }
        }
        // Null when the scene is missing or has no ad of that platform.
        return null;
    }
}
