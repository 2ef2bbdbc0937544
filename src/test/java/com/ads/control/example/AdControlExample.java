package com.ads.control.example;

import com.ads.control.adController.ControllerManager;

import host.AdControlServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * Ad-control example: reads a scene from the bundled config, then updates from the ad-control
 * server stand-in and reads it again. Run it with
 * mvn -q test -Dtest=AdControlExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AdControlExample {
    /**
     * The one scene both prints read.
     */
    private static final String SCENE = ControllerManager.ScenesId.SPLASHFULL.name();

    private static void print(String when, ControllerManager m) {
        System.out.println(when + ": " + SCENE + " platforms " + Arrays.toString(m.getAdPlatformsBySecensId(SCENE))
                + ", rates " + Arrays.toString(m.getShowPlatformRatesBySecensId(SCENE))
                + ", interval " + m.getShowIntervalTimeBySecensId(SCENE)
                + ", platforms with an SDK " + m.getCanShowPlatforms());
    }


    @Test
    public void run() throws Exception {
        // getInstance also starts the init update, which fails here because no server is running
        // yet.
        ControllerManager m = ControllerManager.getInstance(RuntimeEnvironment.getApplication());
        m.setDebug(true);
        // No config was downloaded yet: the bundled one is read (and an update is tried at once).
        print("bundled", m);

        // The JSON uses double quotes. The scene has three platforms with rates 50/30/20, no click
        // regions and a 45 s interval.
        AdControlServerStandIn server = AdControlServerStandIn.start(AdControlServerStandIn.encrypt(
                "[{\"placement\":{\"placementId\":\"SPLASHFULL\",\"platforms\":[\"ironsource\",\"applovin\",\"admob\"],"
                + "\"showPlatformRate\":[\"50\",\"30\",\"20\"],\"clickImgRegion\":[],\"showIntervalTime\":\"45\"},"
                + "\"ads\":[{\"adPlatform\":\"ironsource\",\"adType\":\"interstitial\",\"adPlacementId\":\"splash-is\","
                + "\"imgUrl\":\"\",\"downUrl\":\"\"}]}]"));
        try {
            // The start-up update failed and stored no time, so this update is not refused as too
            // soon.
            m.updateConfig();
            // The manager logs each update's result (debug is on); wait for the success.
            for (int i = 0; i < 200 && ShadowLog.getLogsForTag("ControllerManager").stream()
                    .noneMatch(l -> l.msg.endsWith("UPDATESUCCESS")); i++) {
                Thread.sleep(50);
            }
            print("updated", m);
        } finally {
            // The server is stopped even when the update or print throws.
            server.stop();
        }
    }
}
