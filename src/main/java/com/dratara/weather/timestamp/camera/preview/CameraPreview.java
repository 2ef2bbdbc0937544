/*
 * Drives the legacy android.hardware.Camera API behind a SurfaceView owned by a MainActivity. It
 * locates the back and front cameras, opens the one the saved cameraFace setting asks for, and
 * reads that camera's supported parameters into public lists that feed a settings menu, each
 * category marked by an OptionItem. It then pushes the saved values back to the device. The
 * expected order is bindActivity, then startCamera, which runs findCameras, openCamera,
 * loadCameraParameters and a forced parameter pass, and finally stopCamera to save settings and
 * release the camera. Between those calls the surface callback re-binds and restarts the preview
 * on every surface change, and setFocusArea maps touches through the fit size computed for the
 * preview.
 */
package com.dratara.weather.timestamp.camera.preview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.dratara.weather.timestamp.camera.R;
import com.dratara.weather.timestamp.camera.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds at most one open camera in the camera field; findCameras, openCamera and stopCamera each
 * release any open camera before doing anything else.
 */
public class CameraPreview
{
    /**
     * Set only by bindActivity; nearly every method dereferences activity, so bindActivity must
     * run before them.
     */
    MainActivity activity=null;
    Context context=null;

    /**
     * Null whenever no camera is open; the surface callback and startCamera check it before use.
     */
    public Camera camera=null;
    public SurfaceView surfaceView=null;
    public SurfaceHolder surfaceHolder=null;

    /**
     * Display size normalised to landscape, so displayWidth is the larger of the two metrics
     * whatever the device orientation.
     */
    public int displayWidth=0;
    public int displayHeight=0;
    /**
     * Chosen by computePreviewSize from the camera's supported sizes, also stored landscape so
     * previewWidth is never smaller than previewHeight.
     */
    public int previewWidth=0;
    public int previewHeight=0;
    /**
     * The preview scaled to fill the display along one axis while keeping the preview's aspect
     * ratio; setFocusArea uses it as the touch coordinate space.
     */
    public int fitWidth=0;
    public int fitHeight=0;
    /**
     * True once surfaceChanged or startPreview has started the preview, and used to decide whether
     * it must be stopped before re-binding or releasing.
     */
    public boolean previewing=false;
    /**
     * 0 after a camera was found or opened, -1 otherwise; startCamera gives up when findCameras
     * leaves it at -1.
     */
    public int cameraStatus=-1;
    public boolean hasBackCamera=false;
    public boolean hasFrontCamera=false;
    /**
     * When several cameras face the same way, findCameras keeps the last matching ID it scans.
     */
    public int frontCameraId=0;
    public int backCameraId=0;

    // Preview surface size
    public int surfaceHeight=0;
    public int surfaceWidth=0;
    /**
     * Set to true at the end of loadCameraParameters and never reset in this class.
     */
    public Boolean settingsLoaded=false;

    /**
     * One entry per settings category that the current camera supports, in the order
     * loadCameraParameters adds them; startCamera walks this list to decide which saved values to
     * apply.
     */
    public List<OptionItem> optionItems=new ArrayList<OptionItem>();

    /**
     * Labels for choosing a camera facing; index 0 is back and 1 is front, matching the cameraFace
     * values 0 and 1 that openCamera reads.
     */
    public List<String> faceOptions=new ArrayList<String>();

    // Flash
    public List<String> flashModes=null;

    // Scene mode
    public List<String> sceneModes=null;

    // Exposure compensation
    public List<String> exposureOptions=new ArrayList<String>();

    // White balance
    public List<String> whiteBalanceModes=null;

    // ISO
    public List<String> isoValues=null;
    public String pendingText1="";
    public String pendingText2="";

    // Color effect
    public List<String> colorEffects=null;

    // Focus mode
    public List<String> focusModes=null;
    /**
     * Stays 0 below Ice Cream Sandwich or for the front camera, which makes setFocusArea do
     * nothing.
     */
    public int maxFocusAreas=0;
    public boolean zoomSupported=false;
    /**
     * maxZoom is the highest valid zoom index, so zoom indexes run from 0 to maxZoom inclusive.
     */
    public int zoomValue=0;
    public int maxZoom=0;
    /**
     * Zoom multipliers by zoom index; the raw ratios are divided by 100, so a raw 100 becomes 1.0
     * and a raw 250 becomes 2.5.
     */
    public List<Float> zoomRatios=new ArrayList<Float>();
    /**
     * Like maxFocusAreas, these two counts are filled only for the back camera on Ice Cream
     * Sandwich or later.
     */
    public int maxMeteringAreas=0;
    public int maxDetectedFaces=0;

    // Antibanding
    public List<String> antibandingModes=null;

    // Picture size
    public List<Camera.Size> pictureSizes=new ArrayList<Camera.Size>();
    /**
     * Holds the device's supported preview sizes as returned; computePreviewSize queries the
     * camera again instead of reading this field.
     */
    public List<Camera.Size> previewSizes=null;

    // Picture quality
    public List<String> pictureQualityOptions=new ArrayList<String>();

    // GPS use
    public List<String> gpsUseOptions=new ArrayList<String>();

    // GPS save picture
    public List<String> gpsSaveOptions=new ArrayList<String>();

    // Used zoom
    public List<String> zoomLabels=new ArrayList<String>();

    // Map type
    public List<String> mapTypes=new ArrayList<String>();

    // Map zoom levels
    public List<String> mapZoomLevels=new ArrayList<String>();

    // Map size
    public List<String> mapSizeOptions=new ArrayList<String>();

    // Photo viewer
    public List<String> photoViewerOptions=new ArrayList<String>();

