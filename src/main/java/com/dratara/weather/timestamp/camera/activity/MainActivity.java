/*
 * Runs the camera screen: it shows the preview, captures on a button tap, the camera key or a
 * volume key, and writes each shot as a JPEG into the chosen save folder. After the raw bytes are
 * written, an AsyncTask adds EXIF orientation and GPS tags. In split mode it also draws a stamp on
 * a decoded copy and saves that copy as a second '[map]' file, while a spinner turns until a
 * delayed handler message hides it. Lifecycle callbacks attach the helper objects, start and stop
 * the camera, sensors, location and folder watching, and route results from other screens through
 * onActivityResult. A launch with the image-capture action hands the saved photo back to its
 * caller.
 */
package com.dratara.weather.timestamp.camera.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dratara.weather.timestamp.camera.AppConstants;
import com.dratara.weather.timestamp.camera.MyApplication;
import com.dratara.weather.timestamp.camera.R;
import com.dratara.weather.timestamp.camera.model.CameraItem;
import com.dratara.weather.timestamp.camera.ads.AdSlot;
import com.dratara.weather.timestamp.camera.ads.InterstitialAdManager;
import com.dratara.weather.timestamp.camera.customcontrol.FocusView;
import com.dratara.weather.timestamp.camera.preview.CameraPreview;
import com.dratara.weather.timestamp.camera.preview.LeftPanelToggle;
import com.dratara.weather.timestamp.camera.preview.RightPanelToggle;
import com.dratara.weather.timestamp.camera.menu.FileNamingMenu;
import com.dratara.weather.timestamp.camera.menu.PaintStyleMenu;
import com.dratara.weather.timestamp.camera.menu.SignatureMenu;
import com.dratara.weather.timestamp.camera.util.AddressUtils;
import com.dratara.weather.timestamp.camera.util.CoordinateFormatter;
import com.dratara.weather.timestamp.camera.util.DensityUtils;
import com.dratara.weather.timestamp.camera.util.ExifData;
import com.dratara.weather.timestamp.camera.util.FileUtils;
import com.dratara.weather.timestamp.camera.util.MediaUtils;
import com.dratara.weather.timestamp.camera.util.NetworkUtils;
import com.dratara.weather.timestamp.camera.util.OverlayRenderer;
import com.dratara.weather.timestamp.camera.util.OverlayStyle;
import com.dratara.weather.timestamp.camera.util.StampRenderer;
import com.dratara.weather.timestamp.camera.util.StoreUtils;
import com.dratara.weather.timestamp.camera.util.ToastUtils;
import com.dratara.weather.timestamp.camera.util.ViewerUtils;
import com.dratara.weather.timestamp.camera.analytics.Analytics;
import com.dratara.weather.timestamp.camera.common.AdLoader;
import com.dratara.weather.timestamp.camera.common.ResourceConstants;
import com.dratara.weather.timestamp.camera.common.StampSettings;
import com.dratara.weather.timestamp.camera.config.DefaultValues;
import com.dratara.weather.timestamp.camera.rotation.RotationHelper;
import com.dratara.weather.timestamp.camera.orientation.OrientationHelper;
import com.dratara.weather.timestamp.camera.settings.FolderManager;
import com.dratara.weather.timestamp.camera.settings.Preferences;
import com.dratara.weather.timestamp.camera.location.LocationHolder;
import com.dratara.weather.timestamp.camera.yahoo.YahooWeatherManager;
import com.ironsource.mediationsdk.IronSource;
import com.umeng.analytics.MobclickAgent;
import com.weather.WeatherEnterAdUtil;
import com.weather.WeatherReceiver;
import com.weather.WeatherSplashActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;

/**
 * Listeners and lifecycle callbacks run on the UI thread. savePhoto runs on an AsyncTask thread
 * and holds the lock on locationHolder.locationData for its whole run. saveLocationInfo,
 * getFileNamePart, startImageSaveActivity, scanSavedPhotos, deleteSavedFiles and the request-101
 * branch of onActivityResult take the same lock, so they wait while a save is in progress.
 */
public class MainActivity extends Activity {

    /**
     * View references are filled by bindViews after setContentView. When onCreate stops early
     * because external storage is not mounted, bindViews never runs and these stay null.
     */
    public FrameLayout layoutMain;
    public LinearLayout adLayout;

    public LinearLayout topBarLayout;
    Button pinPoiOrCrossButton;
    Button paintStyleButton;
    Button signatureStampButton;
    Button fileNamingButton;
    Button folderSelectButton;

    public LinearLayout botBarLayout;
    FrameLayout cameraPhotoFrame;
    LinearLayout cameraCaptureLayout;
    public LinearLayout cameraSettingsLayout;
    public ImageView cameraPhotoImage;
    public ImageView cameraCaptureImage;
    public ImageView cameraSettingsImage;
    public LinearLayout botBar2Layout;
    Button optionMenuButton;
    Button showHideButton;
    Button showHide2Button;
    public FrameLayout progressCircleLayout;
    ImageView progressImage;

    LinearLayout debugLayout;
    public TextView debugText;
    public DisplayMetrics displayMetrics;

    /**
     * Twelve preloaded rotation animations, one for each ordered pair of the orientation codes 1,
     * 3, 6 and 8. The two digits in a name are the from and to codes, so rotate16Animation covers
     * a change from 1 to 6. animateOrientation looks them up by that pair.
     */
    Animation rotate13Animation, rotate16Animation, rotate18Animation;
    Animation rotate31Animation, rotate36Animation, rotate38Animation;
    Animation rotate61Animation, rotate63Animation, rotate68Animation;
    Animation rotate81Animation, rotate83Animation, rotate86Animation;

    String deviceModel = Build.MODEL;
    String deviceManufacturer = Build.MANUFACTURER;
    public final int sdkVersion = Build.VERSION.SDK_INT;

    final boolean enabled = true;

    MainActivity mainInstance;
    /**
     * Set by onActivityResult for request 105 and read by the next onResume, which clears
     * resumeFromEditor and runs handleEditorReturn. keepEditedFile is true only when the editor
     * returned RESULT_OK.
     */
    Boolean resumeFromEditor = false;
    Boolean keepEditedFile = false;
    /**
     * Raised by recordInteraction when another screen or viewer is opened from here, and cleared
     * again at the start of onResume.
     */
    Boolean needsRefresh = false;
    /**
     * Filled in onCreate when the activity is launched with ACTION_IMAGE_CAPTURE. outputPath and
     * outputUri hold the caller's EXTRA_OUTPUT target, and hasOutputUri records whether a target
     * with a non-null path was given. In onActivityResult that flag decides whether the photo is
     * copied to the target or returned as a FileProvider URI.
     */
    Boolean isImageCaptureIntent = false;
    Boolean hasOutputUri = false;
    String outputPath = null;
    Uri outputUri = null;

    public AdSlot adManager = new AdSlot();
    public InterstitialAdManager interstitialAdManager = new InterstitialAdManager();

    boolean hasCaptured = false;

    public boolean isPaused = false;
    /**
     * A non-null panelView on either toggle means that panel is open; toggleSettingsPanel and
     * handleTouchFocus test it before acting.
     */
    public LeftPanelToggle leftPanelToggle = new LeftPanelToggle();
    public RightPanelToggle rightPanelToggle = new RightPanelToggle();

    /**
     * Records which show/hide button ran last: true after showHide2Button brings back the top and
     * bottom bars, false after showHideButton collapses them.
     */
    boolean isTopBarVisible = true;
    Boolean isBarHeightMeasured = false;

    /**
     * Pixel edge of the square thumbnails. It is 64 until the pre-draw listener in bindViews
     * measures the bottom bar, with a fallback of 48 dp when the measured height is zero or less.
     */
    public int bottomBarHeight = 64;

    /**
     * Holds the camera, its preview flag and its zoom data. previewing must be true for
     * takePicture to act, and each capture sets it false until the preview restarts.
     */
    public CameraPreview cameraController = new CameraPreview();

    int cameraOrientation;
    boolean isRecommendedAppInstalled = false;
    boolean isPlayStoreBuild = false;

    /**
     * False until the first animateOrientation call, and reset to false by onResume. While it is
     * false, only orientation changes that start from code 1 are recognized.
     */
    Boolean isRotating = false;
    /**
     * EXIF orientation codes: 1 normal, 6 rotated 90, 3 rotated 180, 8 rotated 270.
     * currentOrientation is copied into cameraOrientation when a picture arrives and so ends up in
     * the photo's orientation tag.
     */
    int lastOrientation = 6;
    public int currentOrientation = 6;

    public FolderManager folderManager = new FolderManager();

	/**
	 * Created in bindViews. The preview's touch listener feeds it only when the camera reports
	 * zoom support.
	 */
	public ScaleGestureDetector scaleDetector = null;

	/**
	 * Continuous zoom factor kept by ZoomGestureListener and clamped to the range from minZoom to
	 * maxZoom. Each change is snapped to an index in cameraController.zoomRatios before it is sent
	 * to the camera.
	 */
	public float maxZoom = 1.0f;
	public float minZoom = 1.0f;
	public float currentZoom = 1.0f;
	public FocusView focusView = new FocusView();
	/**
	 * Watches for deletion of the save folder itself. createFolderObserver stops the previous
	 * watcher before each replacement, and onPause stops the current one.
	 */
	private FileObserver folderObserver;
	public OverlayRenderer overlayRenderer = new OverlayRenderer();
	public OrientationHelper orientationHelper = new OrientationHelper();
	public RotationHelper rotationHelper = new RotationHelper();
	/**
	 * Screen rotation in degrees (0, 90, 180 or 270), read once in initDrawingAndAnimations.
	 * updateOrientation uses it to remap the orientation code it is given.
	 */
	int displayRotation = 0;

	public YahooWeatherManager weatherManager = new YahooWeatherManager();
	public LocationHolder locationHolder = new LocationHolder();
	public Analytics analytics = new Analytics();
	public AdLoader adLoader = new AdLoader();

	/**
	 * Sound ids keyed by name, filled in onCreate. They are played only when
	 * photoOptions.soundEnabled parses to 1 and onDestroy has not released the pool.
	 */
	private SoundPool soundPool;
	private HashMap<String, Integer> soundIds = new HashMap<String, Integer>();
	/**
	 * Placeholder values; initDrawingAndAnimations replaces maxMemory with the real heap limit and
	 * imageCacheSize with a tier derived from it.
	 */
	public long imageCacheSize = 1024 * 1024;
	public long maxMemory = 1024 * 1024 * 8;
	/**
	 * Set in onCreate, only on Play Store builds with a network connection, from prefs.tickCounter
	 * and from how many ads and rating prompts were already shown.
	 */
	boolean shouldShowAd = false;
	boolean shouldShowRateDialog = false;
	public Preferences prefs = new Preferences();
	public PaintStyleMenu paintStyleMenu = new PaintStyleMenu();
	public SignatureMenu signatureMenu = new SignatureMenu();
	public FileNamingMenu fileNamingMenu = new FileNamingMenu();
	public boolean isFocusing = false;
	boolean isFocusLocked = false;
	/**
	 * Created with the activity on the UI thread, so rotateRunnable runs there and may update
	 * progressImage.
	 */
	Handler uiHandler = new Handler();
	Bitmap waitBitmap = null;
	/**
	 * The spinner turns in rotateFrameCount steps of 360 / 12 = 30 degrees. With rotateRunnable
	 * posting every 200 ms, a full turn takes 12 × 200 = 2400 ms.
	 */
	int rotateFrameCount = 12;
	int rotateFrame = 0;
	/**
	 * Advances the spinner and reposts itself only while isCapturing is true. Clearing that flag
	 * stops the loop at the next tick without removing the callback.
	 */
	private Runnable rotateRunnable = new Runnable() {

		@Override
		public void run() {
			if (isCapturing) {
				advanceRotation();
				uiHandler.postDelayed(rotateRunnable, 200);
			}
		}
	};
	/**
	 * Set true at the start of onPause and false only when onResume opens a working camera. A
	 * failed camera open leaves it true.
	 */
	Boolean isActivityPaused = false;
	Handler hideHandler = null;
	public boolean isSimulationMode = false;
	/**
	 * System-stream volume read in onResume. restoreVolume in onPause and setMute(false) put it
	 * back.
	 */
	int savedVolume = 0;

    public List<CameraItem> cameraItems = new ArrayList<CameraItem>();
    public List<CameraItem> selectedItems = new ArrayList<CameraItem>();
    public List<CameraItem> availableItems = new ArrayList<CameraItem>();

	/**
	 * Set by prepareOutputPaths whenever a name had to be shortened. After the save, a toast
	 * reports it.
	 */
	boolean isFileNameTruncated = false;
	/**
	 * The '[org]' path receives the camera's JPEG bytes and the '[map]' path receives the stamped
	 * copy. prepareOutputPaths chooses both before each save.
	 */
	String originalPhotoPath = "";
	String mapPhotoPath = "";
	/**
	 * JPEG bytes handed from pictureCallback to the background savePhoto. They must stay set until
	 * the decode there is done and are cleared in onPostExecute or by onResume.
	 */
	byte[] pictureData = null;
	/**
	 * Absolute path of the newest image in the save folder, or of the last saved shot. An empty
	 * string means there is none.
	 */
	public String lastPhotoPath = "";
	/**
	 * Shown in cameraPhotoImage by updateThumbnail. savePhoto or loadLatestPhoto rebuilds it, and
	 * it is null when the folder holds no matching image.
	 */
	Bitmap thumbnailBitmap = null;
	/**
	 * True from takePicture until the hide message, a failed write or the capture-intent path ends
	 * the capture. While true it blocks new captures and new autofocus requests.
	 */
	boolean isCapturing = false;
	/**
	 * The value of lastPhotoPath when the external editor was launched. handleEditorReturn copies
	 * this file to a new name and deletes it when the editor returned RESULT_OK and its result
	 * lies in the save folder.
	 */
	String editPhotoPath;
	/**
	 * Parsed from photoOptions.splitMode in savePhoto. Value 1 deletes the unstamped original once
	 * the stamped copy is saved; other values keep both files.
	 */
	int saveMode;
	/**
	 * True by default and recomputed in savePhoto only for the STANDARD edition. It selects
	 * between the stamped '[map]' file and the plain '[org]' file in every later step of a
	 * capture.
	 */
	boolean useSplitSave = true;

    public MainActivity() {

    }

    /**
     * Draws the spinner bitmap unrotated and restarts the frame count. waitBitmap must already be
     * decoded, which initDrawingAndAnimations does in onCreate.
     */
    void resetRotation() {
        rotateFrame = 0;
        Matrix rotMatrix = new Matrix();
        rotMatrix.postRotate(0);
        Bitmap rotBitmap = Bitmap.createBitmap(waitBitmap, 0, 0,
                waitBitmap.getWidth(), waitBitmap.getHeight(), rotMatrix, true);
        BitmapDrawable rotDrawable = new BitmapDrawable(rotBitmap);

        progressImage.setBackgroundDrawable(rotDrawable);
    }

    /**
     * Rotates a fresh copy of waitBitmap by rotateFrame × 30 degrees. Frames 1, 2 and 3 give 30,
     * 60 and 90 degrees; frame 12 gives 360, after which the counter wraps to 0, so the next call
     * starts again at 30.
     */
    void advanceRotation() {
        rotateFrame++;
        Matrix rotMatrix = new Matrix();
        rotMatrix.postRotate(rotateFrame * 360 / rotateFrameCount);
        Bitmap rotBitmap = Bitmap.createBitmap(waitBitmap, 0, 0,
                waitBitmap.getWidth(), waitBitmap.getHeight(), rotMatrix, true);
        BitmapDrawable rotDrawable = new BitmapDrawable(rotBitmap);

        progressImage.setBackgroundDrawable(rotDrawable);
        if (rotateFrame >= rotateFrameCount) {
            rotateFrame = 0;
        }
    }

