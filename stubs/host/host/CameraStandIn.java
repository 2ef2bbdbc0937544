/*
 * Host stand-in for the device's camera and preview surface, which Robolectric lacks: a back
 * camera whose takePicture hands over a real JPEG of the chosen picture size (a drawn scene, in
 * the sensor's orientation) and that zooms up to 4x, a preview surface that the window system
 * creates once the app listens for it, and mounted external storage. Register the shadows with
 * @Config(shadows = {CameraStandIn.class, CameraStandIn.Surface.class}) and call install().
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
    @RealObject
    Camera realCamera;

    /** One back camera (sensor turned 90 degrees) and mounted storage, at storage when given. */
    public static void install(Path storage) {
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        if (storage != null) {
            ShadowEnvironment.setExternalStorageDirectory(storage);
            ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Override
    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters p = super.getParameters();
        if (p.get("zoom-supported") == null) {
            p.set("zoom-supported", "true");
            p.set("max-zoom", "6");
            p.set("zoom-ratios", "100,150,200,250,300,350,400");
            p.set("zoom", "0");
        }
        return p;
    }

    /**
     * Unlike Android, this needs no running preview and leaves the preview running.
     */
    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
                               final Camera.PictureCallback jpeg) {
        Camera.Parameters p = realCamera.getParameters();
        Camera.Size size = p.getPictureSize();
        String quality = p.get("jpeg-quality");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Android turns the JPEG or tags its EXIF by the rotation parameter; here it stays in
        // sensor orientation, without EXIF.
        scene(size.width, size.height).compress(Bitmap.CompressFormat.JPEG,
                quality == null ? 90 : Integer.parseInt(quality), out);
        final byte[] data = out.toByteArray();
        // the camera answers later, on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (raw != null) {
                    raw.onPictureTaken(null, realCamera);
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(data, realCamera);
                }
            }
        });
    }

    /** What the camera sees, in the sensor's orientation: turned 90 degrees clockwise it shows
     * sky above ground with a sun at the top right. */
    public static Bitmap scene(int width, int height) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(frame);
        c.drawColor(Color.rgb(110, 170, 230));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(70, 140, 60));
        c.drawRect(width * 0.6f, 0, width, height, paint);
        paint.setColor(Color.rgb(250, 210, 60));
        c.drawCircle(width * 0.2f, height * 0.25f, Math.min(width, height) * 0.1f, paint);
        return frame;
    }

    /** The preview the camera shows now: the scene at the preview size, turned by the display
     * orientation the app set. */
    public static Bitmap previewFrame(Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        Matrix turn = new Matrix();
        turn.postRotate(((ShadowCamera) Shadow.extract(camera)).getDisplayOrientation());
        Bitmap frame = scene(size.width, size.height);
        return Bitmap.createBitmap(frame, 0, 0, size.width, size.height, turn, true);
    }

    /** A SurfaceView's surface: the window system creates it, and reports it to the holder's
     * callbacks, soon after a callback is added. */
    @Implements(SurfaceView.class)
    public static class Surface extends ShadowSurfaceView {
        @RealObject
        SurfaceView view;

        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            final android.view.Surface surface = new android.view.Surface(new SurfaceTexture(0));

            @Override
            public android.view.Surface getSurface() {
                return surface;
            }

            @Override
            public void addCallback(final SurfaceHolder.Callback callback) {
                super.addCallback(callback);
                final SurfaceHolder self = this;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (getCallbacks().contains(callback)) {
                            callback.surfaceCreated(self);
                            callback.surfaceChanged(self, PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
                        }
                    }
                });
            }
        };

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }
}