    // Sound enable
    public List<String> soundOptions=new ArrayList<String>();

    // Warning enable
    public List<String> warningOptions=new ArrayList<String>();

    // Bind activity
    public void bindActivity(MainActivity activity)
    {
        // The same object is kept twice, as MainActivity for its fields and preferences and as
        // Context for string resource lookups.
        this.activity=activity;
        this.context=activity;
    }

    // Preview reference count
    int previewDepth=0;

	// Surface callback
	SurfaceHolder.Callback surfaceCallback=new SurfaceHolder.Callback() {
            // Each surface change stops any running preview, then re-applies the display
            // orientation and re-binds the holder before starting again.
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
            {
                if (previewing)
                {
                    stopPreview();
                    previewing=false;
                }
                if (camera!=null)
                {
                    if (surfaceHolder.getSurface()!=null)
                    {
						try
						{
							// A cameraFace of 1 takes the orientation of the front camera ID and
							// any other number that of the back one; a non-numeric value throws
							// and lands in the catch below.
							if (Integer.valueOf(activity.prefs.settings.cameraFace)==1)
							{
								setCameraDisplayOrientation(activity,frontCameraId,camera);
							}
							else
							{
								setCameraDisplayOrientation(activity,backCameraId,camera);
							}
							// Sends preview frames to this class's holder rather than to the
							// holder argument; startCamera sets surfaceHolder before the callback
							// is registered.
							camera.setPreviewDisplay(surfaceHolder);
                        }
                        catch (Throwable t)
                        {
                            // Any failure here, such as an IOException from setPreviewDisplay or
                            // an unparsable cameraFace, is only shown as a toast, and the code
                            // after it still starts the preview.
                            Toast.makeText(activity,t.getMessage(),Toast.LENGTH_LONG).show();
                        }
                    }
                }
                // The preview starts whenever a camera is open, even if binding the display failed
                // above.
                if (camera!=null)
                {
                    startPreview();
                    previewing=true;
                }
            }

            // Nothing is needed on creation, because surfaceChanged follows it and does the
            // binding.
            public void surfaceCreated(SurfaceHolder holder)
            {
            }

            // The camera is not released here; stopCamera does that.
            public void surfaceDestroyed(SurfaceHolder holder)
            {
            }
	};

    public String describeParameters(Camera.Parameters parameters)
    {
        return null;
    }

    // Largest picture size within half of the size limit
    public Size pickDefaultPictureSize()
    {
        // The limit is counted in pixels, width times height. For example, an imageCacheSize of
        // 16,000,000 gives a limit of 8,000,000, so 4000x3000 (12,000,000) is skipped and
        // 3264x2448 (7,990,272) beats 2048x1536. The result is null when pictureSizes is empty or
        // nothing fits.
        long sizeLimit=activity.imageCacheSize / 2;
        long sizeCurrent=0;
        long sizeTarget=0;
        Size pictureSize=null;
        for (Size size:pictureSizes)
        {
            sizeCurrent=size.width * size.height;
            if (sizeCurrent<=sizeLimit)
            {
                // The first fitting size seeds the choice, and a later size replaces it only with
                // a strictly larger area, so among equal areas the earliest wins.
                if (pictureSize==null)
                {
                    pictureSize=size;
                    sizeTarget=sizeCurrent;
                }
                else
                {
                    if (sizeCurrent>sizeTarget)
                    {
                        pictureSize=size;
                        sizeTarget=sizeCurrent;
                    }
                }
            }
        }
        return pictureSize;
    }