    /**
     * Builds a content URI through the support FileProvider with the authority
     * '<package>.provider'; that authority must match a provider declared for this package, or
     * getUriForFile fails. All URIs handed to viewers, the editor, the capture caller and the scan
     * broadcast are built here.
     */
    public Uri getFileUri(File file) {
            return FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates it, here the UI
     * thread in onCreate. Its 0x303 message ends a capture: it clears isCapturing, which also
     * stops rotateRunnable, and hides the spinner.
     */
    void initHideHandler() {
        hideHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0x303) {
                    isCapturing = false;
                    progressCircleLayout.setVisibility(View.INVISIBLE);
                }
                super.handleMessage(msg);
            }

        };
    }

    /**
     * Drops pending messages so that a late 0x303 does not reach the views after destroy. The
     * field is then set to null, so pictureCallback skips posting.
     */
    void releaseHideHandler() {
        if (hideHandler != null) {
            hideHandler.removeCallbacksAndMessages(null);
            hideHandler = null;
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Order matters here. Every helper gets attachActivity before settings are loaded and
        // views are bound further down, the hide handler exists before any capture, and the
        // storage check decides whether the screen is built at all.
        super.onCreate(savedInstanceState);

		WeatherEnterAdUtil.checkShowAble(this);

		WeatherReceiver.initIron(this);

		WeatherReceiver.setFirstLaunch(this);

        // Kept for the folder observer, whose onEvent arrives off the UI thread and posts its work
        // back through this reference.
        mainInstance = this;

		// Created before any capture can start, since pictureCallback posts the hide message to
		// it.
		initHideHandler();

        isPlayStoreBuild = StoreUtils.isPlayStoreBuild(this);
		interstitialAdManager.attachActivity(this);
        weatherManager.attachActivity(this);
		leftPanelToggle.attachActivity(this);
		rightPanelToggle.attachActivity(this);
        cameraController.bindActivity(this);
        prefs.attachActivity(this);
        adLoader.attachActivity(this);
		locationHolder.attachActivity(this);
        orientationHelper.attachActivity(this);
        rotationHelper.attachActivity(this);
        focusView.attachActivity(this);
        paintStyleMenu.attachActivity(this);
        signatureMenu.attachActivity(this);
        fileNamingMenu.attachActivity(this);
        analytics.attachActivity(this);
        folderManager.attachActivity(this);

        // Sets isSimulationMode when a marker file exists under the storage root; nothing else is
        // needed to turn it on.
        checkSimulationFile();

        // Everything below needs mounted external storage, because captures are written to the
        // save folder on it.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {

            // Launched by another app to capture an image
            Intent intent = getIntent();
            // Only an EXTRA_OUTPUT URI whose path is non-null is kept. Without one, the result
            // later carries a FileProvider URI for the saved file instead.
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
                isImageCaptureIntent = true;
                Uri extOut = (Uri) intent
                        .getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                if (extOut != null) {
                    String path = extOut.getPath();
                    if (path != null) {
                        outputPath = path;
                        hasOutputUri = true;
                        outputUri = extOut;
                    }
                }
            }
            // Set Full Screen Mode
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The title removal above and these full-screen flags are applied before
            // setContentView, because a window accepts requestWindowFeature only before its
            // content is set.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Load UI
            setContentView(R.layout.activity_main);

            // Keep Screen ON
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Initialize Global Components
            initDrawingAndAnimations();

            // Load Settings
            prefs.loadSettings();
            // Folder, stamp and time settings load here, before ensureFolders and bindViews run.
            // onResume loads the folder settings again, and the editor-return path reloads the
            // stamp settings.
            prefs.loadFolderSettings();
            prefs.loadStampSettings();
            prefs.loadTimeSettings();

            folderManager.ensureFolders();

            // Get Display Metrics
            displayMetrics = new DisplayMetrics();
            // The display size in pixels is read once per creation into the public displayMetrics
            // field.
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // Initialize Sound Resources
            if (soundPool == null) {
                // The pool plays at most 3 streams at once on the music stream. SoundPool.load is
                // asynchronous, so a sound requested before its load finishes does not play.
                soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
                soundIds.put("take_picture",
                        soundPool.load(this, R.raw.take_picture, 0));
                soundIds.put("focus_success",
                        soundPool.load(this, R.raw.focus_success, 0));
                soundIds.put("focus_fail",
                        soundPool.load(this, R.raw.focus_fail, 0));
            }

            // Initialize Global Components Values from Preferences
            prefs.loadPreferenceValues();

            // Initialize Sign Variables
            prefs.loadEnabledFlags();

            boolean hasNetwork = NetworkUtils.isNetworkAvailable(this);

            if (isPlayStoreBuild) {
                if (hasNetwork) {
                    // Ad and rating prompts are flagged only on Play Store builds with a network
                    // connection. The ad is flagged when tickCounter is a multiple of 10 and no ad
                    // was shown yet, the rating when it is a multiple of 45 and no rating prompt
                    // was shown. For example, 90 sets both flags and 20 sets only the ad flag.
                    if ((prefs.tickCounter % 10 == 0) && (prefs.adShownCount == 0)) {
                        shouldShowAd = true;
                    }
                }
                if (hasNetwork) {
                    if ((prefs.tickCounter % 45 == 0) && (prefs.rateShownCount == 0)) {
                        shouldShowRateDialog = true;
                    }
                }
            }

            // Final View Binding
            bindViews();

            // Other Initializations to run in GUI Thread
            weatherManager.initWebView();
            // startOrientation runs once per creation; the sensor part is started and stopped on
            // each resume through startSensor and stopSensor.
            orientationHelper.startOrientation();
            analytics.initAnalytics();

        } else {
            // Without mounted storage the activity finishes before any content view or binding
            // exists.
            Toast.makeText(this,
                    getString(R.string.AlertMessageNoSD_ForCapture),
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
		// The analytics session starts here and is paired with stopSession in onStop.
		analytics.startSession();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Called before onStart when the activity returns from the stopped state, so resumeSession
        // runs ahead of the startSession call in onStart.
        analytics.resumeSession();
    }

    @SuppressLint("NewApi")
	@Override
    public void onResume() {

        // Rebuilds the capture state on every resume. Panels close, orientation resets, focus and
        // capture flags clear, the folder is checked and watched, and the thumbnail is refreshed
        // or the editor result handled. Then the camera opens, and if it cannot, the activity
        // finishes.
        super.onResume();
		// These SDK resume hooks are paired with the onPause calls at the top of onPause.
		MobclickAgent.onResume(this);
		IronSource.onResume(this);

        prefs.loadFolderSettings();
        if (needsRefresh) {
            needsRefresh = false;
        }
		// fetchAttempts is reset while holding analytics.syncLock, so the reset cannot interleave
		// with any other block synchronized on that lock.
		synchronized (analytics.syncLock) {
			locationHolder.fetchAttempts = 0;
		}
        // The system volume is recorded here so that restoreVolume in onPause can return it to
        // this value after setMute changes it.
        saveVolume();
        rightPanelToggle.closePanel();
        leftPanelToggle.closePanel();
        isRotating = false;
        // Resets currentOrientation to the value code 6 maps to under displayRotation: 6 itself at
        // rotation 0, or 3 at rotation 90.
        updateOrientation(6);
        updateOrientation(6);
        // State left from a capture interrupted by the pause is dropped here, including the
        // spinner. A savePhoto AsyncTask that is still running is not cancelled.
        isFocusing = false;
        isFocusLocked = false;
        pictureData = null;
        cameraController.previewing = false;
        thumbnailBitmap = null;
        isCapturing = false;
        progressCircleLayout.setVisibility(View.INVISIBLE);
        // A vanished folder is swapped for a default first, so the observer created next watches
        // the folder that will actually be used.
        ensureFolderExists();
        folderObserver = createFolderObserver(folderManager.getSaveFolder());
        folderObserver.startWatching();
        // After the external editor returns (request 105), stamp settings are reloaded and
        // handleEditorReturn decides what to do with the edited file. On other resumes, the newest
        // image in the folder becomes the thumbnail.
        if (resumeFromEditor) {
            resumeFromEditor = false;
			prefs.loadStampSettings();
            handleEditorReturn();
        } else {
            loadLatestPhoto();
            updateThumbnail();
        }
        // Writes the folder choice back, which also stores any default-folder switch made above.
        prefs.saveFolderSettings();
        prefs.loadDisplaySettings();
        prefs.checkRecommendation();
        // setBackground exists only from API 16 (JELLY_BEAN), so older versions use
        // setBackgroundDrawable. The pin_poi selector is used while prefs.locationEnabled is set,
        // and the pin_cross selector otherwise.
        if (prefs.locationEnabled) {
            if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                pinPoiOrCrossButton.setBackground(getResources().getDrawable(
                        R.drawable.selector_btn_pin_poi));
            } else {
                pinPoiOrCrossButton
                        .setBackgroundDrawable(getResources().getDrawable(
                                R.drawable.selector_btn_pin_poi));
            }
        } else {
            if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                pinPoiOrCrossButton.setBackground(getResources().getDrawable(
                        R.drawable.selector_btn_pin_cross));
            } else {
                pinPoiOrCrossButton
                        .setBackgroundDrawable(getResources().getDrawable(
                                R.drawable.selector_btn_pin_cross));
            }
        }
        // cameraStatus -1 or a null camera means the open failed. The activity then finishes with
        // a toast, and the sensor and location updates below do not start.
        cameraController.startCamera();
        if ((cameraController.cameraStatus == -1)
                || (cameraController.camera == null)) {
            Toast.makeText(this, getString(R.string.CAMERA_NOT_FOUND),
                    Toast.LENGTH_LONG).show();
            finish();
        } else {
            // Sensor, screen tracking and location updates start only once a working camera
            // exists. onPause stops the sensor and the location updates again.
            orientationHelper.startSensor();
			analytics.trackScreen();
			locationHolder.startLocationUpdates();
            isActivityPaused = false;
        }
    }

    /**
     * Set true on the first focus change and not reset afterwards.
     */
    Boolean hasWindowFocus = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasWindowFocus == false) {
            hasWindowFocus = true;
        }
    }

    @Override
    public void onPause() {

		// Everything started in onResume is stopped before super.onPause: location updates, the
		// orientation sensor, folder watching and the camera. The system volume saved in onResume
		// is put back, and the current location is stored in prefs.
		MobclickAgent.onPause(this);
		IronSource.onPause(this);

        isActivityPaused = true;

        locationHolder.stopLocationUpdates();

		analytics.pauseTracking();

        orientationHelper.stopSensor();
        if (folderObserver != null) {
            folderObserver.stopWatching();
        }

		cameraController.stopCamera();
        restoreVolume();
		saveLocationInfo();
        super.onPause();
    }

	@Override
	protected void onStop() {
		super.onStop();
		analytics.stopSession();

		WeatherSplashActivity.initIcon(this);
	}

    /**
     * Stores the current location and its address parts in prefs, but only when location is
     * enabled, a location exists and the map bitmap exists and is not recycled. It holds the
     * locationData lock as savePhoto does, so this copy does not run in the middle of a save.
     */
    void saveLocationInfo() {
        if (prefs.locationEnabled) {
            synchronized (locationHolder.locationData) {
                if ((locationHolder.locationData.location != null)
                        && (locationHolder.locationData.mapBitmap != null)
                        && (!locationHolder.locationData.mapBitmap.isRecycled())) {
                    prefs.hasAddress = true;
                    prefs.latitude = locationHolder.locationData.location.getLatitude();
                    prefs.longitude = locationHolder.locationData.location
                            .getLongitude();
                    // The default locale's language is stored next to the coordinates and address
                    // parts.
                    prefs.language = Locale.getDefault().getLanguage();
                    if (locationHolder.locationData.address != null) {
                        String t_countryName = locationHolder.locationData.address
                                .getCountryName();
                        String t_adminArea = AddressUtils
                                .getAdminArea(locationHolder.locationData.address);
                        String t_cityName = AddressUtils
                                .getCityName(locationHolder.locationData.address);
                        String t_addressLine = locationHolder.locationData.address
                                .getAddressLine(0);
                        // Null address parts are stored as empty strings, and a missing address
                        // clears all four fields, so prefs never receives null here.
                        if (t_countryName != null) {
                            prefs.countryName = t_countryName;
                        } else {
                            prefs.countryName = "";
                        }
                        if (t_adminArea != null) {
                            prefs.adminArea = t_adminArea;
                        } else {
                            prefs.adminArea = "";
                        }
                        if (t_cityName != null) {
                            prefs.cityName = t_cityName;
                        } else {
                            prefs.cityName = "";
                        }
                        if (t_addressLine != null) {
                            prefs.addressLine = t_addressLine;
                        } else {
                            prefs.addressLine = "";
                        }
                    } else {
                        prefs.countryName = "";
                        prefs.adminArea = "";
                        prefs.cityName = "";
                        prefs.addressLine = "";
                    }
                    // The location fields are written out only inside the guard above; otherwise
                    // prefs keeps whatever was saved before.
                    prefs.saveLocationFields();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the interstitial first, then flushes, saves and closes prefs in that order. It
        // drops pending hide messages and frees the SoundPool; with soundPool null, the focus and
        // capture callbacks skip their sounds.
        if (interstitialAdManager.currentAd != null) {
            interstitialAdManager.currentAd.release();
            interstitialAdManager.currentAd = null;
        }
        prefs.flushSettings();
        prefs.saveSettings();
        prefs.closeSettings();
		releaseHideHandler();
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware camera key: it is counted as a touch for analytics, then takes a picture.
        // takePicture itself ignores the press while autofocus or a capture is running.
        if (event.getKeyCode() == KeyEvent.KEYCODE_CAMERA) {
            analytics.recordTouch();
            takePicture();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both volume keys are consumed for every action, so the volume does not change on this
        // screen. Only ACTION_DOWN starts a capture. A held key repeats ACTION_DOWN, but those
        // repeats return early in takePicture while isCapturing is set.
        final int action = event.getAction();
        final int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                if (action == KeyEvent.ACTION_DOWN) {
                    analytics.recordTouch();
                    takePicture();
                }
            }
            return true;
            default: {
                return super.dispatchKeyEvent(event);
            }
        }
    }

    @Override
    public void openOptionsMenu() {
        // On screens whose size class is above LARGE, the configuration briefly reports LARGE
        // while the menu opens. The whole screenLayout value, not only its size bits, is replaced
        // and then restored.
        Configuration config = getResources().getConfiguration();
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.option_main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visibility is decided each time the menu opens, from the store constant in
        // AppConstants.defaultTextColor, the interstitial's adLoadState and isPlayStoreBuild.
        // Later blocks overwrite what earlier ones set for the same item.
        super.onPrepareOptionsMenu(menu);
        if ((AppConstants.defaultTextColor == DefaultValues.GOOGLE_ADMOB)
                || (AppConstants.defaultTextColor == DefaultValues.GOOGLE_ADMOB_ALT)) {
            if (interstitialAdManager.adLoadState == 4) {
                menu.findItem(R.id.menu_purchase).setVisible(false);
            } else {
                menu.findItem(R.id.menu_purchase).setVisible(true);
            }
        } else if (AppConstants.defaultTextColor == DefaultValues.SAMSUNG) {
            menu.findItem(R.id.menu_purchase).setVisible(false);
        } else if (AppConstants.defaultTextColor == DefaultValues.AMAZON) {
            menu.findItem(R.id.menu_purchase).setVisible(false);
        }
        if (AppConstants.defaultTextColor == DefaultValues.SAMSUNG) {
            menu.findItem(R.id.menu_my_app_category).setVisible(false);
            menu.findItem(R.id.menu_goto_my_apps_web).setVisible(false);
            menu.findItem(R.id.menu_about).setVisible(false);
            menu.findItem(R.id.menu_purchase).setVisible(false);
        } else if (!isPlayStoreBuild) {
            menu.findItem(R.id.menu_my_app_category).setVisible(false);
            menu.findItem(R.id.menu_goto_my_apps_web).setVisible(false);
            menu.findItem(R.id.menu_about).setVisible(false);
            menu.findItem(R.id.menu_purchase).setVisible(false);
        } else {
            menu.findItem(R.id.menu_my_app_category).setVisible(false);
            menu.findItem(R.id.menu_goto_my_apps_web).setVisible(false);
            menu.findItem(R.id.menu_about).setVisible(false);
            menu.findItem(R.id.menu_purchase).setVisible(false);
        }
        if (0 != 0) {
            menu.findItem(R.id.menu_reward_video).setVisible(true);
        } else {
            menu.findItem(R.id.menu_reward_video).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Store links start only after resolveActivity finds an app to handle them, so a missing
        // store app makes the tap do nothing. Handled items return true; unknown ids go to the
        // superclass.
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.menu_my_app_category: {
                Intent promoteIntent = new Intent();
                promoteIntent.setClass(this, PromoteActivity.class);
                startActivity(promoteIntent);
                break;
            }
            case R.id.menu_goto_my_apps_web: {
                if ((AppConstants.defaultTextColor == DefaultValues.GOOGLE_ADMOB)
                        || (AppConstants.defaultTextColor == DefaultValues.GOOGLE_ADMOB_ALT)) {
                    if (isPlayStoreBuild) {
                        Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://search?q=pub:Sample.Studio"));
                        if (storeIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(storeIntent);
                        }
                    } else {
                        Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/developer?id=Sample.Studio"));
                        if (storeIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(storeIntent);
                        }
                    }
                } else if (AppConstants.defaultTextColor == DefaultValues.SAMSUNG) {
                    Intent storeIntent = new Intent();
                    storeIntent.setData(Uri.parse("samsungapps://SellerDetail/YOUR_SELLER_ID"));
                    // FLAG_INCLUDE_STOPPED_PACKAGES is added only on API levels above HONEYCOMB,
                    // where that flag exists.
                    if (sdkVersion > Build.VERSION_CODES.HONEYCOMB) {
                        storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    } else {
                        storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                    if (storeIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(storeIntent);
                    }
                } else if (AppConstants.defaultTextColor == DefaultValues.AMAZON) {
                    if (AppConstants.edition == ResourceConstants.STANDARD) {
                        intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("amzn://apps/android?p=com.dratara.weather.timestamp.camera&showAll=1"));
                    }
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case R.id.menu_goto_this_app_web:
                if ((AppConstants.defaultTextColor == DefaultValues.GOOGLE_ADMOB)
                        || (AppConstants.defaultTextColor == DefaultValues.GOOGLE_ADMOB_ALT)) {
                    if (isPlayStoreBuild) {
                        Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.dratara.weather.timestamp.camera"));
                        if (storeIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(storeIntent);
                        }
                    } else {
                        if (AppConstants.edition == ResourceConstants.STANDARD) {
                            intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.dratara.weather.timestamp.camera"));
                        }
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                } else if (AppConstants.defaultTextColor == DefaultValues.SAMSUNG) {
                    Intent storeIntent = new Intent();
                    if (AppConstants.edition == ResourceConstants.STANDARD) {
                        storeIntent.setData(Uri.parse("samsungapps://ProductDetail/com.dratara.weather.timestamp.camera"));
                    }
                    if (sdkVersion > Build.VERSION_CODES.HONEYCOMB) {
                        storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    } else {
                        storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                    if (storeIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(storeIntent);
                    }
                } else if (AppConstants.defaultTextColor == DefaultValues.AMAZON) {
                    if (AppConstants.edition == ResourceConstants.STANDARD) {
                        intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("amzn://apps/android?p=com.dratara.weather.timestamp.camera"));
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
                break;
            case R.id.menu_reward_video:
                break;
            // The about dialog can be dismissed with back, since it is cancelable.
            case R.id.menu_about: {
                Dialog aboutDialog = new Dialog(this);
                aboutDialog.setContentView(R.layout.about_dialog);
                aboutDialog.setCancelable(true);
                aboutDialog.show();
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Only the existence of the marker file matters; its contents are not read.
     */
    void checkSimulationFile() {
        if (new File(FileUtils.getStorageRoot() + "/samplestudio.simulation").exists()) {
            isSimulationMode = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // Handles requests 101, 103, 104, 105 and 106; results for 102, 107, 108 and 109 reach
        // only the superclass. The branches for 101 and 104 read extras on RESULT_OK and therefore
        // expect a non-null intent.
        super.onActivityResult(requestCode, resultCode, intent);
        // Folder picker result. When the chosen folder is not writable, ensureFolderExists
        // switches to a default and shows its own toast. Otherwise a toast naming the new path
        // appears. In both cases the observer moves to the folder now in use.
        if (requestCode == 104) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    prefs.saveFolderPath = bundle.getString("folder_path");
                    prefs.saveSettings();
                    if (ensureFolderExists()) {
                        folderObserver = createFolderObserver(folderManager
                                .getSaveFolder());
                        folderObserver.startWatching();
                    } else {
                        ToastUtils.showToast(this,
                                getString(R.string.save_folder_path_equal)
                                + prefs.saveFolderPath);
                        folderObserver = createFolderObserver(folderManager
                                .getSaveFolder());
                        folderObserver.startWatching();
                    }
                }
            }
        }
        // Both outcomes set resumeFromEditor, so the next onResume runs handleEditorReturn; only
        // RESULT_OK sets keepEditedFile.
        if (requestCode == 105) {
            if (resultCode == Activity.RESULT_OK) {
                resumeFromEditor = true;
                keepEditedFile = true;
            } else {
                resumeFromEditor = true;
                keepEditedFile = false;
            }
        }
        // Any return from the POI editor, whatever its result code, clears the custom POI and then
        // refreshes location, address and map in that order.
        if (requestCode == 106) {
            prefs.resetCustomPoi();
            locationHolder.refreshLocation();
            locationHolder.refreshAddress();
            locationHolder.refreshMap();
        }
        // When an ad was pending, it is marked ready before handleAdResult runs, so that call sees
        // the updated flag.
        if (requestCode == 103) {
            if (interstitialAdManager.isAdPending) {
                interstitialAdManager.isAdReady = true;
            }
            interstitialAdManager.handleAdResult();
        }
        // Result from ImageSaveActivity in the image-capture flow. When its extras report
        // bPhotoSaved, the kept photo goes back to the caller and this activity finishes.
        // Otherwise the files just written are deleted and the camera screen stays.
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    if (bundle.getBoolean("bPhotoSaved")) {
                        Intent resultIntent = new Intent();
                        synchronized (locationHolder.locationData) {
                            // Chooses the same file startImageSaveActivity showed: the stamped
                            // '[map]' file when useSplitSave holds, else the '[org]' original.
                            // With a caller-supplied path the file is copied there and outputUri
                            // is returned; without one, a FileProvider URI to the file is
                            // returned.
                            if (useSplitSave) {
                                if (hasOutputUri) {
                                    File mapPhotoFile = new File(mapPhotoPath);
                                    File outputFile = new File(outputPath);
                                    // A failed copy ends the flow with RESULT_CANCELED, so the
                                    // caller never gets a URI for a file that was not written.
                                    try {
                                        FileUtils.copyFile(mapPhotoFile,
                                                outputFile);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        setResult(Activity.RESULT_CANCELED);
                                        finish();
                                        return;
                                    }
                                    resultIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                            outputUri);
                                    Bundle resultBundle = new Bundle();
                                    // 'data' carries a small preview from loadSampledBitmap. A
                                    // 4000×3000 shot has 12,000,000 pixels, gets sample size 32
                                    // and decodes to about 125×93, whatever sizes are passed in.
                                    resultIntent
                                            .putExtra("data",
                                                    loadSampledBitmap(mapPhotoPath,
                                                            100, 100)
                                            );
                                    resultIntent.putExtras(resultBundle);
                                } else {
                                    resultIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                            getFileUri(new File(mapPhotoPath)));
                                    Bundle resultBundle = new Bundle();
                                    resultIntent
                                            .putExtra("data",
                                                    loadSampledBitmap(mapPhotoPath,
                                                            100, 100)
                                            );
                                    resultIntent.putExtras(resultBundle);
                                }
                            } else {
                                if (hasOutputUri) {
                                    File originalPhotoFile = new File(originalPhotoPath);
                                    File outputFile = new File(outputPath);
                                    try {
                                        FileUtils.copyFile(originalPhotoFile,
                                                outputFile);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        setResult(Activity.RESULT_CANCELED);
                                        finish();
                                        return;
                                    }
                                    resultIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                            outputUri);
                                    Bundle resultBundle = new Bundle();
                                    resultIntent.putExtra("data", loadSampledBitmap(
                                            originalPhotoPath, 100, 100));
                                    resultIntent.putExtras(resultBundle);
                                } else {
                                    resultIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                            getFileUri(new File(originalPhotoPath)));
                                    Bundle resultBundle = new Bundle();
                                    resultIntent.putExtra("data", loadSampledBitmap(
                                            originalPhotoPath, 100, 100));
                                    resultIntent.putExtras(resultBundle);
                                }
                            }
                        }
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                    } else {
                        // The capture was declined in ImageSaveActivity, so this capture's files
                        // are removed from storage and from MediaStore.
                        deleteSavedFiles();
                    }
                }
            }
        }
    }

    /**
     * Marks the screen for refresh and increments both shot counters. It runs when the photo
     * viewer, an external viewer, the POI editor, the signature screen or the file-naming screen
     * is opened, not on capture.
     */
    void recordInteraction() {
        needsRefresh = true;
        prefs.shotCount++;
        prefs.totalShotCount++;
    }

    void showOptionsMenu() {
        openOptionsMenu();
    }

    /**
     * Clears the viewer's shared cache first, then opens PhotoViewerActivity on the current save
     * folder with request code 109.
     */
    public void openPhotoViewer() {
        ViewerUtils.clearCache();
        Intent t_intent = new Intent();
        t_intent.setClass(this, PhotoViewerActivity.class);
        Bundle t_bundle = new Bundle();
        t_bundle.putString("folder_path", folderManager.getSaveFolder());
        t_intent.putExtras(t_bundle);
        startActivityForResult(t_intent, 109);
        recordInteraction();
    }

    void openExternalViewer() {
        // With a last photo path set, installation of the recommended app is checked while
        // dontShowRecommended is false. If it is installed, the flag is set so the photo opens
        // directly; otherwise a dialog suggests that app first.
        if (lastPhotoPath != "") {
            if (prefs.dontShowRecommended == false) {
                isRecommendedAppInstalled = StoreUtils.isRecommendedAppInstalled(this);
                if (isRecommendedAppInstalled) {
                    prefs.dontShowRecommended = true;
                }
            }
            if (prefs.dontShowRecommended) {
                if (new File(lastPhotoPath).exists()) {
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    // The FileProvider URI needs FLAG_GRANT_READ_URI_PERMISSION so the receiving
                    // viewer may read the file. resolveActivity keeps startActivityForResult from
                    // throwing when no viewer is installed.
                    intent.setDataAndType(getFileUri(new File(lastPhotoPath)),
                            "image/jpeg");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(intent, 102);
                        recordInteraction();
                    }
                }
            } else {
                // The dialog is not cancelable, so a button must be chosen, and both buttons store
                // the checkbox state in dontShowRecommended. Yes opens the recommended app's store
                // page, as a market link on Play Store builds and a web link otherwise. No opens
                // the photo in a viewer.
                final Dialog recommendedDialog = new Dialog(this);
                recommendedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                recommendedDialog.setContentView(R.layout.recommended_dialog);
                // set up button
                Button bt_alert_yes = (Button) recommendedDialog
                        .findViewById(R.id.bt_alert_yes);
                Button bt_alert_no = (Button) recommendedDialog
                        .findViewById(R.id.bt_alert_no);
                final CheckBox cb_dont_show_again = (CheckBox) recommendedDialog
                        .findViewById(R.id.cb_dont_show_again);
                bt_alert_yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        recommendedDialog.dismiss();
                        prefs.dontShowRecommended = cb_dont_show_again.isChecked();
                        if (isPlayStoreBuild) {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.samplestudio.photopoi")
                            );
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        } else {
                            Intent intent = new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.samplestudio.photopoi")
                            );
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        }
                    }
                });
                bt_alert_no.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        prefs.dontShowRecommended = cb_dont_show_again.isChecked();
                        recommendedDialog.dismiss();
                        if (new File(lastPhotoPath).exists()) {
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            File photo = new File(lastPhotoPath);
                            intent.setDataAndType(getFileUri(photo), "image/jpeg");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        }
                    }
                });
                recommendedDialog.setCancelable(false);
                recommendedDialog.show();
            }
        }
    }

    /**
     * Opens the last photo in an external editor with read and write URI grants and request code
     * 105. lastEditTime is stored in seconds (milliseconds / 1000), and only when an editor
     * exists. handleEditorReturn later compares it with the found image's modification time.
     */
    void openExternalEditor() {
        editPhotoPath = lastPhotoPath;
        Uri mUri = getFileUri(new File(lastPhotoPath));
        Intent t_editIntent = new Intent();
        t_editIntent.setAction(android.content.Intent.ACTION_EDIT);
        t_editIntent.setDataAndType(mUri, "image/jpeg");
        t_editIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (t_editIntent.resolveActivity(getPackageManager()) != null) {
            prefs.lastEditTime = System.currentTimeMillis() / 1000;
            prefs.saveEditTime();
            startActivityForResult(t_editIntent, 105);
        }
    }

    /**
     * The chooser dialog sits at the bottom centre of the screen. Each of its three buttons
     * launches its target first and then dismisses the dialog.
     */
    void showViewerDialog() {
        final Dialog viewerDialog = new Dialog(this);
        viewerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        viewerDialog.setContentView(R.layout.photoviewer_all_3btn_dialog);
        viewerDialog.setCancelable(true);
        WindowManager.LayoutParams viewerDialogWlp = viewerDialog.getWindow()
                .getAttributes();
        viewerDialogWlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        viewerDialog.getWindow().setAttributes(viewerDialogWlp);
        Button new_viewer_btn = (Button) viewerDialog
                .findViewById(R.id.btn_photoview_internal_viewer);
        Button old_viewer_btn = (Button) viewerDialog
                .findViewById(R.id.btn_photoview_external_viewer);
        Button edit_btn = (Button) viewerDialog
                .findViewById(R.id.btn_photoview_external_editor);
        new_viewer_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPhotoViewer();
                viewerDialog.dismiss();
            }
        });
        old_viewer_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openExternalViewer();
                viewerDialog.dismiss();
            }
        });
        edit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openExternalEditor();
                viewerDialog.dismiss();
            }
        });
        viewerDialog.show();
    }

    /**
     * Decides what to do after the external editor returns. MediaUtils.queryExifData fills
     * exifData; when nothing is found, only the newest photo in the save folder is reloaded as the
     * thumbnail.
     */
    void handleEditorReturn() {
        final ExifData exifData = new ExifData();
        MediaUtils.queryExifData(this, exifData);
        if (exifData.found) {
            String t_parentFolder = FileUtils.getParentPath(exifData.path);
            final String saveFolder = folderManager.getSaveFolder();
            // The found image lies in the save folder. On RESULT_OK, the edited file is copied to
            // a new name there and the old one is deleted; on any other result only the thumbnail
            // is refreshed.
            if (t_parentFolder.equals(saveFolder)) {
                // Saved to Current Folder
                if (!keepEditedFile) {
                    loadLatestPhoto();
                    updateThumbnail();
                } else {
                    // The copy goes to the name FileUtils.getUniquePath returns for the same file
                    // name inside the save folder.
                    String newLocalPath = FileUtils
                            .getUniquePath(saveFolder + "/"
                                    + FileUtils.getFileName(editPhotoPath)
                            );
                    File original = new File(editPhotoPath);
                    File copy = new File(newLocalPath);
                    try {
                        FileUtils.copyFile(original, copy);
                    } catch (IOException e) {
                        // The edited file is kept where it is when it could not be copied.
                        e.printStackTrace();
                        loadLatestPhoto();
                        updateThumbnail();
                        return;
                    }
                    // The scan broadcast for the old path is sent only when its delete succeeded;
                    // the new path is then scanned in either case.
                    if (new File(editPhotoPath).delete()) {
                        MainActivity.this
                                .sendBroadcast(new Intent(
                                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                                getFileUri(new File(editPhotoPath))
                                        )
                                );
                    }
                    String[] scanPaths = {
                            newLocalPath
                    };
                    scanFiles(scanPaths);
                    loadLatestPhoto();
                    updateThumbnail();
                }
            } else {
                // The image was saved elsewhere. If it is not newer than the edit start, nothing
                // new was saved and only the thumbnail refreshes. For example, lastEditTime 1000
                // and dateModified 990 skip the dialog. Both values must be in seconds for this
                // comparison.
                if (prefs.lastEditTime >= exifData.dateModified) {
                    loadLatestPhoto();
                    updateThumbnail();
                } else {
                    // Saved to External Folder
                    final Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.photo_external_edit_return_dialog);
                    dialog.setCancelable(false);
                    TextView descriptionView = (TextView) dialog
                            .findViewById(R.id.tv_desciption);
                    Button copyButton = (Button) dialog.findViewById(R.id.btn_copy);
                    Button moveButton = (Button) dialog.findViewById(R.id.btn_move);
                    Button cancelButton = (Button) dialog
                            .findViewById(R.id.btn_cancel);
                    // Move is offered only when the other folder is writable, because moving
                    // removes the file from there. Otherwise the text asks only about copying and
                    // the move button is hidden.
                    if (FileUtils.isWritablePath(t_parentFolder)) {
                        descriptionView
                                .setText(getString(R.string.photo_editor_save_file_to)
                                        + " "
                                        + exifData.path
                                        + ".\n\n"
                                        + getString(R.string.do_you_want_to_copy_move));
                    } else {
                        descriptionView
                                .setText(getString(R.string.photo_editor_save_file_to)
                                        + " "
                                        + exifData.path
                                        + ".\n\n"
                                        + getString(R.string.do_you_want_to_copy));
                        moveButton.setVisibility(View.GONE);
                    }
                    // Copy leaves the file where the editor put it and adds a copy under a unique
                    // name in the save folder. A failed copy is only logged, and the scan and
                    // reload still run.
                    copyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String fileName = FileUtils
                                    .getFileName(exifData.path);
                            String newPath = FileUtils.getUniquePath(saveFolder
                                    + "/" + fileName
                            );
                            File original = new File(exifData.path);
                            File copy = new File(newPath);
                            try {
                                FileUtils.copyFile(original, copy);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            String paths[] = {
                                    newPath
                            };
                            scanFiles(paths);
                            try {
                                // This 300 ms sleep runs on the UI thread, between starting the
                                // scan and listing the folder again.
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            loadLatestPhoto();
                            updateThumbnail();
                            dialog.dismiss();
                        }
                    });
                    // Move relocates the file, deletes its old MediaStore row by exifData.id,
                    // scans the new path and reloads the thumbnail.
                    moveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String fileName = FileUtils
                                    .getFileName(exifData.path);
                            String newPath = FileUtils.getUniquePath(saveFolder
                                    + "/" + fileName
                            );
                            FileUtils.moveFile(new File(exifData.path), new File(newPath));
                            getContentResolver()
                                    .delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                            MediaStore.Images.Media._ID + "="
                                                    + exifData.id,
                                            null
                                    );
                            String paths[] = {
                                    newPath
                            };
                            scanFiles(paths);
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            loadLatestPhoto();
                            updateThumbnail();
                            dialog.dismiss();
                        }
                    });
                    // Cancel leaves the file where it is and only refreshes the thumbnail from the
                    // save folder.
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadLatestPhoto();
                            updateThumbnail();
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        } else {
            loadLatestPhoto();
            updateThumbnail();
        }
    }

    /**
     * A capture starts only when no autofocus is running (isFocusLocked), no capture is in flight
     * and the preview is active. The flags are set before camera.takePicture, so further key
     * presses or taps return at the first check.
     */
    void takePicture() {
        if ((isFocusLocked) || (isCapturing)) {
            return;
        }
        if (cameraController.previewing) {
            // A vanished save folder is swapped for a default before the shot, and the observer
            // follows it.
            if (ensureFolderExists()) {
                folderObserver = createFolderObserver(folderManager
                        .getSaveFolder());
                folderObserver.startWatching();
            }
            cameraController.releasePreviewHold();
            cameraController.previewing = false;
            isCapturing = true;
            progressCircleLayout.bringToFront();
            // The spinner's first step comes 200 ms after the tap, while resetRotation draws frame
            // 0 at once. The layout is brought to the front so it sits above the preview.
            uiHandler.postDelayed(rotateRunnable, 200);
            resetRotation();
            progressCircleLayout.setVisibility(View.VISIBLE);
            // Only the JPEG callback is passed, with no shutter or raw callback; pictureCallback
            // receives the encoded bytes.
            cameraController.camera.takePicture(null, null,
                    pictureCallback);
        }
    }

    @SuppressLint("NewApi")
	void toggleSettingsPanel() {
        // If the left panel is closed (panelView null), it opens and the settings button shows its
        // enabled background. Otherwise both panels close.
        if (leftPanelToggle.panelView == null) {
            leftPanelToggle.openPanel();
            if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                cameraSettingsLayout.setBackground(getResources().getDrawable(
                        R.drawable.selector_btn_camera_settings_enabled
                )
                );
            } else {
                cameraSettingsLayout.setBackgroundDrawable(getResources()
                        .getDrawable(
                                R.drawable.selector_btn_camera_settings_enabled)
                );
            }
        } else {
            rightPanelToggle.closePanel();
            leftPanelToggle.closePanel();
        }
    }

    /**
     * Looks up every view, starts the interstitial load for the ADMOB store types and wires all
     * listeners. It runs once from onCreate, after setContentView.
     */
    private void bindViews() {
		adLayout = (LinearLayout) findViewById(R.id.layout_ad);
        // Interstitial loading starts only for the two ADMOB store constants, before the other
        // views are looked up.
        if ((AppConstants.defaultTextColor == DefaultValues.GOOGLE_ADMOB)
                || (AppConstants.defaultTextColor == DefaultValues.GOOGLE_ADMOB_ALT)) {
			interstitialAdManager.loadAd();
        }
layoutMain = (FrameLayout) findViewById(R.id.layout_main);
topBarLayout = (LinearLayout) findViewById(R.id.layout_top_bar);
pinPoiOrCrossButton = (Button) findViewById(R.id.btn_pin_poi_or_cross);
paintStyleButton = (Button) findViewById(R.id.btn_paint_style);
signatureStampButton = (Button) findViewById(R.id.btn_signature_stamp);
fileNamingButton = (Button) findViewById(R.id.btn_file_naming);
folderSelectButton = (Button) findViewById(R.id.btn_folder_select);
botBar2Layout = (LinearLayout)findViewById(R.id.layout_bot_bar2);
showHide2Button = (Button)findViewById(R.id.btn_showhide2);
        botBarLayout = (LinearLayout)findViewById(R.id.layout_bot_bar);
    cameraPhotoFrame = (FrameLayout) findViewById(R.id.layout_botbar_camera_photo);
        cameraCaptureLayout = (LinearLayout) findViewById(R.id.layout_botbar_camera_capture);
        cameraSettingsLayout = (LinearLayout) findViewById(R.id.layout_botbar_camera_settings);
    optionMenuButton = (Button) findViewById(R.id.btn_toolbar_option_menu);
    showHideButton = (Button) findViewById(R.id.btn_showhide);
        cameraPhotoImage = (ImageView) findViewById(R.id.iv_bot_bar_camera_photo);
        cameraCaptureImage = (ImageView) findViewById(R.id.iv_bot_bar_camera_capture);
        cameraSettingsImage = (ImageView) findViewById(R.id.iv_bot_bar_camera_settings);
    cameraController.surfaceView = (SurfaceView) findViewById(R.id.previewSV);
        progressCircleLayout = (FrameLayout) findViewById(R.id.layout_progress_circle);
        progressImage = (ImageView) findViewById(R.id.iv_progress_circle);

		debugLayout = (LinearLayout) findViewById(R.id.ll_dbg);
        debugText = (TextView) findViewById(R.id.tv_dbg);
        // ZoomGestureListener turns pinch gestures into camera zoom steps.
        scaleDetector = new ScaleGestureDetector(this, new ZoomGestureListener());
        cameraController.surfaceView
                .setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        analytics.recordTouch();
                        // Pinches reach the detector only when the camera reports zoom support;
                        // every touch still goes to handleTouchFocus.
                        if (cameraController.zoomSupported) {
                            scaleDetector.onTouchEvent(event);
                        }
                        handleTouchFocus(v, event);
                        // Returning true keeps the view receiving the MOVE and UP events of the
                        // same gesture, which handleTouchFocus needs.
                        return true;
                    }
                }
                );
    optionMenuButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            analytics.recordTouch();
            showOptionsMenu();
        }
    }
            );
    // Acts only when there is a last photo that still exists.
    cameraPhotoFrame.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            analytics.recordTouch();
            if ((lastPhotoPath != "") && (new File(lastPhotoPath).exists())) {
                // viewerMode is parsed from the options string: 0 opens the internal viewer, 1 an
                // external viewer, 2 the external editor and 3 the chooser dialog. Other values do
                // nothing.
                int photoViewerMode = Integer.valueOf(prefs.photoOptions.viewerMode);
                if (photoViewerMode == 0) {
                    openPhotoViewer();
                } else if (photoViewerMode == 1) {
                    openExternalViewer();
                } else if (photoViewerMode == 2) {
                    openExternalEditor();
                } else if (photoViewerMode == 3) {
                    showViewerDialog();
                }
            }
        }
    }
            );
    cameraCaptureLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            analytics.recordTouch();
            takePicture();
        }
    }
            );
    cameraSettingsLayout.setOnClickListener(new View.OnClickListener() {
        @SuppressLint("NewApi")
		@Override
        public void onClick(View v) {
            analytics.recordTouch();
            toggleSettingsPanel();
        }
    }
            );
    // The POI editor returns through request 106, which refreshes the location data whatever the
    // result.
    pinPoiOrCrossButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            analytics.recordTouch();
            Intent t_intent = new Intent();
            t_intent.setClass(MainActivity.this, EditPoiActivity.class);
            startActivityForResult(t_intent, 106);
            recordInteraction();
        }
    }
            );
    paintStyleButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            analytics.recordTouch();
            paintStyleMenu.showMenu();
        }
    }
            );
    // Signature and file-naming screens use request codes 108 and 107, which onActivityResult
    // passes on without a branch of its own.
    signatureStampButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent t_intent = new Intent();
            t_intent.setClass(MainActivity.this, SignatureStampActivity.class);
            startActivityForResult(t_intent, 108);
            recordInteraction();
        }
    }
            );
    fileNamingButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent t_intent = new Intent();
            t_intent.setClass(MainActivity.this, FileNamingActivity.class);
            startActivityForResult(t_intent, 107);
            recordInteraction();
        }
    }
            );
    // The folder picker gets the current folder in 'folder_path' and returns the new one under the
    // same key through request 104.
    folderSelectButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent t_intent = new Intent();
            t_intent.setClass(MainActivity.this, FolderSelectActivity.class);
            Bundle t_bundle = new Bundle();
            t_bundle.putString("folder_path", folderManager.getSaveFolder());
            t_intent.putExtras(t_bundle);
            startActivityForResult(t_intent, 104);
        }
    }
            );
    // Show the top and bottom bars, hide the collapsed bar
    showHide2Button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            analytics.recordTouch();
            // The bottom bar becomes visible as its slide starts, the collapsed bar is set GONE
            // when its slide ends, and the top bar is set visible when its slide ends.
            Animation slideUpShow = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.slide_up_show
            );
            slideUpShow.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    botBarLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }
            }
            );
            botBarLayout.startAnimation(slideUpShow);
            Animation slideDownHide = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.slide_down_hide
            );
            slideDownHide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    botBar2Layout.setVisibility(View.GONE);
                }
            }
            );
            botBar2Layout.startAnimation(slideDownHide);
            Animation slideDownShow = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.slide_down_show
            );
            slideDownShow.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    topBarLayout.setVisibility(View.VISIBLE);
                }
            }
            );
            topBarLayout.startAnimation(slideDownShow);
            isTopBarVisible = true;
        }
    }
            );

    // Hide the top and bottom bars, show the collapsed bar
    showHideButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            analytics.recordTouch();
            // The bottom and top bars are set GONE only when their slides end, so the slide-out
            // stays visible; the collapsed bar becomes visible as its slide starts.
            Animation slideDownHide = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.slide_down_hide
            );
            slideDownHide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    botBarLayout.setVisibility(View.GONE);
                }
            }
            );
            botBarLayout.startAnimation(slideDownHide);
            Animation slideUpShow = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.slide_up_show
            );
            slideUpShow.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    botBar2Layout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            }
            );
            botBar2Layout.startAnimation(slideUpShow);
            Animation slideUpHide = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.slide_up_hide
            );
            slideUpHide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    topBarLayout.setVisibility(View.GONE);
                }
            }
            );
            topBarLayout.startAnimation(slideUpHide);
            isTopBarVisible = false;
        }
    }
            );
    // Measures the bottom bar once, on the first pre-draw after layout, because getHeight returns
    // 0 before layout. A height of zero or less falls back to 48 dp, and thumbnails are scaled to
    // this value. Returning true lets drawing go on.
    layoutMain.getViewTreeObserver().addOnPreDrawListener(
            new ViewTreeObserver.OnPreDrawListener() {
                @SuppressLint("NewApi")
                @Override
                public boolean onPreDraw() {
                    // The listener stays registered, but this flag limits the measurement to the
                    // first pass.
                    if (isBarHeightMeasured == false) {
                        bottomBarHeight = botBarLayout.getHeight();
                        if (bottomBarHeight <= 0) {
                            bottomBarHeight = DensityUtils.dpToPx(MainActivity.this, 48);
                        }
                        isBarHeightMeasured = true;
                    }
                    return true;
                }
            }
    );
}

    /**
     * ACTION_DOWN first closes an open right panel, else an open left panel, and starts a focus
     * tap only when both are closed. A tap that closed a panel therefore never focuses, because
     * isFocusing stays false for its ACTION_UP.
     */
    public boolean handleTouchFocus(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Close Right Panel
                if (rightPanelToggle.panelView != null) {
                    rightPanelToggle.closePanel();
                }
                // Close Left Panel
                else if (leftPanelToggle.panelView != null) {
                    leftPanelToggle.closePanel();
                }
                // Start Focusing
                else if ((cameraController.focusModes != null)
                        && (!isFocusLocked)) {
                    // Focus taps start only when the camera reports focus modes and no autofocus
                    // is running; the frame turns white and jumps to the finger.
                    focusView.focusImage.setImageDrawable(getResources()
                            .getDrawable(R.drawable.focus_rect_white));
                    focusView.moveTo((int) event.getX(),
                            (int) event.getY());
                    isFocusing = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // While the finger moves, the frame follows it, unless autofocus has locked.
                if (isFocusing && !isFocusLocked) {
                    focusView.moveTo((int) event.getX(),
                            (int) event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
                // Lifting the finger starts autofocus at that point unless a capture or another
                // autofocus is running. isFocusLocked then blocks new captures and focus requests
                // until the callback clears it. isFocusing is cleared in either case.
                if (isFocusing) {
                    if (!isCapturing && !isFocusLocked) {
                        if (cameraController.camera != null) {
                            isFocusLocked = true;
                            cameraController.setFocusArea((int) event.getX(),
                                    (int) event.getY());
                            cameraController.camera
                                    .autoFocus(new Camera.AutoFocusCallback() {
                                        @Override
                                        public void onAutoFocus(boolean success, Camera camera) {
                                            // Runs when autofocus ends. It unlocks, then paints
                                            // the frame green or red and plays the matching sound
                                            // when soundEnabled is 1 and the pool still exists.
                                            isFocusLocked = false;
                                            if (success) {
                                                focusView.focusImage.setImageDrawable(getResources().getDrawable(R.drawable.focus_rect_green));
                                                if (Integer.valueOf(prefs.photoOptions.soundEnabled) == 1) {
                                                    if (soundPool != null) {
                                                        soundPool.play(soundIds
                                                                .get("focus_success"), 1.0f, 1.0f, 0, 0, 1.0f);
                                                    }
                                                }
                                            } else {
                                                focusView.focusImage.setImageDrawable(getResources().getDrawable(R.drawable.focus_rect_red));
                                                if (Integer.valueOf(prefs.photoOptions.soundEnabled) == 1) {
                                                    if (soundPool != null) {
                                                        soundPool.play(soundIds
                                                                .get("focus_fail"), 1.0f, 1.0f, 0, 0, 1.0f);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    );
                        }
                    }
                    isFocusing = false;
                }
                break;
        }
        // The touch listener ignores this return value and returns true itself.
        return false;
    }
    /**
     * Pinch zoom for the camera. It keeps a continuous factor in currentZoom and snaps it to an
     * index in cameraController.zoomRatios in the direction of the gesture.
     */
    public class ZoomGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(final ScaleGestureDetector detector) {
            // Hides the focus frame and shows the zoom indicator. Clearing isFocusing keeps the
            // finger lift at the end of the pinch from starting autofocus.
            focusView.focusImage.setVisibility(View.INVISIBLE);
            focusView.zoomIndicator.setVisibility(View.VISIBLE);
            isFocusing = false;
            return true;
        }

        @Override
        public boolean onScale(final ScaleGestureDetector detector) {
            // Multiplies currentZoom by the gesture's step and clamps it to the allowed range,
            // then recomputes the step from the clamped value, so at a limit the step becomes 1
            // and nothing is applied. Example: maxZoom 4, currentZoom 3.8 and step 1.1 give 4.18,
            // which is clamped to 4 with step 4 / 3.8 ≈ 1.05.
            float scaleFactor = detector.getScaleFactor();
            final float previousZoom = currentZoom;
            currentZoom *= scaleFactor;
            if (currentZoom > maxZoom) {
                currentZoom = maxZoom;
                scaleFactor = maxZoom / previousZoom;
            } else if (currentZoom < minZoom) {
                currentZoom = minZoom;
                scaleFactor = minZoom / previousZoom;
            }
            float newZoom = currentZoom;
            // Search Nearest Supported Zoom Level
            if (scaleFactor > 1) {
                for (int i = 0; i <= cameraController.maxZoom; i++) {
                    if (newZoom <= cameraController.zoomRatios.get(i)) {
                        cameraController.zoomValue = i;
                        break;
                    }
                }
            } else if (scaleFactor < 1) {
                for (int i = cameraController.maxZoom; i >= 0; i--) {
                    if (newZoom >= cameraController.zoomRatios.get(i)) {
                        cameraController.zoomValue = i;
                        break;
                    }
                }
            }
            // Apply
            if (scaleFactor != 1.0) {
                Camera.Parameters params = cameraController.camera.getParameters();
                params.setZoom(cameraController.zoomValue);
                cameraController.camera.setParameters(params);
                focusView.zoomIndicator.zoomValue = cameraController.zoomRatios.get(params.getZoom());
                focusView.zoomIndicator.invalidate();
            }
            return true;
        }

        @Override
        public void onScaleEnd(final ScaleGestureDetector detector) {
            focusView.zoomIndicator.setVisibility(View.INVISIBLE);
            // The preview view's width is the surface's height and its height is the surface's
            // width (see resizePreview), so this puts the focus frame back at the preview's
            // centre.
            focusView.moveTo(cameraController.surfaceHeight / 2, cameraController.surfaceWidth / 2);
            focusView.focusImage.setImageDrawable(getResources().getDrawable(R.drawable.focus_rect_white));
            focusView.focusImage.setVisibility(View.VISIBLE);
            super.onScaleEnd(detector);
        }
    }

    /**
     * Formats to one decimal, with an explicit plus sign for positive values: 0.5 gives '+0.5',
     * -0.5 gives '-0.5' and 0 gives '0.0'. String.format uses the default locale, so the decimal
     * separator may be a comma.
     */
    public String formatSignedFloat(float value) {
        if (value > 0) {
            return String.format("+%.1f", value);
        } else {
            return String.format("%.1f", value);
        }
    }

    /**
     * Receives the JPEG, writes it to the '[org]' path on the UI thread, then runs savePhoto on an
     * AsyncTask. onPostExecute either hands the result to ImageSaveActivity or restarts the
     * preview for the next shot.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The orientation at the moment the JPEG arrives is frozen into cameraOrientation.
            // savePhoto and the thumbnail code read this copy rather than currentOrientation,
            // which the sensor may keep changing.
            cameraOrientation = currentOrientation;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                if (Integer.valueOf(prefs.photoOptions.soundEnabled) == 1) {
                    if (soundPool != null) {
                        soundPool.play(soundIds.get("take_picture"), 1.0f, 1.0f, 0, 0, 1.0f);
                    }
                }
                // prepareOutputPaths chooses both the '[org]' and '[map]' names up front. The
                // camera's bytes are then written unchanged to the '[org]' path.
                prepareOutputPaths();
                Boolean result = saveBytesToFile(data, originalPhotoPath);
                // On a failed write, the preview restarts and the capture state clears at once,
                // with no hide message.
                if (!result) {
                    ToastUtils.showToast(MainActivity.this, getString(R.string.status_save_image_failed));
                    cameraController.startPreview();
                    cameraController.previewing = true;
                    isCapturing = false;
                    progressCircleLayout.setVisibility(View.INVISIBLE);
                } else {
                    // pictureData must stay set until savePhoto has decoded it on the background
                    // thread; onPostExecute clears it.
                    pictureData = data;
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            savePhoto();
                            return (null);
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            // Image-capture launch: the files are scanned and ImageSaveActivity
                            // (request 101) decides whether the photo is kept. The preview is not
                            // restarted here, and the spinner is hidden at once.
                            if (isImageCaptureIntent) {
                                scanSavedPhotos();
                                startImageSaveActivity();
                                pictureData = null;
                                cameraController.previewing = false;
                                thumbnailBitmap = null;
                                isCapturing = false;
                                locationHolder.unlockLocation();
                                progressCircleLayout.setVisibility(View.INVISIBLE);
                                if (isFileNameTruncated) {
                                    Toast.makeText(
                                            getApplicationContext(),
                                            getString(R.string.FFA_filename_too_long_auto_trucated),
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // The counter used in file names advances only after a normal
                                // save. A shot saved with '00007' leaves cumulativeValue at '8'
                                // for the next shot.
                                if (prefs.cumulativeEnabled) {
                                    prefs.cumulativeValue = String.valueOf(Integer
                                            .valueOf(prefs.cumulativeValue) + 1);
                                    prefs.saveCounters();
                                }
                                scanSavedPhotos();
                                pictureData = null;
                                // Back on the UI thread, the preview restarts and the thumbnail
                                // built by savePhoto is shown.
                                cameraController.startPreview();
                                cameraController.previewing = true;
                                updateThumbnail();
                                locationHolder.unlockLocation();
                                // onDestroy clears the handler when the screen was left meanwhile.
                                if (hideHandler != null) {
                                    // isCapturing stays true until this message is handled 1000 ms
                                    // after the save finishes. New captures and focus requests
                                    // wait for that second.
                                    Message msg = hideHandler.obtainMessage();
                                    msg.what = 0x303;
                                    msg.arg1 = 0;
                                    msg.arg2 = 0;
                                    hideHandler.sendMessageDelayed(msg, 1000);
                                }
                                if (isFileNameTruncated) {
                                    ToastUtils
                                            .showToast(
                                                    MainActivity.this,
                                                    getString(R.string.FFA_filename_too_long_auto_trucated)
                                            );
                                }
                            }
                            super.onPostExecute(result);
                        }

                        @Override
                        protected void onPreExecute() {
                            // lockLocation runs on the UI thread before savePhoto starts, and
                            // unlockLocation runs in onPostExecute, so the two calls bracket the
                            // background save.
                            locationHolder.lockLocation();
                            super.onPreExecute();
                        }
                    }.execute();
                }
            } else {
                // Storage is no longer mounted: an analytics event is recorded and the preview
                // restarts, but no file is written.
                analytics.trackEvent(1);
                cameraController.startPreview();
                cameraController.previewing = true;
            }
        }
    };

    /**
     * Both volume methods do nothing when the application holds no AudioManager.
     */
    void saveVolume() {
        AudioManager audioManager = getAudioManager();
        if (audioManager != null) {
            savedVolume = audioManager
                    .getStreamVolume(AudioManager.STREAM_SYSTEM);
        }
    }

    void restoreVolume() {
        AudioManager audioManager = getAudioManager();
        if (audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, savedVolume,
                    0);
        }
    }

    /**
     * Returns null when the asset cannot be opened or read. BitmapFactory also returns null for
     * data it cannot decode.
     */
    public Bitmap loadAssetBitmap(String fileName) {
        Bitmap bitmap = null;
        InputStream inStream = null;
        try {
            inStream = getAssets().open(fileName);
            bitmap = BitmapFactory.decodeStream(inStream);
            inStream.close();
        } catch (IOException e) {
        }
        return bitmap;
    }

    /**
     * Sets the system stream to 0, or back to the volume saved in onResume. Flags 0 means no
     * volume UI appears.
     */
    public void setMute(Boolean flag) {
        AudioManager mAudioMgr = getAudioManager();
        if (mAudioMgr != null) {
            if (flag) {
                mAudioMgr.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
            } else {
                mAudioMgr.setStreamVolume(AudioManager.STREAM_SYSTEM, savedVolume,
                        0);
            }
        }
    }

    /**
     * The AudioManager is taken from the MyApplication instance.
     */
    private AudioManager getAudioManager() {
        return ((MyApplication) getApplication()).audioManager;
    }

    /**
     * soundEnabled is a numeric string: 1 unmutes the system stream and any other number mutes it.
     */
    public void updateMuteState() {
        int t_soundOn = Integer.valueOf(prefs.photoOptions.soundEnabled);
        if (t_soundOn == 1) {
            setMute(false);
        } else {
            setMute(true);
        }
    }

    /**
     * Decodes a file into a small bitmap turned upright by its EXIF orientation. The bounds are
     * read first to choose the sample size, then the full decode runs with it. maxWidth and
     * maxHeight only reach calculateSampleSize.
     */
    public Bitmap loadSampledBitmap(String path, int maxWidth, int maxHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateSampleSize(options, maxWidth,
                maxHeight);

        // Orientation 6 becomes 90 degrees, 3 becomes 180 and 8 becomes 270. Normal or other
        // values leave the bitmap unrotated, and an IOException while reading the tags is logged
        // and also leaves it unrotated.
        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            String oriString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (Integer.valueOf(oriString) == ExifInterface.ORIENTATION_NORMAL) {
                orientation = 0;
            } else if (Integer.valueOf(oriString) == ExifInterface.ORIENTATION_ROTATE_90) {
                orientation = 90;
            } else if (Integer.valueOf(oriString) == ExifInterface.ORIENTATION_ROTATE_180) {
                orientation = 180;
            } else if (Integer.valueOf(oriString) == ExifInterface.ORIENTATION_ROTATE_270) {
                orientation = 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // A failed decode returns null. A rotated result is a new bitmap, and an unrotated one is
        // returned as decoded.
        Bitmap oldBitmap = BitmapFactory.decodeFile(path, options);
        Bitmap decodedBitmap = null;
        if (oldBitmap != null) {
            if (orientation > 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                decodedBitmap = Bitmap.createBitmap(oldBitmap, 0, 0, oldBitmap.getWidth(),
                        oldBitmap.getHeight(), matrix, true);
            } else {
                decodedBitmap = oldBitmap;
            }
        } else {
            decodedBitmap = oldBitmap;
        }
        return decodedBitmap;
    }

    // The sample size depends only on the pixel count of the source image
    public static int calculateSampleSize(BitmapFactory.Options options,
                                          int maxWidth, int maxHeight) {
        // Example: 4000×3000 = 12,000,000 pixels exceeds 8,388,608 and gets 32. 1920×1080 =
        // 2,073,600 falls between 524,288 and 2,097,152 and gets 8. Images of at most 524,288
        // pixels still get 4.
        if (options.outWidth * options.outHeight > 33554432) {
            return 64;
        } else if (options.outWidth * options.outHeight > 8388608) {
            return 32;
        } else if (options.outWidth * options.outHeight > 2097152) {
            return 16;
        } else if (options.outWidth * options.outHeight > 524288) {
            return 8;
        } else {
            return 4;
        }
    }

    /**
     * Opens ImageSaveActivity with request 101 on the file the caller would receive: mapPhotoPath
     * in split mode, whatever saveMode is, and originalPhotoPath otherwise. Holding the lock makes
     * this wait until a running savePhoto has set those fields.
     */
    public void startImageSaveActivity() {
        synchronized (locationHolder.locationData) {
            if (useSplitSave) {
                if (saveMode == 1) {
                    Intent t_intent = new Intent();
                    t_intent.setClass(MainActivity.this,
                            ImageSaveActivity.class);
                    Bundle t_bundle = new Bundle();
                    t_bundle.putString("photo_path", mapPhotoPath);
                    t_intent.putExtras(t_bundle);
                    startActivityForResult(t_intent, 101);
                } else {
                    Intent t_intent = new Intent();
                    t_intent.setClass(MainActivity.this,
                            ImageSaveActivity.class);
                    Bundle t_bundle = new Bundle();
                    t_bundle.putString("photo_path", mapPhotoPath);
                    t_intent.putExtras(t_bundle);
                    startActivityForResult(t_intent, 101);
                }
            } else {
                Intent t_intent = new Intent();
                t_intent.setClass(MainActivity.this, ImageSaveActivity.class);
                Bundle t_bundle = new Bundle();
                t_bundle.putString("photo_path", originalPhotoPath);
                t_intent.putExtras(t_bundle);
                startActivityForResult(t_intent, 101);
            }
        }
    }

    @SuppressLint("NewApi")
    public void savePhoto() {
        // Runs on the AsyncTask thread and keeps the locationData lock for the whole save, so the
        // stamp and the GPS tags read the same location. It writes EXIF to the original, chooses
        // split mode, then either decodes, stamps, saves and tags a copy, or only builds a
        // thumbnail.
        synchronized (locationHolder.locationData) {
            // exifMode 0 writes only the orientation tag; any other value also writes GPS tags
            // from the current location.
            int exifMode = Integer.valueOf(prefs.photoOptions.exifMode);
            if (exifMode == 0) {
                writeExifAttributes(originalPhotoPath, true, false);
            } else {
                writeExifAttributes(originalPhotoPath, true, true);
            }
            saveMode = Integer.valueOf(prefs.photoOptions.splitMode);
            // Only the STANDARD edition recomputes useSplitSave: exifMode 1 or 2 together with
            // splitMode 0 or 1 stamps a copy. For example, exifMode 0 turns splitting off and only
            // the '[org]' file remains. Other editions keep the field's current value, true by
            // default.
            if (AppConstants.edition == ResourceConstants.STANDARD) {
                useSplitSave = (exifMode == 1 || exifMode == 2)
                        && (saveMode == 0 || saveMode == 1);
            }
            if (useSplitSave) {
                Bitmap drawnBitmap = null;
                // Drawing on a Canvas needs a mutable bitmap. From API 11 (HONEYCOMB), inMutable
                // asks the decoder for one; on older versions an immutable result is made mutable
                // through copyBitmapViaFile. RGB_565 uses 2 bytes per pixel instead of the 4 of
                // ARGB_8888.
                if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
                    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                    decodeOptions.inMutable = true;
                    decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                    drawnBitmap = BitmapFactory.decodeByteArray(pictureData,
                            0,
                            pictureData.length,
                            decodeOptions
                    );
                } else {
                    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                    decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                    drawnBitmap = BitmapFactory.decodeByteArray(pictureData,
                            0,
                            pictureData.length,
                            decodeOptions
                    );
                    if (!drawnBitmap.isMutable()) {
                        drawnBitmap = copyBitmapViaFile(drawnBitmap);
                    }
                }
                Canvas drawingCanvas = new Canvas(drawnBitmap);
                // With mirrorFlag 1, the 90 and 270 codes (6 and 8) swap, so a shot taken at code
                // 8 is stamped as code 6, while 1 and 3 stay. createThumbnail,
                // createThumbnailFromBytes and writeExifAttributes apply the same swap.
                int mirrorFlag = Integer.valueOf(prefs.photoOptions.mirrorFlag);
                int finalOrientation = cameraOrientation;
                if (mirrorFlag == 1) {
                    if (cameraOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        finalOrientation = ExifInterface.ORIENTATION_ROTATE_90;
                    } else if (cameraOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        finalOrientation = ExifInterface.ORIENTATION_ROTATE_270;
                    }
                }
                // Every stamp option is copied from prefs into a fresh StampSettings for this one
                // draw.
                StampSettings ss = new StampSettings();
                ss.fontSize = prefs.stampFontSize;
                ss.fontColor = prefs.stampFontColor;
                ss.backgroundColor = prefs.stampBgColor;
                ss.backgroundAlpha = prefs.stampBgAlpha;
                ss.shadowEnabled = prefs.stampShadowEnabled;
                ss.mode = prefs.stampMode;
                ss.shadowColor = prefs.stampShadowColor;
                ss.shadowRadius = prefs.stampShadowRadius;
                ss.outlineWidth = prefs.stampOutlineWidth;
                ss.outlineColor = prefs.stampOutlineColor;
                ss.textAlign = prefs.stampTextAlign;
                ss.lineSpacing = prefs.stampLineSpacing;
                ss.paddingLeft = prefs.stampPaddingLeft;
                ss.paddingTop = prefs.stampPaddingTop;
                ss.paddingRight = prefs.stampPaddingRight;
                ss.paddingBottom = prefs.stampPaddingBottom;
                ss.maxWidth = prefs.stampMaxWidth;
                ss.maxHeight = prefs.stampMaxHeight;
                ss.boldEnabled = prefs.stampBold;
                ss.italicEnabled = prefs.stampItalic;
                ss.underlineEnabled = prefs.stampUnderline;
                ss.strikeEnabled = prefs.stampStrike;
                ss.typefaceIndex = prefs.stampTypeface;
                ss.logoEnabled = prefs.stampLogoEnabled;
                ss.logoSize = prefs.stampLogoSize;
                ss.logoPosition = prefs.stampLogoPosition;
                ss.iconEnabled = prefs.stampIconEnabled;
                ss.iconSize = prefs.stampIconSize;
                ss.iconPosition = prefs.stampIconPosition;
                ss.alignmentMode = prefs.stampAlignMode;
                // The stamp is drawn straight onto the decoded photo, using the shared overlay
                // paints, the current location data and the corrected orientation.
                StampRenderer.drawStamp(true,
                        drawingCanvas,
                        overlayRenderer,
                        locationHolder.locationData,
                        finalOrientation,
                        ss
                );
                // The thumbnail is taken from the stamped bitmap before that bitmap is saved and
                // recycled.
                createThumbnail(drawnBitmap);
                // A failed save shows a toast and leaves drawnBitmap unrecycled and lastPhotoPath
                // unchanged.
                Boolean result = saveBitmapToFile(drawnBitmap, mapPhotoPath);
                if (result == false) {
                    ToastUtils.showToast(MainActivity.this,
                            getString(R.string.status_save_image_failed));
                } else {
                    // The large pixel buffer is recycled before the EXIF copy, and System.gc is
                    // requested right after.
                    if (!drawnBitmap.isRecycled()) {
                        drawnBitmap.recycle();
                    }
                    System.gc();
                    // The stamped file is a new JPEG encode of a bitmap, so the original's EXIF
                    // tags, including the orientation and GPS written above, are copied onto it.
                    copyExifTags(originalPhotoPath, mapPhotoPath);
                    // saveMode 1 keeps only the stamped file and deletes the '[org]' original;
                    // other modes keep both. In either case the stamped file becomes the last
                    // photo.
                    if (saveMode == 1) {
                        new File(originalPhotoPath).delete();
                        lastPhotoPath = mapPhotoPath;
                    } else {
                        lastPhotoPath = mapPhotoPath;
                    }
                }
            } else {
                // Without stamping, the thumbnail comes straight from the JPEG bytes and the
                // '[org]' file becomes the last photo.
                createThumbnailFromBytes(pictureData);
                lastPhotoPath = originalPhotoPath;
            }
        }
    }

    /**
     * Squeezes the photo into a square bottomBarHeight on each side, without keeping its aspect
     * ratio, then rotates the small bitmap by the corrected orientation; for example, a 64×64
     * thumbnail at code 6 turns 90 degrees.
     */
    public void createThumbnail(Bitmap pictureBitmap) {
        thumbnailBitmap = Bitmap.createScaledBitmap(pictureBitmap,
                bottomBarHeight, bottomBarHeight, false);
        Matrix matrix = new Matrix();
        int mirrorFlag = Integer.valueOf(prefs.photoOptions.mirrorFlag);
        int finalOrientation = cameraOrientation;
        if (mirrorFlag == 1) {
            if (cameraOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                finalOrientation = ExifInterface.ORIENTATION_ROTATE_90;
            } else if (cameraOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                finalOrientation = ExifInterface.ORIENTATION_ROTATE_270;
            }
        }
        // Codes other than 1, 3, 6 and 8 leave the matrix empty, so the square is not rotated.
        if (finalOrientation == ExifInterface.ORIENTATION_NORMAL) {
            matrix.postRotate(0);
        } else if (finalOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.postRotate(270);
        } else if (finalOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix.postRotate(180);
        } else if (finalOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix.postRotate(90);
        }
        thumbnailBitmap = Bitmap.createBitmap(thumbnailBitmap, 0, 0,
                thumbnailBitmap.getWidth(), thumbnailBitmap.getHeight(),
                matrix, true);
    }

    /**
     * Decodes the JPEG bytes twice, bounds first to get a sample size and then for real, and
     * rotates the result as createThumbnail does. The length comes from the pictureData field, so
     * the argument must be that same array.
     */
    public void createThumbnailFromBytes(byte[] pictureData) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = true;

        // With inJustDecodeBounds set, this call returns null and only fills options.outWidth and
        // outHeight.
        thumbnailBitmap = BitmapFactory.decodeByteArray(pictureData, 0,
                this.pictureData.length, options);
        options.inSampleSize = calculateSampleSize(options, bottomBarHeight,
                bottomBarHeight);
        options.inJustDecodeBounds = false;
        thumbnailBitmap = BitmapFactory.decodeByteArray(pictureData, 0,
                this.pictureData.length, options);
        Matrix matrix = new Matrix();
        int mirrorFlag = Integer.valueOf(prefs.photoOptions.mirrorFlag);
        int finalOrientation = cameraOrientation;
        if (mirrorFlag == 1) {
            if (cameraOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                finalOrientation = ExifInterface.ORIENTATION_ROTATE_90;
            } else if (cameraOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                finalOrientation = ExifInterface.ORIENTATION_ROTATE_270;
            }
        }
        if (finalOrientation == ExifInterface.ORIENTATION_NORMAL) {
            matrix.postRotate(0);
        } else if (finalOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.postRotate(270);
        } else if (finalOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix.postRotate(180);
        } else if (finalOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix.postRotate(90);
        }
        thumbnailBitmap = Bitmap.createBitmap(thumbnailBitmap, 0, 0,
                thumbnailBitmap.getWidth(), thumbnailBitmap.getHeight(),
                matrix, true);
    }

    /**
     * Sends the files this capture left on disk to the media scanner: only '[map]' when saveMode 1
     * deleted the original, both files in other split modes, and only '[org]' without splitting.
     */
    public void scanSavedPhotos() {
        synchronized (locationHolder.locationData) {
            if (useSplitSave) {
                if (saveMode == 1) {
                    scanMediaFiles(mapPhotoPath, null);
                } else {
                    scanMediaFiles(originalPhotoPath, mapPhotoPath);
                }
            } else {
                scanMediaFiles(originalPhotoPath, null);
            }
        }
    }

    /**
     * Removes the same set of files scanSavedPhotos reports. Each MediaStore row, matched on its
     * DATA path, is deleted only after the file delete succeeded.
     */
    public void deleteSavedFiles() {
        synchronized (locationHolder.locationData) {
            if (useSplitSave) {
                if (saveMode == 1) {
                    if (new File(mapPhotoPath).delete()) {
                        getContentResolver()
                                .delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        MediaStore.Images.Media.DATA + "=?",
                                        new String[]{mapPhotoPath}
                                );
                    }
                } else {
                    if (new File(originalPhotoPath).delete()) {
                        getContentResolver()
                                .delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        MediaStore.Images.Media.DATA + "=?",
                                        new String[]{originalPhotoPath}
                                );
                    }
                    if (new File(mapPhotoPath).delete()) {
                        getContentResolver()
                                .delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        MediaStore.Images.Media.DATA + "=?",
                                        new String[]{mapPhotoPath}
                                );
                    }
                }
            } else {
                if (new File(originalPhotoPath).delete()) {
                    getContentResolver()
                            .delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    MediaStore.Images.Media.DATA + "=?",
                                    new String[]{originalPhotoPath}
                            );
                }
            }
        }
    }

    /**
     * Finds the most recently modified image file directly inside the save folder and decodes a
     * rotated thumbnail of it. A missing, unreadable or empty folder, or one without a matching
     * file, clears lastPhotoPath and thumbnailBitmap.
     */
    public void loadLatestPhoto() {
        File dirFile = new File(folderManager.getSaveFolder());
        File[] filesList = dirFile.listFiles();
        if (filesList == null) {
            lastPhotoPath = "";
            thumbnailBitmap = null;
        } else {
            if (filesList.length == 0) {
                lastPhotoPath = "";
                thumbnailBitmap = null;
            } else {
                File latestFile = null;
                for (int i = 0; i < filesList.length; i++) {
                    // Directories are skipped. Until a first match is found, each file is tested
                    // only for its extension. After that, a file must be strictly newer than the
                    // current pick and have a matching extension, so a newer non-image never
                    // replaces the pick.
                    if (!filesList[i].isDirectory()) {
                        if (latestFile == null) {
                            String t_filePath = filesList[i].getName();
                            // The extension is everything after the last dot. A name without a dot
                            // gives lastIndexOf -1 and so uses the whole name. The allowed sets
                            // are all formats (jpg, jpeg, gif, png, bmp, plus webp from API 14),
                            // jpeg with png, or jpeg only.
                            int t_dotIndex = t_filePath.lastIndexOf(".");
                            String t_extension = t_filePath
                                    .substring(t_dotIndex + 1);
                            if (AppConstants.imageFormats == ActivityDefaults.FORMATS_ALL) {
                                if (t_extension.equalsIgnoreCase("jpg")
                                        || t_extension.equalsIgnoreCase("jpeg")) {
                                    latestFile = filesList[i];
                                }
                                if (t_extension.equalsIgnoreCase("gif")) {
                                    latestFile = filesList[i];
                                }
                                if (t_extension.equalsIgnoreCase("png")) {
                                    latestFile = filesList[i];
                                }
                                if (t_extension.equalsIgnoreCase("bmp")) {
                                    latestFile = filesList[i];
                                }
                                if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                    if (t_extension.equalsIgnoreCase("webp")) {
                                        latestFile = filesList[i];
                                    }
                                }
                            } else if (AppConstants.imageFormats == ActivityDefaults.FORMATS_JPEG_PNG) {
                                if (t_extension.equalsIgnoreCase("jpg")
                                        || t_extension.equalsIgnoreCase("jpeg")) {
                                    latestFile = filesList[i];
                                }
                                if (t_extension.equalsIgnoreCase("png")) {
                                    latestFile = filesList[i];
                                }
                            } else {
                                if (t_extension.equalsIgnoreCase("jpg")
                                        || t_extension.equalsIgnoreCase("jpeg")) {
                                    latestFile = filesList[i];
                                }
                            }
                        } else {
                            if (latestFile.lastModified() < filesList[i]
                                    .lastModified()) {
                                String t_filePath = filesList[i].getName();
                                int t_dotIndex = t_filePath.lastIndexOf(".");
                                String t_extension = t_filePath
                                        .substring(t_dotIndex + 1);
                                if (AppConstants.imageFormats == ActivityDefaults.FORMATS_ALL) {
                                    if (t_extension.equalsIgnoreCase("jpg")
                                            || t_extension
                                            .equalsIgnoreCase("jpeg")) {
                                        latestFile = filesList[i];
                                    }
                                    if (t_extension.equalsIgnoreCase("gif")) {
                                        latestFile = filesList[i];
                                    }
                                    if (t_extension.equalsIgnoreCase("png")) {
                                        latestFile = filesList[i];
                                    }
                                    if (t_extension.equalsIgnoreCase("bmp")) {
                                        latestFile = filesList[i];
                                    }
                                    if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                        if (t_extension.equalsIgnoreCase("webp")) {
                                            latestFile = filesList[i];
                                        }
                                    }
                                } else if (AppConstants.imageFormats == ActivityDefaults.FORMATS_JPEG_PNG) {
                                    if (t_extension.equalsIgnoreCase("jpg")
                                            || t_extension
                                            .equalsIgnoreCase("jpeg")) {
                                        latestFile = filesList[i];
                                    }
                                    if (t_extension.equalsIgnoreCase("png")) {
                                        latestFile = filesList[i];
                                    }
                                } else {
                                    if (t_extension.equalsIgnoreCase("jpg")
                                            || t_extension
                                            .equalsIgnoreCase("jpeg")) {
                                        latestFile = filesList[i];
                                    }
                                }
                            }
                        }
                    }
                }
                if (latestFile == null) {
                    lastPhotoPath = "";
                    thumbnailBitmap = null;
                } else {
                    lastPhotoPath = latestFile.getAbsolutePath();
                    // The thumbnail is decoded in two passes, bounds first and then RGB_565 at the
                    // sample size from calculateSampleSize.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(latestFile
                            .getAbsolutePath(), options);
                    options.inSampleSize = calculateSampleSize(options,
                            bottomBarHeight, bottomBarHeight);
                    options.inJustDecodeBounds = false;
                    thumbnailBitmap = BitmapFactory.decodeFile(
                            latestFile.getAbsolutePath(), options);
                    // The EXIF code picks the rotation: 6 turns 90 degrees, 3 turns 180 and 8
                    // turns 270. A missing tag or an IOException keeps the normal orientation.
                    if (thumbnailBitmap != null) {
                        ExifInterface exif;
                        int orientation = ExifInterface.ORIENTATION_NORMAL;
                        try {
                            exif = new ExifInterface(
                                    latestFile.getAbsolutePath());
                            if (exif != null) {
                                String oriString = exif
                                        .getAttribute(ExifInterface.TAG_ORIENTATION);
                                if (oriString != null) {
                                    orientation = Integer.valueOf(oriString);
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Matrix matrix = new Matrix();
                        if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                            matrix.postRotate(0);
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                            matrix.postRotate(270);
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                            matrix.postRotate(180);
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                            matrix.postRotate(90);
                        }
                        thumbnailBitmap = Bitmap
                                .createBitmap(thumbnailBitmap, 0, 0,
                                        thumbnailBitmap.getWidth(),
                                        thumbnailBitmap.getHeight(), matrix,
                                        true);
                    } else {
                        // Files that cannot be decoded show the empty_photo drawable, while
                        // lastPhotoPath still points at them.
                        thumbnailBitmap = BitmapFactory.decodeResource(
                                this.getResources(), R.drawable.empty_photo);
                    }
                }
            }
        }
    }

    /**
     * Puts thumbnailBitmap into the bottom-bar image; null clears it. Callers run it on the UI
     * thread.
     */
    public void updateThumbnail() {
        if (thumbnailBitmap == null) {
            cameraPhotoImage.setImageBitmap(null);
        } else {
            cameraPhotoImage.setImageBitmap(thumbnailBitmap);
        }
    }

    /**
     * Rewrites EXIF tags of a saved JPEG in place: the orientation after mirror correction, plus
     * GPS position, altitude, provider and time from the current location. Any IOException ends
     * the method without a message.
     */
    public void writeExifAttributes(String photoPath, Boolean writeOrientation,
                                    Boolean writeGps) {
        try {
            ExifInterface exif = new ExifInterface(photoPath);
            if (writeOrientation) {
                int mirrorFlag = Integer.valueOf(prefs.photoOptions.mirrorFlag);
                int finalOrientation = cameraOrientation;
                if (mirrorFlag == 1) {
                    if (cameraOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        finalOrientation = ExifInterface.ORIENTATION_ROTATE_90;
                    } else if (cameraOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        finalOrientation = ExifInterface.ORIENTATION_ROTATE_270;
                    }
                }
                exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                        String.valueOf(finalOrientation)
                );
            }
            // GPS tags are written only when a location exists; without one the file gets only the
            // orientation tag.
            if (writeGps) {
                Location location = locationHolder.locationData.location;
                if (location != null) {
                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE,
                            toExifCoordinate(location.getLatitude())
                    );
                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE,
                            toExifCoordinate(location.getLongitude())
                    );
                    // The reference letters come from the sign, and exactly 0 counts as south or
                    // west. toExifCoordinate writes the values themselves as magnitudes.
                    if (location.getLatitude() > 0) {
                        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
                    } else {
                        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
                    }
                    if (location.getLongitude() > 0) {
                        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
                    } else {
                        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
                    }
                    if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD) {
                        if (location.hasAltitude()) {
                            double altitude = location.getAltitude();
                            // Altitude is written as a rational in truncated hundredths of a
                            // metre: 12.345 m becomes '1234/100' with reference '0'. Negative
                            // altitudes get reference '1'.
                            exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE,
                                    String.valueOf((int) (altitude * 100)) + "/100"
                            );
                            exif.setAttribute(
                                    ExifInterface.TAG_GPS_ALTITUDE_REF,
                                    String.valueOf((altitude >= 0) ? 0 : 1)
                            );
                        }
                    }
                    // The location provider name is stored in upper case as the GPS processing
                    // method.
                    if (location.getProvider() != null) {
                        exif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD,
                                location.getProvider().toUpperCase()
                        );
                    }
                    // Uses the location's own time when it is set, else the current time, split
                    // into a date and an hour-minute-second stamp in the device's time zone.
                    long timeStamp = 0;
                    if (location.getTime() != 0) {
                        timeStamp = location.getTime();
                    } else {
                        timeStamp = System.currentTimeMillis();
                    }
                    Date date = new Date(timeStamp);
                    String dateText = (String) android.text.format.DateFormat
                            .format("yyyy-MM-dd", date.getTime());
                    String timeText = (String) android.text.format.DateFormat
                            .format("kk:mm:ss", date.getTime());
                    exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, dateText);
                    exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, timeText);
                }
            }
            exif.saveAttributes();
        } catch (IOException e) {
        }
    }

    /**
     * Turns decimal degrees into the EXIF degrees, minutes and seconds triple, with seconds in
     * thousandths and each part truncated. 12.5 gives 12 degrees, 0.5 × 60 = 30 minutes and 0
     * seconds, written as '12/1,30/1,0/1000'. -12.5 gives the same string, because the sign goes
     * into the reference tag.
     */
    String toExifCoordinate(double coordinate) {
        if (coordinate > 0) {
            String ret = "";
            int degrees = (int) coordinate;
            ret += Integer.toString(degrees) + "/1,";
            double t_remains = coordinate % 1;
            double minutes = t_remains * 60;
            ret += Integer.toString((int) minutes) + "/1,";
            double seconds = minutes % 1 * 60000;
            ret += Integer.toString((int) seconds) + "/1000";
            return ret;
        } else {
            double t_coordinate = -coordinate;
            String ret = "";
            int degrees = (int) t_coordinate;
            ret += Integer.toString(degrees) + "/1,";
            double t_remains = t_coordinate % 1;
            double minutes = t_remains * 60;
            ret += Integer.toString((int) minutes) + "/1,";
            double seconds = minutes % 1 * 60000;
            ret += Integer.toString((int) seconds) + "/1000";
            return ret;
        }
    }

    /**
     * Sets the preview view's width to surfaceHeight and its height to surfaceWidth, swapping
     * them; onScaleEnd relies on the same swap to find the centre.
     */
    public void resizePreview() {
        FrameLayout.LayoutParams previewParams = (FrameLayout.LayoutParams) cameraController.surfaceView
                .getLayoutParams();
        previewParams.width = cameraController.surfaceHeight;
        previewParams.height = cameraController.surfaceWidth;
        cameraController.surfaceView.setLayoutParams(previewParams);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns the file-name piece for one slot key, or an empty string when the key is unknown or
     * its option is off; buildFileName then leaves that slot out.
     */
    String getFileNamePart(String key) {
        if (key.equals("custom1")) {
            if (prefs.custom1Enabled) {
                return prefs.custom1Text;
            }
        } else if (key.equals("custom2")) {
            if (prefs.custom2Enabled) {
                return prefs.custom2Text;
            }
        } else if (key.equals("custom3")) {
            if (prefs.custom3Enabled) {
                return prefs.custom3Text;
            }
        } else if (key.equals("cumulative")) {
            if (prefs.cumulativeEnabled) {
                try {
                    // The counter is zero-padded to five digits in the US locale, so '7' gives
                    // '00007'. If formatting throws NullPointerException or
                    // IllegalFormatException, the counter restarts at '1' and '00001' is used.
                    return String.format(Locale.US, "%05d",
                            Integer.valueOf(prefs.cumulativeValue)
                    );
                } catch (NullPointerException npe) {
                    prefs.cumulativeValue = "1";
                    return "00001";
                } catch (IllegalFormatException ife) {
                    prefs.cumulativeValue = "1";
                    return "00001";
                }
            }
        } else if (key.equals("datetime")) {
            if (prefs.datetimeEnabled) {
                // The date part is yyyyMMdd, followed by the weekday in parentheses when
                // weekEnabled is set. Then comes '_' and either a 24-hour kkmmss time or a 12-hour
                // hhmmss time with its AM/PM marker, all in local time.
                long currentTime = System.currentTimeMillis();
                Date date = new Date(currentTime);
                CharSequence cs;
                if (prefs.weekEnabled) {
                    cs = android.text.format.DateFormat.format("yyyyMMdd(E)",
                            date.getTime()
                    );
                } else {
                    cs = android.text.format.DateFormat.format("yyyyMMdd",
                            date.getTime()
                    );
                }
                CharSequence cs2;
                if (prefs.hour24Enabled) {
                    cs2 = android.text.format.DateFormat.format("kkmmss",
                            date.getTime()
                    );
                } else {
                    cs2 = android.text.format.DateFormat.format("hhmmss(aa)",
                            date.getTime()
                    );
                }
                return cs.toString() + "_" + cs2.toString();
            }
        } else if (key.equals("address")) {
            if (prefs.addressEnabled) {
                // Address parts run from country (line4) through admin area (line3) and city
                // (line2) to the first address line (line1), joined by '__'. A blank part becomes
                // its placeholder: with only line4 and line2 enabled, an empty country and the
                // city 'Town' give 'line4__Town'.
                boolean needsSeparator = false;
                String ret = "";
                if (prefs.locationEnabled) {
                    String t_countryName = "";
                    String t_adminArea = "";
                    String t_cityName = "";
                    String t_addressLine = "";
                    // With location on, the parts come from the live address under the
                    // locationData lock. Null parts, or a missing address, count as blank.
                    synchronized (locationHolder.locationData) {
                        if (locationHolder.locationData.address != null) {
                            t_countryName = locationHolder.locationData.address
                                    .getCountryName();
                            t_adminArea = AddressUtils
                                    .getAdminArea(locationHolder.locationData.address);
                            t_cityName = AddressUtils
                                    .getCityName(locationHolder.locationData.address);
                            t_addressLine = locationHolder.locationData.address
                                    .getAddressLine(0);
                            if (t_countryName == null) {
                                t_countryName = "";
                            }
                            if (t_adminArea == null) {
                                t_adminArea = "";
                            }
                            if (t_cityName == null) {
                                t_cityName = "";
                            }
                            if (t_addressLine == null) {
                                t_addressLine = "";
                            }
                        }
                    }
                    if (prefs.addressLine4Enabled) {
                        if (t_countryName.trim().length() == 0) {
                            t_countryName = "line4";
                        }
                        ret += t_countryName;
                        needsSeparator = true;
                    }
                    if (prefs.addressLine3Enabled) {
                        if (t_adminArea.trim().length() == 0) {
                            t_adminArea = "line3";
                        }
                        if (needsSeparator == true) {
                            ret += "__";
                        }
                        ret += t_adminArea;
                        needsSeparator = true;
                    }
                    if (prefs.addressLine2Enabled) {
                        if (t_cityName.trim().length() == 0) {
                            t_cityName = "line2";
                        }
                        if (needsSeparator == true) {
                            ret += "__";
                        }
                        ret += t_cityName;
                        needsSeparator = true;
                    }
                    if (prefs.addressLine1Enabled) {
                        if (t_addressLine.trim().length() == 0) {
                            t_addressLine = "line1";
                        }
                        if (needsSeparator == true) {
                            ret += "__";
                        }
                        ret += t_addressLine;
                        needsSeparator = true;
                    }
                } else {
                    // With location off, the fallback strings stored in prefs are used instead,
                    // with the same placeholders and separators.
                    String t_temp;
                    if (prefs.addressLine4Enabled) {
                        t_temp = prefs.countryFallback;
                        if (t_temp.trim().length() == 0) {
                            t_temp = "line4";
                        }
                        ret += t_temp;
                        needsSeparator = true;
                    }
                    if (prefs.addressLine3Enabled) {
                        t_temp = prefs.adminAreaFallback;
                        if (t_temp.trim().length() == 0) {
                            t_temp = "line3";
                        }
                        if (needsSeparator == true) {
                            ret += "__";
                        }
                        ret += t_temp;
                        needsSeparator = true;
                    }
                    if (prefs.addressLine2Enabled) {
                        t_temp = prefs.cityFallback;
                        if (t_temp.trim().length() == 0) {
                            t_temp = "line2";
                        }
                        if (needsSeparator == true) {
                            ret += "__";
                        }
                        ret += t_temp;
                        needsSeparator = true;
                    }
                    if (prefs.addressLine1Enabled) {
                        t_temp = prefs.addressFallback;
                        if (t_temp.trim().length() == 0) {
                            t_temp = "line1";
                        }
                        if (needsSeparator == true) {
                            ret += "__";
                        }
                        ret += t_temp;
                        needsSeparator = true;
                    }
                }
                return ret;
            }
        } else if (key.equals("latlng")) {
            // Coordinates appear as decimal 'lat_lng' rounded to 6 places, as DMS 'lat_lng', or
            // both joined by '__'. With location on but no location object, zeros are used.
            if (prefs.latlngEnabled) {
                boolean needsSeparator = false;
                String ret = "";
                if (prefs.locationEnabled) {
                    double t_latitude = 0;
                    double t_longitude = 0;
                    synchronized (locationHolder.locationData) {
                        if (locationHolder.locationData.location != null) {
                            t_latitude = locationHolder.locationData.location
                                    .getLatitude();
                            t_longitude = locationHolder.locationData.location
                                    .getLongitude();
                        }
                    }
                    if (prefs.latlngDecimalEnabled) {
                        String latlngDecimal = String
                                .valueOf(CoordinateFormatter.round(
                                        t_latitude,
                                        6))
                                + "_"
                                + String.valueOf(CoordinateFormatter
                                .round(t_longitude, 6));
                        ret += latlngDecimal;
                        needsSeparator = true;
                    }
                    if (prefs.latlngDmsEnabled) {
                        String latlngDms = CoordinateFormatter
                                .toDms(t_latitude) + "_"
                                + CoordinateFormatter.toDms(t_longitude);
                        if (needsSeparator == true) {
                            ret += "__";
                        }
                        ret += latlngDms;
                        needsSeparator = true;
                    }
                } else {
                    // With location off, the last coordinates saved in prefs are formatted the
                    // same way.
                    double t_latitude = prefs.lastLatitude;
                    double t_longitude = prefs.lastLongitude;
                    if (prefs.latlngDecimalEnabled) {
                        String latlngDecimal = String
                                .valueOf(CoordinateFormatter.round(
                                        t_latitude,
                                        6))
                                + "_"
                                + String.valueOf(CoordinateFormatter
                                .round(t_longitude, 6));
                        ret += latlngDecimal;
                        needsSeparator = true;
                    }
                    if (prefs.latlngDmsEnabled) {
                        String latlngDms = CoordinateFormatter
                                .toDms(t_latitude) + "_"
                                + CoordinateFormatter.toDms(t_longitude);
                        if (needsSeparator == true) {
                            ret += "__";
                        }
                        ret += latlngDms;
                        needsSeparator = true;
                    }
                }
                return ret;
            }
        }
        // Unknown keys and disabled options fall through to an empty piece.
        return "";
    }

    /**
     * Joins the pieces of the seven order slots, putting '___' after each non-blank piece; a piece
     * of only spaces is dropped. For example, custom1 'trip' in slot 0 and counter 7 in slot 1,
     * with the rest off, give 'trip___00007___'. With every option off the result is empty.
     */
    String buildFileName() {
        String ret = "";
        String part1 = getFileNamePart(prefs.orderSlot0);
        if (part1.trim().length() > 0) {
            ret += part1;
            ret += "___";
        }
        String part2 = getFileNamePart(prefs.orderSlot1);
        if (part2.trim().length() > 0) {
            ret += part2;
            ret += "___";
        }
        String part3 = getFileNamePart(prefs.orderSlot2);
        if (part3.trim().length() > 0) {
            ret += part3;
            ret += "___";
        }
        String part4 = getFileNamePart(prefs.orderSlot3);
        if (part4.trim().length() > 0) {
            ret += part4;
            ret += "___";
        }
        String part5 = getFileNamePart(prefs.orderSlot4);
        if (part5.trim().length() > 0) {
            ret += part5;
            ret += "___";
        }
        String part6 = getFileNamePart(prefs.orderSlot5);
        if (part6.trim().length() > 0) {
            ret += part6;
            ret += "___";
        }
        String part7 = getFileNamePart(prefs.orderSlot6);
        if (part7.trim().length() > 0) {
            ret += part7;
            ret += "___";
        }
        // Path and wildcard characters are removed after joining: backslash, slash, colon,
        // asterisk, question mark, double quote, angle brackets and the vertical bar.
        ret = ret.replace("\\", "").replace("/", "").replace(":", "")
                .replace("*", "").replace("?", "").replace("\"", "")
                .replace("<", "").replace(">", "").replace("|", "");
        return ret;
    }

    /**
     * Chooses the '[org]' and '[map]' paths for the next shot in the save folder. Each candidate
     * passes through FileUtils.getUniquePath, then a three-byte probe file is written and deleted
     * to test whether the file system accepts the name. When it does not, the name is shortened
     * and tried again.
     */
    void prepareOutputPaths() {
        isFileNameTruncated = false;
        String filePath = buildFileName();
        byte data[] = {
                0, 1, 2
        };
        boolean result;
        boolean isFinished;
        // Try to get unique name for original photo; shorten the name while a probe write fails.
        isFinished = false;
        result = true;
        // A name of 40 characters or fewer gets one more try, and then the loop stops even if that
        // try also failed. Longer names shrink after each failure, and any shortening sets
        // isFileNameTruncated.
        while (true) {
            if (result == false) {
                int length = filePath.length();
                // Above 300 characters the name is cut to 240 plus '[...]'. From 41 to 300 it
                // loses 15 characters and gains the 5 of '[...]', 10 fewer in total, so 100
                // becomes 90 and 45 becomes 35.
                if (length > 40) {
                    if (length > 300) {
                        filePath = filePath.substring(0, 240) + "[...]";
                    } else {
                        length -= 15;
                        filePath = filePath.substring(0, length) + "[...]";
                    }
                } else {
                    isFinished = true;
                }
                isFileNameTruncated = true;
            } else {
                if (filePath.length() > 40) {
                } else {
                    isFinished = true;
                }
            }
            originalPhotoPath = folderManager.getSaveFolder() + "/"
                    + filePath + "[org].jpg";
            originalPhotoPath = FileUtils
                    .getUniquePath(originalPhotoPath);
            result = true;
            try {
                FileOutputStream fos = new FileOutputStream(originalPhotoPath);
                try {
                    fos.write(data);
                    fos.close();
                    result = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    result = false;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                result = false;
            }
            // The probe file is deleted whether or not the write worked; only the chosen path is
            // kept.
            new File(originalPhotoPath).delete();
            if (result) {
                break;
            }
            if (isFinished) {
                break;
            }
        }
        // Try to get unique name for mapped photo.
        isFinished = false;
        result = true;
        // The '[map]' name starts from filePath as the first loop left it and follows the same
        // shortening rules.
        while (true) {
            if (result == false) {
                int length = filePath.length();
                if (length > 40) {
                    if (length > 300) {
                        filePath = filePath.substring(0, 240) + "[...]";
                    } else {
                        length -= 15;
                        filePath = filePath.substring(0, length) + "[...]";
                    }
                } else {
                    isFinished = true;
                }
                isFileNameTruncated = true;
            } else {
                if (filePath.length() > 40) {
                } else {
                    isFinished = true;
                }
            }
            mapPhotoPath = folderManager.getSaveFolder() + "/"
                    + filePath + "[map].jpg";
            mapPhotoPath = FileUtils.getUniquePath(mapPhotoPath);
            result = true;
            try {
                FileOutputStream fos = new FileOutputStream(mapPhotoPath);
                try {
                    fos.write(data);
                    fos.close();
                    result = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    result = false;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                result = false;
            }
            new File(mapPhotoPath).delete();
            if (result) {
                break;
            }
            if (isFinished) {
                break;
            }
        }
    }

    /**
     * Copies a fixed list of EXIF tags from one JPEG to another and saves the target once at the
     * end. Any exception is printed and leaves the target's tags unsaved.
     */
    private void copyExifTags(String fromName, String toName) {
        try {
            ExifInterface fromEi = new ExifInterface(fromName);
            ExifInterface toEi = new ExifInterface(toName);
            // Each group is read only on API levels where its ExifInterface tag constants exist.
            // Aperture, exposure and ISO need HONEYCOMB, altitude needs GINGERBREAD, and focal
            // length plus GPS date, method and time need FROYO.
            if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
                String aperture, shutter, iso;
                aperture = fromEi.getAttribute(ExifInterface.TAG_APERTURE);
                if (aperture != null) {
                    toEi.setAttribute(ExifInterface.TAG_APERTURE, aperture);
                }
                shutter = fromEi.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
                if (shutter != null) {
                    toEi.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, shutter);
                }
                iso = fromEi.getAttribute(ExifInterface.TAG_ISO);
                if (iso != null) {
                    toEi.setAttribute(ExifInterface.TAG_ISO, iso);
                }
            }
            if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD) {
                String altitute, altituteRef;
                altitute = fromEi.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
                if (altitute != null) {
                    toEi.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, altitute);
                }
                altituteRef = fromEi
                        .getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF);
                if (altituteRef != null) {
                    toEi.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF,
                            altituteRef
                    );
                }
            }
            if (sdkVersion >= Build.VERSION_CODES.FROYO) {
                String focalLength, gpsDateStamp, gpsProcessingMethod, gpsTimeStamp;

                focalLength = fromEi.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
                if (focalLength != null) {
                    toEi.setAttribute(ExifInterface.TAG_FOCAL_LENGTH,
                            focalLength
                    );
                }
                gpsDateStamp = fromEi
                        .getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
                if (gpsDateStamp != null) {
                    toEi.setAttribute(ExifInterface.TAG_GPS_DATESTAMP,
                            gpsDateStamp
                    );
                }
                gpsProcessingMethod = fromEi
                        .getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD);
                if (gpsProcessingMethod != null) {
                    toEi.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD,
                            gpsProcessingMethod
                    );
                }
                gpsTimeStamp = fromEi
                        .getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);
                if (gpsTimeStamp != null) {
                    toEi.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP,
                            gpsTimeStamp
                    );
                }
            }
            // These tags are read at every API level. Null values are skipped, so the target keeps
            // its own value for those tags.
            String dateTime, flash, latitude, latitudeRef, longitude, longitudeRef;

            String length, width, make, model, orientation, whiteBalance;
            dateTime = fromEi.getAttribute(ExifInterface.TAG_DATETIME);
            if (dateTime != null) {
                toEi.setAttribute(ExifInterface.TAG_DATETIME, dateTime);
            }
            flash = fromEi.getAttribute(ExifInterface.TAG_FLASH);
            if (flash != null) {
                toEi.setAttribute(ExifInterface.TAG_FLASH, flash);
            }
            latitude = fromEi.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            if (latitude != null) {
                toEi.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latitude);
            }
            latitudeRef = fromEi.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
            if (latitudeRef != null) {
                toEi.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF,
                        latitudeRef
                );
            }
            longitude = fromEi.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            if (longitude != null) {
                toEi.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, longitude);
            }
            longitudeRef = fromEi.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
            if (longitudeRef != null) {
                toEi.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF,
                        longitudeRef
                );
            }
            length = fromEi.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
            if (length != null) {
                toEi.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, length);
            }
            width = fromEi.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
            if (width != null) {
                toEi.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, width);
            }
            make = fromEi.getAttribute(ExifInterface.TAG_MAKE);
            if (make != null) {
                toEi.setAttribute(ExifInterface.TAG_MAKE, make);
            }
            model = fromEi.getAttribute(ExifInterface.TAG_MODEL);
            if (model != null) {
                toEi.setAttribute(ExifInterface.TAG_MODEL, model);
            }
            orientation = fromEi.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (orientation != null) {
                toEi.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            }
            whiteBalance = fromEi.getAttribute(ExifInterface.TAG_WHITE_BALANCE);
            if (whiteBalance != null) {
                toEi.setAttribute(ExifInterface.TAG_WHITE_BALANCE, whiteBalance);
            }
            toEi.saveAttributes();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Makes a mutable RGB_565 copy of an immutable bitmap through a memory-mapped temp file
    public Bitmap copyBitmapViaFile(Bitmap source) {
        Bitmap newBitmap = null;
        // Without mounted storage nothing is copied and null is returned.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            RandomAccessFile file = null;
            FileChannel channel = null;
            MappedByteBuffer buffer = null;
            try {
                // The temp file is mapped read-write for width × height × 4 bytes, so a 2048×1536
                // bitmap maps 12,582,912 bytes. The source's pixels are copied out and the source
                // is recycled before the new bitmap is allocated, so the heap holds only one
                // full-size pixel buffer at a time.
                File tempFile = new File(folderManager.getTempFilePath());
                tempFile.getParentFile().mkdirs();
                file = new RandomAccessFile(tempFile, "rw");
                int width = source.getWidth();
                int height = source.getHeight();
                channel = file.getChannel();
                buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0,
                        width * height * 4
                );
                source.copyPixelsToBuffer(buffer);
                if (!source.isRecycled()) {
                    source.recycle();
                    source = null;
                }
                System.gc();
                newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            } catch (FileNotFoundException e) {
                return (source);
            } catch (IOException e) {
                return (source);
            }
            try {
                ((Buffer) buffer).position(0);
                // The buffer is rewound to position 0 before the pixels are read back into the new
                // mutable bitmap. IOExceptions raised while closing the channel and file are
                // ignored.
                newBitmap.copyPixelsFromBuffer(buffer);
                channel.close();
                file.close();
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }
        }
        return (newBitmap);
    }

    /**
     * Writes the bytes as they are and returns false when the file cannot be opened or the write
     * throws. The stream is closed after a successful write and after a failed one.
     */
    private boolean saveBytesToFile(byte[] data, String path) {
        Boolean result = false;
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(path);
            try {
                fos.write(data);
                fos.close();
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    fos.close();
                } catch (IOException e2) {
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return (result);
    }

    /**
     * Encodes the bitmap as JPEG through a buffered stream. It returns false when the file cannot
     * be opened or an IOException is thrown while flushing or closing.
     */
    private boolean saveBitmapToFile(Bitmap bitmap, String path) {
        File t_output = new File(path);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(t_output);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return (false);
        }
        BufferedOutputStream bos;
        try {
            bos = new BufferedOutputStream(fos);
            // jpegQuality 0 maps to 80, 1 to 90 and 2 to 100; any other value keeps 90.
            int t_jpegQuality = Integer.valueOf(prefs.photoOptions.jpegQuality);
            int t_compressQuality = 90;
            if (t_jpegQuality == 0) { // standard
                t_compressQuality = 80;
            } else if (t_jpegQuality == 1) { // normal
                t_compressQuality = 90;
            } else if (t_jpegQuality == 2) { // high
                t_compressQuality = 100;
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, t_compressQuality, bos);
            bos.flush();
            bos.close();
        } catch (IOException e) {
            try {
                fos.close();
            } catch (IOException e2) {
            }
            return (false);
        }
        return (true);
    }

    /**
     * Scans just path1 when path2 is null, and both paths otherwise.
     */
    private void scanMediaFiles(String path1, String path2) {
        String paths1[] = {
                path1, path2
        };
        String paths2[] = {
                path1
        };
        if (path2 == null) {
            scanFiles(paths2);
        } else {
            scanFiles(paths1);
        }
    }

    /**
     * Hands the paths to MediaScannerConnection so they show up in MediaStore. The scan runs
     * without being awaited, and its completion listener does nothing.
     */
    private void scanFiles(String paths[]) {
        MediaScannerConnection.scanFile(this, paths, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {

                    }
                });
    }

    /**
     * Maps a sensor orientation code to a code relative to the screen. Each 90 degrees of
     * displayRotation moves one step along the cycle 1, 6, 3, 8 and back to 1: at 90, code 1
     * becomes 6 and 8 becomes 1; at 0 codes stay. Other codes or rotations leave
     * currentOrientation unchanged.
     */
    public void updateOrientation(int p_newOrientation) {
        if (p_newOrientation == 1) {
            if (displayRotation == 0) {
                currentOrientation = 1;
            } else if (displayRotation == 90) {
                currentOrientation = 6;
            } else if (displayRotation == 180) {
                currentOrientation = 3;
            } else if (displayRotation == 270) {
                currentOrientation = 8;
            }
        } else if (p_newOrientation == 8) {
            if (displayRotation == 0) {
                currentOrientation = 8;
            } else if (displayRotation == 90) {
                currentOrientation = 1;
            } else if (displayRotation == 180) {
                currentOrientation = 6;
            } else if (displayRotation == 270) {
                currentOrientation = 3;
            }
        } else if (p_newOrientation == 3) {
            if (displayRotation == 0) {
                currentOrientation = 3;
            } else if (displayRotation == 90) {
                currentOrientation = 8;
            } else if (displayRotation == 180) {
                currentOrientation = 1;
            } else if (displayRotation == 270) {
                currentOrientation = 6;
            }
        } else if (p_newOrientation == 6) {
            if (displayRotation == 0) {
                currentOrientation = 6;
            } else if (displayRotation == 90) {
                currentOrientation = 3;
            } else if (displayRotation == 180) {
                currentOrientation = 8;
            } else if (displayRotation == 270) {
                currentOrientation = 1;
            }
        }
    }

    /**
     * Updates currentOrientation from a new sensor code. When the change matches a preloaded
     * animation, it sets that animation's fill flags and has rotationHelper turn the preview,
     * frame, text, icon and buttons to the new code. The animation itself is only configured here,
     * not started.
     */
    public void animateOrientation(int p_newOrientation) {
        Animation t_rotateAnimation = null;
        if (isRotating == false) {
            isRotating = true;
            updateOrientation(p_newOrientation);
            // On the first call, isRotating becomes true and lastOrientation keeps its earlier
            // value (6 at start), and only changes starting at 1 are checked.
            if ((lastOrientation == 1) && (currentOrientation == 3)) {
                t_rotateAnimation = rotate13Animation;
            } else if ((lastOrientation == 1) && (currentOrientation == 6)) {
                t_rotateAnimation = rotate16Animation;
            } else if ((lastOrientation == 1) && (currentOrientation == 8)) {
                t_rotateAnimation = rotate18Animation;
            }
            if (t_rotateAnimation != null) {
                t_rotateAnimation.setFillEnabled(false);
                t_rotateAnimation.setFillBefore(true);
                t_rotateAnimation.setFillAfter(true);
                rotationHelper.rotatePreview(currentOrientation);
                rotationHelper.rotateFrame(currentOrientation);
                rotationHelper.rotateText(currentOrientation);
                rotationHelper.rotateIcon(currentOrientation);
                rotationHelper.rotateButtons(currentOrientation);
            }
        } else {
            // Later calls store the current code in lastOrientation before updating. Equal codes,
            // such as 6 to 6, select no animation, so nothing is rotated.
            lastOrientation = currentOrientation;
            updateOrientation(p_newOrientation);
            if ((lastOrientation == 1) && (currentOrientation == 3)) {
                t_rotateAnimation = rotate13Animation;
            } else if ((lastOrientation == 1) && (currentOrientation == 6)) {
                t_rotateAnimation = rotate16Animation;
            } else if ((lastOrientation == 1) && (currentOrientation == 8)) {
                t_rotateAnimation = rotate18Animation;
            } else if ((lastOrientation == 3) && (currentOrientation == 1)) {
                t_rotateAnimation = rotate31Animation;
            } else if ((lastOrientation == 3) && (currentOrientation == 6)) {
                t_rotateAnimation = rotate36Animation;
            } else if ((lastOrientation == 3) && (currentOrientation == 8)) {
                t_rotateAnimation = rotate38Animation;
            } else if ((lastOrientation == 6) && (currentOrientation == 1)) {
                t_rotateAnimation = rotate61Animation;
            } else if ((lastOrientation == 6) && (currentOrientation == 3)) {
                t_rotateAnimation = rotate63Animation;
            } else if ((lastOrientation == 6) && (currentOrientation == 8)) {
                t_rotateAnimation = rotate68Animation;
            } else if ((lastOrientation == 8) && (currentOrientation == 1)) {
                t_rotateAnimation = rotate81Animation;
            } else if ((lastOrientation == 8) && (currentOrientation == 3)) {
                t_rotateAnimation = rotate83Animation;
            } else if ((lastOrientation == 8) && (currentOrientation == 6)) {
                t_rotateAnimation = rotate86Animation;
            }
            if (t_rotateAnimation != null) {
                t_rotateAnimation.setFillEnabled(false);
                t_rotateAnimation.setFillBefore(true);
                t_rotateAnimation.setFillAfter(true);
                rotationHelper.rotatePreview(currentOrientation);
                rotationHelper.rotateFrame(currentOrientation);
                rotationHelper.rotateText(currentOrientation);
                rotationHelper.rotateIcon(currentOrientation);
                rotationHelper.rotateButtons(currentOrientation);
            }
        }
    }

    /**
     * One-time setup from onCreate: the cache size from the heap limit, empty location data, the
     * spinner bitmap, the overlay and focus paints, the twelve rotation animations and the display
     * rotation.
     */
    void initDrawingAndAnimations() {
        maxMemory = Runtime.getRuntime().maxMemory();
        // imageCacheSize follows the heap limit: a 192 MB maximum is at least 128 MB and gets 17
        // MB, and anything below 32 MB gets 3 MB.
        if (maxMemory >= 256 * 1024 * 1024) {
            imageCacheSize = 33 * 1024 * 1024;
        } else if (maxMemory >= 128 * 1024 * 1024) {
            imageCacheSize = 17 * 1024 * 1024;
        } else if (maxMemory >= 64 * 1024 * 1024) {
            imageCacheSize = 9 * 1024 * 1024;
        } else if (maxMemory >= 32 * 1024 * 1024) {
            imageCacheSize = 5 * 1024 * 1024;
        } else if (maxMemory >= 16 * 1024 * 1024) {
            imageCacheSize = 3 * 1024 * 1024;
        } else {
            imageCacheSize = 3 * 1024 * 1024;
        }
        // Location data starts empty, so a stamp or file name produced before any location arrives
        // sees null location, map and address.
        locationHolder.locationData.location = null;
        locationHolder.locationData.mapBitmap = null;
        locationHolder.locationData.address = null;
        locationHolder.locationData.details = null;
        // The spinner bitmap that resetRotation and advanceRotation rotate; it must exist before
        // the first capture.
        waitBitmap = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.wait);
        overlayRenderer.textPaint = new Paint();
        overlayRenderer.textPaint.setColor(Color.WHITE);
        overlayRenderer.textPaint.setTextAlign(Paint.Align.LEFT);
        // Overlay text and focus text share one font size from resources. The overlay background
        // paint has alpha 128 of 255, which makes it half transparent.
        int fontSize = getResources().getDimensionPixelSize(R.dimen.font_size);
        overlayRenderer.textPaint.setTextSize(fontSize);
        overlayRenderer.textPaint.setAntiAlias(true);
        overlayRenderer.backgroundPaint = new Paint();
        overlayRenderer.backgroundPaint.setAlpha(128);
        overlayRenderer.style = new OverlayStyle();
        focusView.ringPaint = new Paint();
        focusView.ringPaint.setAntiAlias(true);
        focusView.ringPaint.setStrokeWidth(3f);
        focusView.ringPaint.setColor(Color.WHITE);
        focusView.ringPaint.setStyle(Paint.Style.STROKE);
        focusView.textPaint = new Paint();
        focusView.textPaint.setColor(Color.WHITE);
        focusView.textPaint.setTextAlign(Paint.Align.LEFT);
        focusView.textPaint.setTextSize(fontSize);
        focusView.textPaint.setAntiAlias(true);
        rotate13Animation = AnimationUtils.loadAnimation(MainActivity.this,
                R.anim.anim_rotate_13
        );
        rotate16Animation = AnimationUtils.loadAnimation(MainActivity.this,
                R.anim.anim_rotate_16
        );
        rotate18Animation = AnimationUtils.loadAnimation(MainActivity.this,
                R.anim.anim_rotate_18
        );
        rotate31Animation = AnimationUtils.loadAnimation(MainActivity.this,
                R.anim.anim_rotate_31
        );
        rotate36Animation = AnimationUtils.loadAnimation(MainActivity.this,
                R.anim.anim_rotate_36
        );
        rotate38Animation = AnimationUtils.loadAnimation(MainActivity.this,
                R.anim.anim_rotate_38
        );
        rotate61Animation = AnimationUtils.loadAnimation(MainActivity.this,
                R.anim.anim_rotate_61
        );
        rotate63Animation = AnimationUtils.loadAnimation(MainActivity.this,
                R.anim.anim_rotate_63
        );
        rotate68Animation = AnimationUtils.loadAnimation(MainActivity.this,
                R.anim.anim_rotate_68
        );
        rotate81Animation = AnimationUtils.loadAnimation(MainActivity.this,
                R.anim.anim_rotate_81
        );
        rotate83Animation = AnimationUtils.loadAnimation(MainActivity.this,
                R.anim.anim_rotate_83
        );
        rotate86Animation = AnimationUtils.loadAnimation(MainActivity.this,
                R.anim.anim_rotate_86
        );
        // displayRotation is read only here, and updateOrientation uses it from then on. This runs
        // in onCreate, ahead of the first updateOrientation call in onResume.
        int t_rotation = getWindowManager().getDefaultDisplay().getRotation();
        switch (t_rotation) {
            case Surface.ROTATION_0:
                displayRotation = 0;
                break;
            case Surface.ROTATION_90:
                displayRotation = 90;
                break;
            case Surface.ROTATION_180:
                displayRotation = 180;
                break;
            case Surface.ROTATION_270:
                displayRotation = 270;
                break;
        }
    }

    // Falls back to the default folder when a custom save folder is gone; returns true if it switched
    boolean ensureFolderExists() {
        Boolean switchedToDefault = true;
        Boolean isNewMode = false;
        Boolean isOldMode = false;
        // 'default_new' and 'default_old' name the built-in folders and are not checked. Any other
        // path is tested for writability; an unwritable one is replaced by 'default_new' when
        // folderManager.hasDefaultFolder() is true, and by 'default_old' otherwise.
        if (prefs.saveFolderPath.equals("default_new")) {
            isNewMode = true;
        }
        if (prefs.saveFolderPath.equals("default_old")) {
            isOldMode = true;
        }
        if ((isNewMode == false)
                && (isOldMode == false)
                && !FileUtils.isWritablePath(prefs.saveFolderPath)) {
            String t_oldPath = prefs.saveFolderPath;
            if (folderManager.hasDefaultFolder()) {
                prefs.saveFolderPath = "default_new";
            } else {
                prefs.saveFolderPath = "default_old";
            }
            // The switch is saved right away, the thumbnail is reloaded from the new folder, and a
            // toast names the old path.
            prefs.saveSettings();
            loadLatestPhoto();
            updateThumbnail();
            ToastUtils.showToast(this,
                    getString(R.string.save_folder_notfound)
                            + " ("
                            + t_oldPath
                            + ")\n"
                            + getString(R.string.save_folder_switch_to_default));
        } else {
            switchedToDefault = false;
        }
        return switchedToDefault;
    }

    private FileObserver createFolderObserver(String folderPath) {
        // Every caller replaces folderObserver with the new one, so the old one stops here.
        if (folderObserver != null) {
            folderObserver.stopWatching();
        }
        // Watches only DELETE_SELF, the removal of the folder itself. onEvent runs on the
        // observer's own thread, so the check and the re-creation are posted to the UI thread
        // through mainInstance.
        return new FileObserver(folderPath, FileObserver.DELETE_SELF) {
            @Override
            public void onEvent(int event, String path) {
                if (mainInstance != null) {
                    mainInstance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // When the folder is indeed gone and a default was chosen, a new
                            // observer is created on the default folder and started.
                            if (ensureFolderExists()) {
                                folderObserver = createFolderObserver(folderManager.getSaveFolder());
                                folderObserver.startWatching();
                            }
                        }
                    });
                }
            }
        };
    }
}
