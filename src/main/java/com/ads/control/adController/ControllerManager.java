/*
 * Loads the per-placement ad configuration into a map keyed by placement id, taken either from a
 * previously downloaded config held in shared preferences or from a bundled asset, each
 * DES-decrypted from Base64 and parsed from JSON into AdConfig objects. A process-wide singleton
 * owns that map. A single-thread executor requests a fresh config over HTTP at most once per eight
 * hours and, on success, rereads the stored config into the map. The public getters hand the
 * current map to ControllerParser for lookups. getCanShowPlatforms further narrows the configured
 * platform names to those whose SDK class is present at runtime.
 */
package com.ads.control.adController;

import android.content.Context;

import com.ads.control.bean.Ad;
import com.ads.control.bean.AdConfig;
import com.ads.control.bean.Scenes;
import com.ads.control.net.HttpRequest;
import com.ads.control.net.Param;
import com.ads.control.utils.AdControllerUtil;
import com.ads.control.utils.DES;
import com.ads.control.utils.LogUtil;
import com.ads.control.utils.SharedPreferencesUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ControllerManager {

    private final String TAG = ControllerManager.class.getSimpleName();

    /**
     * 3600 * 8 * 1000 = 28,800,000 ms, which is eight hours; diffTime compares the time since the
     * last successful update against it.
     */
    private final long SPACE_TIME = 3600 * 8 * 1000;

    /**
     * These fully qualified class names are probed with AdControllerUtil.checkContainClass in
     * getCanShowPlatforms to tell whether each platform's SDK is bundled in the app.
     */
    private final String ADMOB_CLASS_NAME = "com.google.android.gms.ads.InterstitialAd";
    private final String FACEBOOK_CLASS_NAME = "com.facebook.ads.InterstitialAd";
    private final String VUNGLE_CLASS_NAME = "com.vungle.publisher.VunglePub";
    private final String IRONSOURCE_CLASS_NAME = "com.ironsource.mediationsdk.IronSource";
    private final String APPLOVINSDK_CLASS_NAME = "com.applovin.sdk.AppLovinSdk";
    private Context mContext;

    // 场景的Enum
    public enum ScenesId {
        OUTSIDEFULL,
        SPLASHFULL,
        LOCKESCREEN,
        BOTTOMBANNER,
        LEVELGIFT,
        HOMEGIFT,
        LEVELFULL,
        LEVELHALF,
        EXITHALF,
    }

    /**
     * 广告平台名字的Enum
     */
    public enum AdPlatform {
        /**
         * Constant names must match the config's platform strings exactly, because
         * getCanShowPlatforms resolves them with valueOf; self has no case there, so it is never
         * reported as showable.
         */
        facebook, admob, applovin, ironsource, vungle, self
    }

    /**
     * volatile lets callers on other threads see a map replaced by the update thread; it is null
     * when every load or parse attempt failed.
     */
    private volatile HashMap<String, AdConfig> mAdConfigMap;

    private ExecutorService mSingleThreadExecutor;

    private ControllerParser mControllerParser;

    private static ControllerManager instance;

    private ControllerManager(Context context) {
        this.mContext = context;
        initController();
    }

    /**
     * Only the first call creates the instance, storing the application context so no Activity is
     * retained; the context passed on later calls is ignored.
     */
    public static ControllerManager getInstance(Context context) {
        if (null == instance) {
            instance = new ControllerManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 初始化控制器
     */
    private void initController() {
        // 初始化自用的Controller更新线程
        mSingleThreadExecutor = Executors.newSingleThreadExecutor();
        // When a downloaded config exists it is used as is and no update is requested here;
        // otherwise the asset config is loaded first so the getters have data while the download
        // runs.
        if (hasUpdateNetCfg()) {
            mAdConfigMap = loadNetCfg();
        } else {
            mAdConfigMap = loadAssetsCfg();
            checkUpdate(new UpdateListener() {
                @Override
                public void updateSuccess(ControllerCodes code) {
                    // Runs on the executor thread and swaps the whole map in one assignment, so
                    // readers see either the old map or the new one.
                    mAdConfigMap = loadNetCfg();
                    LogUtil.d(TAG, "initController  checkUpdate updateSuccess code : " + code.name());
                }

                @Override
                public void updateFailed(ControllerCodes code) {
                    LogUtil.d(TAG, "initController  checkUpdate updateFailed code : " + code.name());
                }
            });
        }

        mControllerParser = new ControllerParser();
    }

    private boolean hasUpdateNetCfg() {
        return SharedPreferencesUtil.getCfg(mContext) != null;
    }

    /**
     * 解析广告配置
     */
    private HashMap<String, AdConfig> loadCfg(String cfg) {
        // Returns null for missing input, which leaves mAdConfigMap null when it is assigned from
        // here.
        if (cfg == null || cfg.isEmpty()) {
            return null;
        }

        HashMap<String, AdConfig> adConfigListMap = new HashMap<>();
        Scenes scenes = null;
        List<Ad> adList = null;
        Ad ad = null;
        try {
            // The input must be a Base64 DES-encrypted JSON array; each element holds a placement
            // object and an ads array.
            String decryptBase64 = DES.decryptBase64(cfg);
            JSONArray adsConfigArrays = new JSONArray(decryptBase64);
            LogUtil.w(TAG, "loadCfg decryptBase64 : " + adsConfigArrays.toString());
            for (int i = 0; i < adsConfigArrays.length(); i++) {
                JSONObject adsConfigObject = adsConfigArrays.getJSONObject(i);
                JSONObject scenesObject = adsConfigObject.getJSONObject("placement");
                JSONArray platformsJSONArray = scenesObject.getJSONArray("platforms");
                String[] platforms = new String[platformsJSONArray.length()];
                for (int j = 0; j < platformsJSONArray.length(); j++) {
                    platforms[j] = platformsJSONArray.getString(j);
                }

                JSONArray showPlatformRates = scenesObject.getJSONArray("showPlatformRate");
                int[] showPlatformRates2int = new int[showPlatformRates.length()];
                for (int j = 0; j < showPlatformRates.length(); j++) {
                    LogUtil.w(TAG, "showPlatformRate : " + showPlatformRates.getString(j) + ", n :" + j);
                    // Weights may be JSON strings or numbers, since getString converts numbers;
                    // for example ["60","40"] becomes {60, 40}, and a non-numeric entry throws.
                    showPlatformRates2int[j] = Integer.parseInt(showPlatformRates.getString(j));
                }

                JSONArray clickImgRegionJSONArray = scenesObject.getJSONArray("clickImgRegion");
                String[] clickImgRegion = new String[clickImgRegionJSONArray.length()];
                for (int j = 0; j < clickImgRegionJSONArray.length(); j++) {
                    clickImgRegion[j] = clickImgRegionJSONArray.getString(j);
                }

                // showIntervalTime is read as a string and parsed, so a value such as "30" becomes
                // 30.
                int showIntervalTime = Integer.parseInt(scenesObject.getString("showIntervalTime"));
                scenes = new Scenes(scenesObject.getString("placementId"), platforms, showPlatformRates2int, showIntervalTime, clickImgRegion);

                JSONArray adsArray = adsConfigObject.getJSONArray("ads");
                adList = new ArrayList<>();
                if (adsArray != null) {
                    for (int k = 0; k < adsArray.length(); k++) {
                        JSONObject adObject = adsArray.getJSONObject(k);
                        ad = new Ad(adObject.getString("adPlatform"), adObject.getString("adType"),
                                adObject.getString("adPlacementId"), adObject.getString("imgUrl"), adObject.getString("downUrl"));
                        adList.add(ad);
                    }
                }

                AdConfig adConfig = new AdConfig(scenes, adList);
                // A repeated placementId replaces the earlier entry, so the last one in the array
                // wins.
                adConfigListMap.put(scenesObject.getString("placementId"), adConfig);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a single malformed placement, discards the whole map instead
            // of returning the placements parsed so far.
            adConfigListMap = null;
        }

        return adConfigListMap;
    }

    /**
     * 读取网络下载下来的配置
     */
    private HashMap<String, AdConfig> loadNetCfg() {
        return loadCfg(SharedPreferencesUtil.getCfg(mContext));
    }

    /**
     * 读取内置在assets里的配置
     */
    private HashMap<String, AdConfig> loadAssetsCfg() {
        InputStream is = null;
        try {
            is = mContext.getAssets().open("gwc");
            // Lines are appended without separators, so line breaks in the asset are dropped
            // before decryption.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer result = new StringBuffer();

            String inputLine;
            while ((inputLine = reader.readLine()) != null) {
                result.append(inputLine);
            }

            is.close();
            reader.close();

            return loadCfg(result.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only after an IOException while reading the asset.
        return null;
    }

    /**
     * 网络请求访问控制接口
     */
    private void checkUpdate(final UpdateListener listener) {
        // Without a listener no request is made, because its result could not be reported.
        if (listener == null) {
            return;
        }

        // This check runs on the caller's thread. For example, a success three hours ago gives
        // 10,800,000 ms, which is below 28,800,000, so the request is refused with DIFFTIMEERROR.
        if (diffTime()) {
            listener.updateFailed(ControllerCodes.DIFFTIMEERROR);
            return;
        }

        if (mSingleThreadExecutor == null) {
            listener.updateFailed(ControllerCodes.INITFAILED);
            return;
        }

        // The single-thread executor runs requests one at a time in submission order, and both
        // callbacks are invoked on that worker thread.
        mSingleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final ControllerCodes resultCodes = HttpRequest.requestUpdate(mContext, new Param(mContext));
                // Result codes other than these two invoke neither callback.
                switch (resultCodes) {
                    case UPDATEFAILED:
                        listener.updateFailed(ControllerCodes.UPDATEFAILED);
                        break;
                    case UPDATESUCCESS:
                        // The timestamp is written only on success, so a failed request does not
                        // start the eight-hour wait.
                        SharedPreferencesUtil.putLastUpdateTime(mContext, System.currentTimeMillis());
                        listener.updateSuccess(ControllerCodes.UPDATESUCCESS);
                        break;
                }
            }
        });
    }

    /**
     * 判断请求是否少于8小时
     */
    private boolean diffTime() {
        long lastUpdateTime = SharedPreferencesUtil.getLastUpdateTime(mContext);
        return System.currentTimeMillis() - lastUpdateTime < SPACE_TIME ? true : false;
    }

    /**
     * Debug 模式
     */
    public void setDebug(boolean param) {
        // LogUtil.DEBUG is static, so this switches logging for every user of LogUtil.
        LogUtil.DEBUG = param;
    }

    /**
     * 手动更新平台配置
     */
    public void updateConfig() {
        // A manual update still goes through the eight-hour check in checkUpdate and is refused
        // within that window.
        checkUpdate(new UpdateListener() {
            @Override
            public void updateSuccess(ControllerCodes code) {
                mAdConfigMap = loadNetCfg();
                LogUtil.d(TAG, "updateConfig  checkUpdate updateSuccess code : " + code.name());
            }

            @Override
            public void updateFailed(ControllerCodes code) {
                LogUtil.d(TAG, "updateConfig  checkUpdate updateFailed code : " + code.name());
            }
        });
    }

    /**
     * 获取当前可用的场景ID
     */
    public List<ScenesId> getCanShowAdScenes() {
        // The getters pass whichever map is current at call time, which can change between two
        // calls while an update completes.
        return mControllerParser.getCanShowAdScenes(mAdConfigMap);
    }

    /**
     * 获取所有平台名字
     */
    public List<String> getAllPlatforms() {
        return mControllerParser.getAllPlatforms(mAdConfigMap);
    }

    /**
     * 获取当前可用的平台名字
     */
    public List<String> getCanShowPlatforms() {
        List<String> allPlatfoms = getAllPlatforms();
        List<String> canShowPlatforms = new ArrayList<>();
        for (String platformsName : allPlatfoms) {
            try {
                // valueOf throws IllegalArgumentException for a name that matches no constant; the
                // catch below skips that name and keeps scanning.
                switch (AdPlatform.valueOf(platformsName)) {
                    case admob:
                        // Each platform is kept only when its marker class can be found at
                        // runtime.
                        if (AdControllerUtil.checkContainClass(ADMOB_CLASS_NAME)) {
                            canShowPlatforms.add(platformsName);
                        }
                        break;
                    case facebook:
                        if (AdControllerUtil.checkContainClass(FACEBOOK_CLASS_NAME)) {
                            canShowPlatforms.add(platformsName);
                        }
                        break;
                    case vungle:
                        if (AdControllerUtil.checkContainClass(VUNGLE_CLASS_NAME)) {
                            canShowPlatforms.add(platformsName);
                        }
                        break;
                    case ironsource:
                        if (AdControllerUtil.checkContainClass(IRONSOURCE_CLASS_NAME)) {
                            canShowPlatforms.add(platformsName);
                        }
                        break;
                    case applovin:
                        if (AdControllerUtil.checkContainClass(APPLOVINSDK_CLASS_NAME)) {
                            canShowPlatforms.add(platformsName);
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return canShowPlatforms;
    }

    /**
     * 根据场景ID获取场景所有配置
     */
    public AdConfig getAdConfigBySecensId(String scenesId) {
        // scenesId is matched against the placementId keys that loadCfg used to build the map.
        return mControllerParser.getAdConfigBySecensId(mAdConfigMap, scenesId);
    }

    /**
     * 根据场景ID获取平台ID
     */
    public String[] getAdPlatformsBySecensId(String scenesId) {
        return mControllerParser.getAdPlatformsBySecensId(mAdConfigMap, scenesId);
    }

    /**
     * 根据场景ID获取平台权重
     */
    public int[] getShowPlatformRatesBySecensId(String scenesId) {
        return mControllerParser.getShowPlatformRatesBySecensId(mAdConfigMap, scenesId);
    }

    /**
     * 根据场景ID获取广告间隔时间
     */
    public int getShowIntervalTimeBySecensId(String scenesId) {
        return mControllerParser.getShowIntervalTimeBySecensId(mAdConfigMap, scenesId);
    }

    /**
     * 根据场景ID获取自有广告可点击的图区域
     */
    public String[] getClickImgRegionBySecensId(String scenesId) {
        return mControllerParser.getClickImgRegionBySecensId(mAdConfigMap, scenesId);
    }

    /**
     * 根据场景ID和广告平台ID获取广告
     */
    public Ad getAdBySecensIdAndAdPlatform(String scenesId, String adPlatform) {
        return mControllerParser.getAdBySecensIdAndAdPlatform(mAdConfigMap, scenesId, adPlatform);
    }


}
