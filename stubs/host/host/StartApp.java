/*
 * The start command (see the README): starts the app as Android does, on a phone-sized screen
 * with a back camera and fresh storage from the host stand-ins, draws the camera screen into
 * target/start/camera-screen.png (the preview shown under the window, as the compositor does)
 * and prints its path and the save folder. Not a test: surefire runs it only when named.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.dratara.weather.timestamp.camera.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {CameraStandIn.class, CameraStandIn.Surface.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Path out = Paths.get("target", "start").toAbsolutePath();
        Path storage = out.resolve("storage");
        if (Files.exists(storage)) {
            try (Stream<Path> old = Files.walk(storage)) {
                old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(storage);
        CameraStandIn.install(storage);
        MediaStoreStandIn.install();
        MapServiceStandIn.start();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.dratara.weather.timestamp.camera", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        if (activity.isFinishing()) {
            throw new IllegalStateException("the camera screen closed at start");
        }

        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        root.draw(canvas);
        // the preview surface lies under the window and shows where the window is see-through
        SurfaceView preview = activity.cameraController.surfaceView;
        Paint under = new Paint(Paint.FILTER_BITMAP_FLAG);
        under.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        canvas.drawBitmap(CameraStandIn.previewFrame(activity.cameraController.camera), null,
                new Rect(preview.getLeft(), preview.getTop(), preview.getRight(), preview.getBottom()), under);
        canvas.drawColor(Color.BLACK, PorterDuff.Mode.DST_OVER);

        File png = out.resolve("camera-screen.png").toFile();
        try (OutputStream os = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("camera screen: " + png.getAbsolutePath());
        System.out.println("save folder: " + activity.folderManager.getSaveFolder());
    }
}
