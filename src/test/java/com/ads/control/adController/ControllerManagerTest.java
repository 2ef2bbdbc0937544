/*
 * Exercises ControllerManager, a per-process singleton, against its bundled ad config and against
 * encrypted configs served by AdControlServerStandIn. setUp clears the singleton through
 * reflection, so each test's first manager() call builds a new instance. When no config is stored,
 * that start runs an update check on another thread. The thread reports only through log lines, so
 * the tests wait on them with awaitLog before reading scenes, platforms, rates, intervals and ads.
 * Stored preferences carry the last update time and the downloaded config from one start to the
 * next.
 */
package com.ads.control.adController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ads.control.adController.ControllerManager.ScenesId;
import com.ads.control.utils.LogUtil;
import com.ads.control.utils.SharedPreferencesUtil;

import host.AdControlServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ControllerManagerTest {
    /**
     * awaitLog matches with endsWith, so this prefix, double spaces included, must equal the tail
     * the start-up update logs before its result code.
     */
    private static final String INIT = "initController  checkUpdate ";
    /**
     * The same kind of tail, but for an update asked for through updateConfig; the two prefixes
     * keep a start-up result apart from a later one.
     */
    private static final String UPDATE = "updateConfig  checkUpdate ";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Null while nothing serves; with no server the update request fails with UPDATEFAILED, which
     * readsBundledConfig relies on.
     */
    private AdControlServerStandIn server;

    /** One scene with an ironsource ad; platforms and rates are JSON array items. */
    static String scene(String id, String platforms, String rates, int interval) {
        // The JSON uses single quotes, and intervals and rates are strings. Whatever platforms are
        // listed, the scene carries one ad of a fixed platform whose placement id is the scene id
        // plus -is, e.g. scene("LEVELGIFT", "'admob'", "'100'", 5) gives an ad LEVELGIFT-is.
        return "{'placement':{'placementId':'" + id + "','platforms':[" + platforms + "],'showPlatformRate':["
                + rates + "],'clickImgRegion':['0,0,9,9'],'showIntervalTime':'" + interval + "'},'ads':["
                + "{'adPlatform':'ironsource','adType':'full','adPlacementId':'" + id + "-is','imgUrl':'','downUrl':''}]}";
    }

    private void serve(String... scenes) throws Exception {
        // Stopping first keeps only one server up, so a second serve swaps the config that the
        // next update downloads.
        stopServer();
        server = AdControlServerStandIn.start(AdControlServerStandIn.encrypt("[" + String.join(",", scenes) + "]"));
    }

    private void stopServer() {
        // The null check lets tearDown run after tests that never served.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Waits for the manager's log line (the update runs on its own thread). */
    private static void awaitLog(String text) throws InterruptedException {
        // 200 tries of 50 ms give the background update about ten seconds to log.
        for (int i = 0; i < 200; i++) {
            // Lines logged earlier still count until ShadowLog.clear is called, which is why tests
            // clear before awaiting a result that was already logged once.
            if (ShadowLog.getLogsForTag("ControllerManager").stream().anyMatch(l -> l.msg.endsWith(text))) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no log: " + text);
    }

    private ControllerManager manager() {
        return ControllerManager.getInstance(context);
    }

    @Before
    public void setUp() throws Exception {
        Field instance = ControllerManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static field to null drops the singleton, so getInstance builds and
        // initialises a new one; a test calls setUp again mid-way to act as a new app start.
        instance.set(null, null);
        // Turns on the log output that awaitLog waits for.
        LogUtil.DEBUG = true;
    }

    @After
    public void tearDown() {
        stopServer();
    }

    @Test
    public void readsBundledConfig() throws Exception {
        ControllerManager m = manager();
        awaitLog(INIT + "updateFailed code : UPDATEFAILED"); // no server: the bundled config stays
        // Three scenes in bundled order, six distinct platform names of which only one can be
        // shown, plus per-scene platforms, rates, interval, click regions and ads.
        assertEquals(Arrays.asList(ScenesId.SPLASHFULL, ScenesId.BOTTOMBANNER, ScenesId.EXITHALF),
                m.getCanShowAdScenes());
        assertEquals(new HashSet<>(Arrays.asList("admob", "ironsource", "facebook", "self", "vungle", "applovin")),
                new HashSet<>(m.getAllPlatforms()));
        // The set compare alone would hide repeats; the size check shows that the list holds each
        // of the six names once.
        assertEquals(6, m.getAllPlatforms().size());
        assertEquals(Arrays.asList("ironsource"), m.getCanShowPlatforms());
        assertArrayEquals(new String[] {"admob", "ironsource"}, m.getAdPlatformsBySecensId("SPLASHFULL"));
        assertArrayEquals(new int[] {60, 40}, m.getShowPlatformRatesBySecensId("SPLASHFULL"));
        assertEquals(30, m.getShowIntervalTimeBySecensId("SPLASHFULL"));
        assertArrayEquals(new String[] {"0,0,160,50", "160,0,320,50"},
                m.getClickImgRegionBySecensId(ScenesId.BOTTOMBANNER.name()));
        assertEquals("banner-self", m.getAdBySecensIdAndAdPlatform("BOTTOMBANNER", "self").getAdPlacementId());
        assertEquals("exit-ironsource", m.getAdConfigBySecensId("EXITHALF").getAdList().get(0).getAdPlacementId());
        // A scene without an ad for the asked platform gives null.
        assertNull(m.getAdBySecensIdAndAdPlatform("BOTTOMBANNER", "admob"));
        // A scene id that is missing from the config gives null arrays.
        assertNull(m.getAdPlatformsBySecensId("LEVELGIFT"));
    }

    @Test
    public void firstRunUpdateStoresAndReplacesConfigWhichLaterStartsUse() throws Exception {
        // Two scenes: SPLASHFULL with rates 90 and 10 and interval 15, LEVELGIFT with one platform
        // and interval 5.
        serve(scene("SPLASHFULL", "'ironsource','applovin'", "'90','10'", 15), scene("LEVELGIFT", "'admob'", "'100'", 5));
        ControllerManager m = manager();
        awaitLog(INIT + "updateSuccess code : UPDATESUCCESS");
        // The downloaded config fully replaces the bundled one: only its two scenes remain, in
        // served order.
        assertEquals(Arrays.asList(ScenesId.SPLASHFULL, ScenesId.LEVELGIFT), m.getCanShowAdScenes());
        assertArrayEquals(new int[] {90, 10}, m.getShowPlatformRatesBySecensId("SPLASHFULL"));
        assertEquals(15, m.getShowIntervalTimeBySecensId("SPLASHFULL"));
        assertEquals("LEVELGIFT-is", m.getAdBySecensIdAndAdPlatform("LEVELGIFT", "ironsource").getAdPlacementId());
        // A success stores the time; a value within the last minute shows that it was written now.
        assertTrue(SharedPreferencesUtil.getLastUpdateTime(context) > System.currentTimeMillis() - 60000);

        // the next start reads the stored config and asks no server
        stopServer();
        // Resets the singleton but not the preferences, so the next manager reads the stored
        // config, and LEVELGIFT's interval 5 comes from there.
        setUp();
        ShadowLog.clear();
        m = manager();
        assertEquals(5, m.getShowIntervalTimeBySecensId("LEVELGIFT"));
        // With a stored config the new start starts no update, so after 300 ms no checkUpdate line
        // exists.
        Thread.sleep(300);
        assertTrue(ShadowLog.getLogsForTag("ControllerManager").stream().noneMatch(l -> l.msg.contains("checkUpdate")));
    }

    @Test
    public void secondUpdateWithinEightHoursIsRefused() throws Exception {
        serve(scene("SPLASHFULL", "'ironsource'", "'100'", 15));
        ControllerManager m = manager();
        awaitLog(INIT + "updateSuccess code : UPDATESUCCESS");
        // The new server would give interval 99, yet an update right after a success is refused
        // with DIFFTIMEERROR and 15 stays.
        serve(scene("SPLASHFULL", "'ironsource'", "'100'", 99));
        m.updateConfig();
        awaitLog(UPDATE + "updateFailed code : DIFFTIMEERROR");
        assertEquals(15, m.getShowIntervalTimeBySecensId("SPLASHFULL"));

        // seven hours later still refused, nine hours later allowed
        long hour = 3600 * 1000;
        // Writing an older stored time moves the clock for the manager: 7 hours back is still
        // refused, 9 hours back passes, so only the third updateConfig downloads the 99.
        SharedPreferencesUtil.putLastUpdateTime(context, System.currentTimeMillis() - 7 * hour);
        // Clearing is needed because the earlier DIFFTIMEERROR line would otherwise satisfy the
        // next awaitLog at once.
        ShadowLog.clear();
        m.updateConfig();
        awaitLog(UPDATE + "updateFailed code : DIFFTIMEERROR");
        SharedPreferencesUtil.putLastUpdateTime(context, System.currentTimeMillis() - 9 * hour);
        m.updateConfig();
        awaitLog(UPDATE + "updateSuccess code : UPDATESUCCESS");
        assertEquals(99, m.getShowIntervalTimeBySecensId("SPLASHFULL"));
    }

    @Test
    public void failedRequestReportsUpdateFailedAndCanBeRetried() throws Exception {
        ControllerManager m = manager();
        awaitLog(INIT + "updateFailed code : UPDATEFAILED");
        // A failed request writes neither the update time nor the config, so the time stays 0.
        assertEquals(0, SharedPreferencesUtil.getLastUpdateTime(context));
        assertNull(SharedPreferencesUtil.getCfg(context));

        serve(scene("HOMEGIFT", "'ironsource'", "'100'", 7));
        // With the time still 0 the retry is not refused, and it replaces the bundled scenes with
        // the single HOMEGIFT scene.
        m.updateConfig();
        awaitLog(UPDATE + "updateSuccess code : UPDATESUCCESS");
        assertEquals(Arrays.asList(ScenesId.HOMEGIFT), m.getCanShowAdScenes());
        assertEquals(7, m.getShowIntervalTimeBySecensId("HOMEGIFT"));
    }

    @Test
    public void setDebugSwitchesLogging() throws Exception {
        SharedPreferencesUtil.putLastUpdateTime(context, System.currentTimeMillis()); // refused at once
        ControllerManager m = manager();
        // Drops whatever the start logged, so the emptiness check sees only what follows
        // setDebug(false).
        ShadowLog.clear();
        m.setDebug(false);
        m.updateConfig();
        assertTrue(ShadowLog.getLogsForTag("ControllerManager").isEmpty());
        m.setDebug(true);
        m.updateConfig();
        awaitLog(UPDATE + "updateFailed code : DIFFTIMEERROR");
    }

    @Test
    public void nonNumericRateVoidsWholeConfig() throws Exception {
        // EXITHALF's second rate 'x' is not a number.
        serve(scene("SPLASHFULL", "'ironsource'", "'100'", 15), scene("EXITHALF", "'admob','ironsource'", "'50','x'", 9));
        ControllerManager m = manager();
        awaitLog(INIT + "updateSuccess code : UPDATESUCCESS");
        // One bad rate voids the whole config, the valid SPLASHFULL scene too, while the update
        // still logs success; every getter then gives an empty list, null or an interval of 0.
        assertTrue(m.getCanShowAdScenes().isEmpty());
        assertTrue(m.getAllPlatforms().isEmpty());
        assertTrue(m.getCanShowPlatforms().isEmpty());
        assertNull(m.getAdConfigBySecensId("SPLASHFULL"));
        assertNull(m.getShowPlatformRatesBySecensId("SPLASHFULL"));
        assertEquals(0, m.getShowIntervalTimeBySecensId("SPLASHFULL"));
        assertNull(m.getClickImgRegionBySecensId("SPLASHFULL"));
        assertNull(m.getAdBySecensIdAndAdPlatform("SPLASHFULL", "ironsource"));
    }

    @Test
    public void unknownPlatformNamesAreSkipped() throws Exception {
        // All five names, the mis-cased one too, land in getAllPlatforms, while
        // getCanShowPlatforms keeps only the exact lower-case name; EXITHALF repeats that name,
        // and the set compare hides the repeat.
        serve(scene("SPLASHFULL", "'IronSource','unity','ironsource','self','admob'", "'1','2','3','4','5'", 15),
                scene("EXITHALF", "'ironsource'", "'100'", 9));
        ControllerManager m = manager();
        awaitLog(INIT + "updateSuccess code : UPDATESUCCESS");
        assertEquals(new HashSet<>(Arrays.asList("IronSource", "unity", "ironsource", "self", "admob")),
                new HashSet<>(m.getAllPlatforms()));
        assertEquals(Arrays.asList("ironsource"), m.getCanShowPlatforms());
    }
}