    /**
     * Needs an open camera and numeric pictureWidth and pictureHeight settings. It fills
     * previewWidth/previewHeight with the largest preview size matching the picture's aspect
     * ratio, or the closest non-square one, then fills fitWidth/fitHeight and the surface size
     * from the display.
     */
    public void computePreviewSize()
    {
        // Calculate viewport
        if (activity.displayMetrics.widthPixels>=activity.displayMetrics.heightPixels)
        {
            // Landscape normalisation keeps screenRatio at 1 or more, the same orientation the
            // preview ratios use below.
            displayWidth=activity.displayMetrics.widthPixels;
            displayHeight=activity.displayMetrics.heightPixels;
        }
        else
        {
            displayWidth=activity.displayMetrics.heightPixels;
            displayHeight=activity.displayMetrics.widthPixels;
        }
        // For example, a 1080x1920 portrait display becomes 1920x1080, giving 1.7778.
        float screenRatio=((float)displayWidth) / ((float)displayHeight);

        // Find matching preview size (exact aspect ratio match)
        Boolean foundPreview=false;
        // Parses the saved picture size, for example 4000 and 3000 give 1.3333; Float.valueOf
        // throws NumberFormatException on a non-numeric setting.
        float actualRatio=Float.valueOf(activity.prefs.settings.pictureWidth) / Float.valueOf(activity.prefs.settings.pictureHeight);
        // The list comes fresh from the camera, so the method works even before
        // loadCameraParameters has filled previewSizes.
        List<Camera.Size> supportedPreviewSizes=camera.getParameters().getSupportedPreviewSizes();
        for (Camera.Size size:supportedPreviewSizes)
        {
            int sizeWidth=0;
            int sizeHeight=0;
            // Every size is turned to landscape so its ratio is comparable with actualRatio.
            if (size.width>=size.height)
            {
                sizeWidth=size.width;
                sizeHeight=size.height;
            }
            else
            {
                sizeWidth=size.height;
                sizeHeight=size.width;
            }
            float aspectRatio=((float)sizeWidth) / ((float)sizeHeight);
            // Exact float equality works for equal fractions, because float division rounds the
            // exact quotient: 1440/1080 and 4000/3000 are both 4/3 and produce the same float.
            if (aspectRatio==actualRatio)
            {
                // Bigger is best
                if (foundPreview)
                {
                    if (previewWidth<sizeWidth)
                    {
                        previewWidth=sizeWidth;
                        previewHeight=sizeHeight;
                    }
                }
                else
                {
                    previewWidth=sizeWidth;
                    previewHeight=sizeHeight;
                }
                foundPreview=true;
            }
        }

        // If the exact aspect ratio match was not found, select closest preview size (excluding 1:1)
        if (!foundPreview)
        {
            // Fallback when no size matches exactly: take the non-square size whose ratio lies
            // closest to actualRatio, and among equally close ones the widest. If every size is
            // square, the preview size is left as it was before the call.
            float ratioDiff=0.0f;
            float bestRatioDiff=0.0f;
            // Aspect ratio of the currently selected preview size
            float bestRatio=0.0f;
            for (Camera.Size size:supportedPreviewSizes)
            {
                int sizeWidth=0;
                int sizeHeight=0;
                if (size.width>=size.height)
                {
                    sizeWidth=size.width;
                    sizeHeight=size.height;
                }
                else
                {
                    sizeWidth=size.height;
                    sizeHeight=size.width;
                }
                float aspectRatio=((float)sizeWidth) / ((float)sizeHeight);

                // Exclude 1:1
                if (sizeWidth!=sizeHeight)
                {
                    // bestRatioDiff is recomputed from bestRatio on each pass; the bestRatio of 0
                    // does not matter because the first non-square size is taken unconditionally
                    // in the else branch.
                    ratioDiff=Math.abs(actualRatio - aspectRatio);
                    bestRatioDiff=Math.abs(actualRatio - bestRatio);

                    // Bigger is best
                    if (foundPreview)
                    {
                        // For example, with actualRatio 1.3333 and sizes 1280x720 (diff 0.4444),
                        // 720x480 (diff 0.1667) and 1920x1080 (diff 0.4444), the choice moves from
                        // 1280x720 to 720x480 and stays there.
                        if (ratioDiff<bestRatioDiff)
                        {
                            previewWidth=sizeWidth;
                            previewHeight=sizeHeight;
                            bestRatio=aspectRatio;
                        }
                        else
                        {
                            // On an equal distance the wider size replaces the current one, so
                            // 1920x1080 would beat 1280x720 when both are the closest.
                            if (ratioDiff==bestRatioDiff)
                            {
                                if (previewWidth<sizeWidth)
                                {
                                    previewWidth=sizeWidth;
                                    previewHeight=sizeHeight;
                                    bestRatio=aspectRatio;
                                }

                            }
                        }
                    }
                    else
                    {
                        previewWidth=sizeWidth;
                        previewHeight=sizeHeight;
                        bestRatio=aspectRatio;
                    }
                    foundPreview=true;
                }
            }
        }

        // Calculate preview surface size
        float previewRatio=((float)previewWidth) / ((float)previewHeight);
        // The preview is fitted inside the display. A preview narrower than the screen fills the
        // height, and a wider one fills the width.
        if (previewRatio==screenRatio)
        {
            fitWidth=displayWidth;
            fitHeight=displayHeight;
        }
        else
        {
            if (previewRatio<screenRatio)
            {
                // Example: display 1920x1080 (1.7778) and preview 1440x1080 (1.3333) give
                // fitHeight 1080 and fitWidth 1440*1080/1080 = 1440.
                fitHeight=displayHeight;
                fitWidth=(int)(((float)previewWidth) * displayHeight / previewHeight);
            }
            else
            {
                // Example: display 1600x1200 (1.3333) and preview 1920x1080 give fitWidth 1600 and
                // fitHeight 1080*1600/1920 = 900; the int cast truncates any fraction.
                fitWidth=displayWidth;
                fitHeight=(int)(((float)previewHeight) * displayWidth / previewWidth);
            }
        }
        // The surface size simply mirrors the fit size.
        surfaceHeight=fitHeight;
        surfaceWidth=fitWidth;
    }

    /**
     * Records which camera IDs face back and front and sets cameraStatus, releasing any open
     * camera first. No camera is opened here.
     */
    @SuppressLint({ "NewApi", "NewApi" })
    void findCameras()
    {
        // Close camera
        if (this.camera!=null)
        {
            this.camera.release();
            this.camera=null;
        }
        // The status is reset but hasBackCamera and hasFrontCamera are not, so flags set by an
        // earlier call survive a rescan.
        this.cameraStatus=-1;

        // Get all camera IDs
        if (this.camera==null)
        {
            // Below Gingerbread no scan happens; with both flags still false, the status ends at
            // -1 and startCamera stops.
            if (activity.sdkVersion>=Build.VERSION_CODES.GINGERBREAD)
            {
                Camera.CameraInfo cameraInfo=new Camera.CameraInfo();

                // Scan cameras
                for (int cameraId=0;cameraId<Camera.getNumberOfCameras();cameraId++)
                {
                    // One CameraInfo object is reused and refilled for each ID.
                    Camera.getCameraInfo(cameraId,cameraInfo);

                    // Back camera
                    if(cameraInfo.facing==Camera.CameraInfo.CAMERA_FACING_BACK)
                    {
                        // Finding either facing is enough for a status of 0.
                        this.backCameraId=cameraId;
                        this.cameraStatus=0;
                        this.hasBackCamera=true;
                    }

                    // Front camera
                    if (cameraInfo.facing==Camera.CameraInfo.CAMERA_FACING_FRONT)
                    {
                        this.frontCameraId=cameraId;
                        this.cameraStatus=0;
                        this.hasFrontCamera=true;
                    }
                }
            }
        }

        // Check camera ID
        if (!this.hasBackCamera && !this.hasFrontCamera)
        {
            // Forces -1 when neither facing was ever recorded.
            this.cameraStatus=-1;
        }
    }

    /**
     * Opens the first camera, in ID order, whose facing matches cameraFace (0 back, 1 front),
     * falling back to Camera.open() when no match was opened. Ends with status 0 and a non-null
     * camera, or status -1.
     */
    @SuppressLint({ "NewApi", "NewApi" })
    void openCamera()
    {
        // Close camera
        if (this.camera!=null)
        {
            this.camera.release();
            this.camera=null;
        }

        // Camera face
        int cameraFace=Integer.valueOf(activity.prefs.settings.cameraFace);

        // Back camera wanted
        if (cameraFace==0)
        {
            // Back camera open
            if (this.camera==null)
            {
                if (activity.sdkVersion>=Build.VERSION_CODES.GINGERBREAD)
                {
                    Camera.CameraInfo cameraInfo=new Camera.CameraInfo();

                    // Scan cameras
                    for (int cameraId=0;cameraId<Camera.getNumberOfCameras();cameraId++)
                    {
                        Camera.getCameraInfo(cameraId,cameraInfo);

                        // Back camera
                        if (cameraInfo.facing==Camera.CameraInfo.CAMERA_FACING_BACK)
                        {
                            try
                            {
                                // Camera.open throws a RuntimeException when the camera is in use
                                // or unavailable; that failure returns at once with status -1 and
                                // does not try the default camera.
                                this.camera=Camera.open(cameraId);
                                this.cameraStatus=0;
                            }
                            catch (RuntimeException e)
                            {
                                this.camera=null;
                                this.cameraStatus=-1;
                                return;
                            }
                            // Stops at the first back-facing ID, unlike findCameras, which keeps
                            // the last one.
                            break;
                        }
                    }
                }
            }
        }
        else
        {
            // Front camera wanted
            if (cameraFace==1)
            {
                // Front camera open
                if (this.camera==null)
                {
                    if (activity.sdkVersion>=Build.VERSION_CODES.GINGERBREAD)
                    {
                        Camera.CameraInfo cameraInfo=new Camera.CameraInfo();

                        // Scan cameras
                        for (int cameraId=0;cameraId<Camera.getNumberOfCameras();cameraId++)
                        {
                            Camera.getCameraInfo(cameraId, cameraInfo);

                            // Front camera
                            if(cameraInfo.facing==Camera.CameraInfo.CAMERA_FACING_FRONT)
                            {
                                try
                                {
                                    this.camera=Camera.open(cameraId);
                                    this.cameraStatus=0;
                                }
                                catch (RuntimeException e)
                                {
                                    this.camera=null;
                                    this.cameraStatus=-1;
                                    return;
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Default camera
        if (this.camera==null)
        {
            // Reached for other cameraFace values, for Android below Gingerbread, or when no
            // camera of the wanted facing exists.
            try
            {
                this.camera=Camera.open();
                this.cameraStatus=0;
            }
            catch (RuntimeException e)
            {
                this.camera=null;
                this.cameraStatus=-1;
                return;
            }
        }

        // Camera.open() returns null rather than throwing when the device has no back-facing
        // camera; this turns that into status -1.
        if (this.camera==null)
        {
            this.cameraStatus=-1;
        }
    }

    /**
     * Rebuilds every option list from the open camera, so it must run after openCamera. Each
     * supported category adds one OptionItem whose type code startCamera later dispatches on.
     * Everything is cleared or nulled first so that a second call, for example after switching
     * cameras, starts from empty lists.
     */
    @SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi", "NewApi" })
    void loadCameraParameters()
    {
        // Get camera parameters
        this.optionItems.clear();
        this.faceOptions.clear();
        this.flashModes=null;
        this.sceneModes=null;
        this.exposureOptions.clear();
        this.whiteBalanceModes=null;
        this.isoValues=null;
        this.colorEffects=null;
        this.focusModes=null;
        this.maxFocusAreas=0;
        this.zoomSupported=false;
        this.zoomValue=0;
        this.maxZoom=0;
        this.zoomRatios.clear();
        this.maxMeteringAreas=0;
        this.maxDetectedFaces=0;
        this.antibandingModes=null;
        this.pictureSizes.clear();
        this.previewSizes=null;
        this.pictureQualityOptions.clear();
        this.gpsUseOptions.clear();
        this.gpsSaveOptions.clear();
        this.mapTypes.clear();
        this.zoomLabels.clear();
        this.mapZoomLevels.clear();
        this.mapSizeOptions.clear();
        this.photoViewerOptions.clear();
        this.soundOptions.clear();
        this.warningOptions.clear();
        // One parameters snapshot is read for all the queries below.
        Camera.Parameters parameters=this.camera.getParameters();

        // Back camera
        int faceCameras=0;
        // Both facing entries are added only when both facings exist, so faceCameras ends at 3 or
        // 0 and a single-camera device shows no face option.
        if (this.hasBackCamera && this.hasFrontCamera)
        {
            faceCameras=faceCameras + 1;
            this.faceOptions.add(context.getString(R.string.CameraFace_Back));
        }

        // Front camera
        if (this.hasBackCamera && this.hasFrontCamera)
        {
            faceCameras=faceCameras + 2;
            this.faceOptions.add(context.getString(R.string.CameraFace_Front));
        }
        // The type 0 item appears only when there is a facing choice to make.
        if (faceCameras!=0)
        {
            OptionItem optionItem=new OptionItem();
            optionItem.type=0;
            optionItem.color=0xff03b5ff;
            this.optionItems.add(optionItem);
        }

        // Only back camera supports flash, scene mode, ISO

        // Flash modes
        int cameraFace=Integer.valueOf(activity.prefs.settings.cameraFace);
        // Flash and scene modes are read only for cameraFace 0; for other faces these lists stay
        // null and their items are not added.
        if (cameraFace==0)
        {
            this.flashModes=parameters.getSupportedFlashModes();
            // The getSupported methods return null when a feature is unsupported, so null checks
            // gate each item.
            if (this.flashModes!=null)
            {
                OptionItem optionItem=new OptionItem();
                optionItem.type=1;
                optionItem.color=0xffff8000;
                this.optionItems.add(optionItem);
            }

            // Scene modes
            this.sceneModes=parameters.getSupportedSceneModes();
            if (this.sceneModes!=null)
            {
                OptionItem optionItem=new OptionItem();
                optionItem.type=2;
                optionItem.color=0xffff00ff;
                this.optionItems.add(optionItem);
            }
        }

        // Get exposure compensation parameters
        int minExposure=parameters.getMinExposureCompensation();
        int maxExposure=parameters.getMaxExposureCompensation();
        // Both bounds at 0 means exposure compensation is unsupported.
        if (minExposure!=0 || maxExposure!=0)
        {
            // Add Exposure compensation to categories
            OptionItem optionItem=new OptionItem();
            optionItem.type=3;
            optionItem.color=0xffff00ff;
            this.optionItems.add(optionItem);

            // Precompute exposure compensation
            float compensationStep=parameters.getExposureCompensationStep();
            int exposureIndex=minExposure;
            while (exposureIndex<=maxExposure)
            {
                // One label per compensation index. For example, min -2, max 2 and step 0.5 give
                // five labels for -1.0, -0.5, 0, 0.5 and 1.0, so list position i stands for index
                // minExposure plus i.
                this.exposureOptions.add(this.activity.formatSignedFloat(exposureIndex * compensationStep));
                exposureIndex++;
            }
        }

        // White balance modes
        if (cameraFace==0)
        {
            // From here to antibanding, every category is read for the back camera only.
            this.whiteBalanceModes=parameters.getSupportedWhiteBalance();
            if (this.whiteBalanceModes!=null)
            {
                OptionItem optionItem=new OptionItem();
                optionItem.type=4;
                optionItem.color=0xffff00ff;
                this.optionItems.add(optionItem);
            }

            // ISO values
            String isoValueList=parameters.get("iso-values");
            // ISO is read from a raw comma-separated parameter string rather than a typed getter,
            // and it counts as supported only with more than one value.
            if (isoValueList!=null)
            {
                String[] isoValueArray=isoValueList.split(",");
                if (isoValueArray.length>1)
                {
                    this.isoValues=new ArrayList<String>();
                    for (String isoValue:isoValueArray)
                    {
                        this.isoValues.add(isoValue);
                    }
                    OptionItem optionItem=new OptionItem();
                    optionItem.type=5;
                    optionItem.color=0xffff00ff;
                    this.optionItems.add(optionItem);
                }
            }

            // Color effects
            this.colorEffects=parameters.getSupportedColorEffects();
            if (this.colorEffects!=null)
            {
                OptionItem optionItem=new OptionItem();
                optionItem.type=6;
                optionItem.color=0xffff00ff;
                this.optionItems.add(optionItem);
            }

            // Focus modes
            this.focusModes=parameters.getSupportedFocusModes();
            if (this.focusModes!=null)
            {
                OptionItem optionItem=new OptionItem();
                optionItem.type=7;
                optionItem.color=0xff00ff00;
                this.optionItems.add(optionItem);
            }
            // Focus area counts exist only from Ice Cream Sandwich; otherwise maxFocusAreas stays
            // 0.
            if (this.activity.sdkVersion>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                this.maxFocusAreas=parameters.getMaxNumFocusAreas();
            }

            // Zoom supported
            this.zoomSupported=parameters.isZoomSupported();
            // Zoom fields stay at their reset values when zoom is unsupported.
            if (this.zoomSupported)
            {
                this.zoomValue=parameters.getZoom();
                this.maxZoom=parameters.getMaxZoom();
                List<Integer> rawZoomRatios=parameters.getZoomRatios();
                // getZoomRatios holds ratios times 100, and entry maxZoom is the last. For
                // example, raw values 100 to 400 give the activity a minZoom of 1.0 and a maxZoom
                // of 4.0 after the divisions below.
                this.activity.minZoom=rawZoomRatios.get(0);
                this.activity.maxZoom=rawZoomRatios.get(this.maxZoom);
                this.activity.minZoom /= 100.0f;
                this.activity.maxZoom /= 100.0f;

                // Precompute zoom ratios
                float zoomRatio=0.0f;
                int zoomStep=0;
                // The bound is inclusive, so zoomRatios gets maxZoom + 1 entries, indexed like the
                // camera's zoom steps.
                while (zoomStep<=this.maxZoom)
                {
                    zoomRatio=rawZoomRatios.get(zoomStep) / 100.0f;
                    this.zoomRatios.add(zoomRatio);
                    zoomStep++;
                }
            }

            // Metering areas
            if (this.activity.sdkVersion>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                // Both counts are only stored here, not used elsewhere in this class.
                this.maxMeteringAreas=parameters.getMaxNumMeteringAreas();
            }
            
            // Detected faces
            if (this.activity.sdkVersion>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                this.maxDetectedFaces=parameters.getMaxNumDetectedFaces();
            }

            // Antibanding modes
            this.antibandingModes=parameters.getSupportedAntibanding();
            // Antibanding is the last back-camera-only category.
            if (this.antibandingModes!=null)
            {
                OptionItem optionItem=new OptionItem();
                optionItem.type=8;
                optionItem.color=0xff00ffff;
                this.optionItems.add(optionItem);
            }
        }

        // Supported picture sizes
        List<Camera.Size> supportedPictureSizes=parameters.getSupportedPictureSizes();
        // Only picture sizes whose pixel count fits imageCacheSize are offered; the type 9 item is
        // still added when the filter leaves pictureSizes empty.
        if (supportedPictureSizes!=null)
        {
            for (int option=0;option<supportedPictureSizes.size();option++)
            {
                Camera.Size size=supportedPictureSizes.get(option);
                // For example, an imageCacheSize of 12,000,000 keeps 4000x3000 (exactly
                // 12,000,000) but drops 4160x3120.
                if (size.width * size.height<=this.activity.imageCacheSize)
                {
                    this.pictureSizes.add(size);
                }
            }
            OptionItem optionItem=new OptionItem();
            optionItem.type=9;
            optionItem.color=0xffffff00;
            this.optionItems.add(optionItem);
        }

        // Preview sizes
        this.previewSizes=parameters.getSupportedPreviewSizes();

        // Picture quality
        this.pictureQualityOptions.add(context.getString(R.string.PictureQuality_Low));
        this.pictureQualityOptions.add(context.getString(R.string.PictureQuality_Middle));
        this.pictureQualityOptions.add(context.getString(R.string.PictureQuality_High));
        // These lists are created with the object and never set to null, so this check and the
        // similar ones below pass and their items are added on every call.
        if (this.pictureQualityOptions!=null)
        {
            OptionItem optionItem=new OptionItem();
            optionItem.type=11;
            optionItem.color=0xffffff00;
            this.optionItems.add(optionItem);
        }

        // Precompute GPS use options
        this.gpsUseOptions.add(context.getString(R.string.GpsUse_No));
        this.gpsUseOptions.add(context.getString(R.string.GpsUse_Fine));
        // Fixed choices in a fixed order; startCamera does not apply GPS, map, sound or warning
        // settings to the camera.
        this.gpsUseOptions.add(context.getString(R.string.GpsUse_Coarse));
        if (this.gpsUseOptions!=null)
        {
            OptionItem optionItem=new OptionItem();
            optionItem.type=13;
            optionItem.color=0xff0080ff;
            this.optionItems.add(optionItem);
        }

        // Precompute GPS options
        this.gpsSaveOptions.add(context.getString(R.string.GpsPictureSave_Both));
        this.gpsSaveOptions.add(context.getString(R.string.GpsPictureSave_OneGps));
        this.gpsSaveOptions.add(context.getString(R.string.GpsPictureSave_OneOrg));
        if (this.gpsSaveOptions!=null)
        {
            OptionItem optionItem=new OptionItem();
            optionItem.type=14;
            optionItem.color=0xff0080ff;
            this.optionItems.add(optionItem);
        }

        // Precompute map types
        String[] mapTypeNames=activity.getResources().getStringArray(R.array.map_type_array);
        // Map type labels come from a string array resource, copied one by one.
        for (int mapIndex=0;mapIndex<mapTypeNames.length;mapIndex++)
        {
            this.mapTypes.add(mapTypeNames[mapIndex]);
        }
        if (this.mapTypes!=null)
        {
            OptionItem optionItem=new OptionItem();
            optionItem.type=16;
            optionItem.color=0xff0080ff;
            this.optionItems.add(optionItem);
        }

        // Precompute used zoom labels
        this.zoomLabels.add("1X");
        this.zoomLabels.add("4X");
        if (this.zoomLabels!=null)
        {
            OptionItem optionItem=new OptionItem();
            optionItem.type=15;
            optionItem.color=0xff0080ff;
            this.optionItems.add(optionItem);
        }

        // Precompute map zoom levels
        this.mapZoomLevels.add("11");
        this.mapZoomLevels.add("12");
        this.mapZoomLevels.add("13");
        this.mapZoomLevels.add("14");
        this.mapZoomLevels.add("15");
        this.mapZoomLevels.add("16");
        this.mapZoomLevels.add("17");
        this.mapZoomLevels.add("18");
        this.mapZoomLevels.add("19");
        if (this.mapZoomLevels!=null)
        {
            OptionItem optionItem=new OptionItem();
            optionItem.type=17;
            optionItem.color=0xff0080ff;
            this.optionItems.add(optionItem);
        }

        // Precompute map size options
        this.mapSizeOptions.add(context.getString(R.string.MapSize_Small));
        this.mapSizeOptions.add(context.getString(R.string.MapSize_Middle));
        this.mapSizeOptions.add(context.getString(R.string.MapSize_Large));
        if (this.mapSizeOptions!=null)
        {
            OptionItem optionItem=new OptionItem();
            optionItem.type=18;
            optionItem.color=0xff0080ff;
            this.optionItems.add(optionItem);
        }

        // Precompute photo viewer options
        this.photoViewerOptions.add(context.getString(R.string.PhotoViewer_Internal));
        this.photoViewerOptions.add(context.getString(R.string.PhotoViewer_ExternalViewer));
        this.photoViewerOptions.add(context.getString(R.string.PhotoViewer_ExternalEditor));
        this.photoViewerOptions.add(context.getString(R.string.PhotoViewer_ALL));
        if (this.photoViewerOptions!=null)
        {
            OptionItem optionItem=new OptionItem();
            optionItem.type=19;
            optionItem.color=0xff75d5fd;
            this.optionItems.add(optionItem);
        }

        // Precompute sound options
        this.soundOptions.add(context.getString(R.string.SoundEnable_Disable));
        this.soundOptions.add(context.getString(R.string.SoundEnable_Enable));
        if (this.soundOptions!=null)
        {
            OptionItem optionItem=new OptionItem();
            optionItem.type=20;
            optionItem.color=0xffa800ff;
            this.optionItems.add(optionItem);
        }

        // Precompute Warning options
        this.warningOptions.add(context.getString(R.string.WarningDialogEnable_Disable));
        this.warningOptions.add(context.getString(R.string.WarningDialogEnable_Enable));
        if (this.warningOptions!=null)
        {
            OptionItem optionItem=new OptionItem();
            optionItem.type=21;
            optionItem.color=0xffff0000;
            this.optionItems.add(optionItem);
        }

        // Init done
        this.settingsLoaded=true;
    }

    /**
     * Rotates the preview so it appears upright for the current display rotation. Example: a back
     * camera with orientation 90 on a display turned to ROTATION_90 gives (90 - 90 + 360) % 360 =
     * 0.
     */
    public void setCameraDisplayOrientation(MainActivity activity,int cameraId,Camera camera)
    {
        CameraInfo info=new CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation=activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees=0;

        // A rotation value outside the four cases leaves degrees at 0.
        switch (rotation)
        {
            case Surface.ROTATION_0:
                degrees=0;
                break;
            case Surface.ROTATION_90:
                degrees=90;
                break;
            case Surface.ROTATION_180:
                degrees=180;
                break;
            case Surface.ROTATION_270:
                degrees=270;
                break;
        }

        int result;
        if (info.facing==Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
            // Front cameras are mirrored, so the angle is added and then reversed. Example:
            // orientation 270 at ROTATION_0 gives 270, then (360 - 270) % 360 = 90.
            result=(info.orientation + degrees) % 360;
            result=(360 - result) % 360;
        }
        else
        {
            // Adding 360 before the modulo keeps the result non-negative, for example orientation
            // 0 and degrees 270 give 90.
            result=(info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    public void startPreview()
    {
        // previewDepth rises on every call, even with no camera; stopPreview and
        // releasePreviewHold lower it, and within this class it is only adjusted, never read.
        this.previewDepth=this.previewDepth + 1;
        if (this.camera!=null)
        {
            this.camera.startPreview();
        }
    }

    public void releasePreviewHold()
    {
        // Lowers the count without touching the camera.
        this.previewDepth=this.previewDepth - 1;
    }

    private void stopPreview()
    {
        // Has no null check; its callers call it only after a preview was started, which required
        // an open camera.
        this.camera.stopPreview();
        this.previewDepth=this.previewDepth - 1;
    }

    /**
     * Needs surfaceView set and bindActivity done. It registers the surface callback, opens the
     * camera for the saved facing, and loads its options and saved settings. Each supported
     * category is then written to the device.
     */
    public void startCamera()
    {
        this.surfaceHolder=surfaceView.getHolder();
        this.surfaceHolder.addCallback(surfaceCallback);
        this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        this.findCameras();
        // With no camera found, nothing is opened and the surface is left hidden.
        if (this.cameraStatus!=-1)
        {
            // Global settings are loaded first because openCamera reads cameraFace from them.
            this.activity.prefs.loadGlobalSettings();
            this.openCamera();
            if (this.camera!=null)
            {
                this.loadCameraParameters();
                // Making the view visible lets its surface be created, which leads to
                // surfaceChanged binding the display and starting the preview.
                this.surfaceView.setVisibility(SurfaceView.VISIBLE);

                // Back camera active
                if (Integer.valueOf(activity.prefs.settings.cameraFace)==0)
                {
                    // Face-specific settings load after loadCameraParameters, and the values
                    // chosen depend on the same cameraFace that openCamera used.
                    this.activity.prefs.loadBackCameraSettings();
                }
                else
                {
                    this.activity.prefs.loadFrontCameraSettings();
                }
                this.activity.prefs.loadCommonSettings();
                this.activity.updateMuteState();

                // Set camera parameters (forced)
                for (int index=0;index<this.optionItems.size();index++)
                {
                    // Parameters are fetched and set once per item, so one value the device
                    // rejects (caught below) does not stop the others; types with no branch here
                    // just resubmit unchanged parameters.
                    int type=this.optionItems.get(index).type;
                    Camera.Parameters parameters=this.camera.getParameters();

                    // Flash modes
                    if (type==1)
                    {
                        parameters.setFlashMode(this.activity.prefs.settings.flashMode);
                    }

                    // Scene modes
                    else if (type==2)
                    {
                        parameters.setSceneMode(this.activity.prefs.settings.sceneMode);
                    }

                    // Exposure compensation
                    else if (type==3)
                    {
                        // The setting is stored as a compensation index, not as one of the
                        // formatted exposure labels.
                        parameters.setExposureCompensation(Integer.valueOf(this.activity.prefs.settings.exposureCompensation));
                    }

                    // White balance modes
                    else if (type==4)
                    {
                        parameters.setWhiteBalance(this.activity.prefs.settings.whiteBalance);
                    }

                    // ISO values
                    else if (type==5)
                    {
                        // ISO uses the same raw key style as the iso-values list read in
                        // loadCameraParameters.
                        parameters.set("iso",this.activity.prefs.settings.iso);
                    }

                    // Color effects
                    else if (type==6)
                    {
                        parameters.setColorEffect(this.activity.prefs.settings.colorEffect);
                    }

                    // Focus modes
                    else if (type==7)
                    {
                        parameters.setFocusMode(this.activity.prefs.settings.focusMode);
                    }

                    // Antibanding modes
                    else if (type==8)
                    {
                        parameters.setAntibanding(this.activity.prefs.settings.antibanding);
                    }

                    // Picture size
                    else if (type==9)
                    {
                        // Both strings must parse as integers, or Integer.valueOf throws and
                        // aborts the whole startCamera call.
                        parameters.setPictureSize(Integer.valueOf(this.activity.prefs.settings.pictureWidth),Integer.valueOf(this.activity.prefs.settings.pictureHeight));

                        // Create preview surface
                        this.computePreviewSize();
                        // The chosen preview size is written back to settings as strings so it is
                        // saved with the rest.
                        this.activity.prefs.settings.previewWidth=String.valueOf(this.previewWidth);
                        this.activity.prefs.settings.previewHeight=String.valueOf(this.previewHeight);

                        // Resize preview surfaces
                        parameters.setPreviewSize(this.previewWidth,this.previewHeight);
                        // The activity resizes its views and the focus view is reset only after
                        // the preview size is known.
                        activity.resizePreview();

                        // Update focus view
                        activity.focusView.resetFocus();
                        activity.focusView.refreshFocus();
                    }

                    // Picture quality
                    else if (type==11)
                    {
                        // Quality 2 gives JPEG quality 100; 0, 1 and any other value give 90.
                        int qualityId=Integer.valueOf(this.activity.prefs.settings.pictureQuality);
                        if (qualityId==0)
                        {
                            parameters.setJpegQuality(90);
                        }
                        else
                        {
                            if (qualityId==1)
                            {
                                parameters.setJpegQuality(90);
                            }
                            else
                            {
                                if (qualityId==2)
                                {
                                    parameters.setJpegQuality(100);
                                }
                                else
                                {
                                    parameters.setJpegQuality(90);
                                }
                            }
                        }
                    }

                    // Set camera parameters
                    try
                    {
                        // A rejected set of parameters is dropped silently, and the camera keeps
                        // its previous values for that item.
                        this.camera.setParameters(parameters);
                    }
                    catch (RuntimeException e)
                    {
                    }
                }
            }
        }
    }

    /**
     * Saves settings under the current facing while a camera is open, then stops the preview and
     * releases the camera. It must follow startCamera, since surfaceHolder is dereferenced
     * unconditionally at the end.
     */
    public void stopCamera()
    {
        // Hide preview
        this.surfaceView.setVisibility(SurfaceView.GONE);

        // Back camera active
        if (this.camera!=null)
        {
            // Settings go to the back or front store according to cameraFace at the time of the
            // call.
            if (Integer.valueOf(this.activity.prefs.settings.cameraFace)==0)
            {
                this.activity.prefs.saveBackCameraSettings();
            }
            else
            {
                this.activity.prefs.saveFrontCameraSettings();
            }
            this.activity.prefs.saveCommonSettings();
            this.activity.prefs.saveGlobalSettings();
        }

        // Close camera
        if (this.camera!=null)
        {
            // The preview is stopped before release only if it is marked as running.
            if (this.previewing)
            {
                stopPreview();
                this.previewing=false;
            }
            this.camera.release();
            this.camera=null;
        }

        // Remove callback
        this.surfaceHolder.removeCallback(surfaceCallback);
        // Clearing the holder means a later startCamera must fetch it again, which it does.
        this.surfaceHolder=null;
    }

    // Set coordinates as focus area
    @SuppressLint("NewApi")
    public void setFocusArea(int x,int y)
    {
    	// Touch coordinates are mapped into the camera area space, which runs from -1000 to 1000
    	// on each axis with 0 at the centre of the preview. The axes are swapped, so the touch y
    	// picks the sensor x and fitHeight minus the touch x picks the sensor y. For example, with
    	// fitWidth 1920 and fitHeight 1080, a touch at x=540, y=960 gives fX=540 and fY=960. That
    	// makes posX=(960-960)*2000/1920=0 and posY=(540-540)*2000/1080=0, a rectangle from -400
    	// to 400 on both axes. Nothing happens when the camera reports no focus areas.
    	if (this.maxFocusAreas>0)
    	{
        	List<Area> focusAreas=new ArrayList<Area>();
        	int fX=this.fitHeight - x;
        	int fY=y;
        	int halfFitWidth=this.fitWidth / 2;
        	int halfFitHeight=this.fitHeight / 2;
        	int posX=(fY - halfFitWidth) * 2000 / this.fitWidth;
        	int posY=(fX - halfFitHeight) * 2000 / this.fitHeight;
        	// Clamping to ±600 keeps the ±400 rectangle inside the -1000 to 1000 range; a posX of
        	// 900 becomes 600, giving left 200 and right 1000.
        	posX=(posX<-600) ? -600 : ((posX>600) ? 600 : posX);
        	posY=(posY<-600) ? -600 : ((posY>600) ? 600 : posY);
        	Rect areaTarget=new Rect();
        	areaTarget.left=posX - 400;
        	areaTarget.top=posY - 400;
        	areaTarget.right=posX + 400;
        	areaTarget.bottom=posY + 400;
    		// Focus areas are set only from Ice Cream Sandwich on; below that the computed
    		// rectangle is discarded.
    		if (this.activity.sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    		{
    			// A single area is used with weight 100.
    			focusAreas.add(new Area(areaTarget, 100));
    			Camera.Parameters cameraParameters=this.camera.getParameters();
    			cameraParameters.setFocusAreas(focusAreas);
    			// Unlike startCamera, this setParameters call is not wrapped, so a
    			// RuntimeException from the device reaches the caller.
    			this.camera.setParameters(cameraParameters);
    		}
    	}
    }
}
