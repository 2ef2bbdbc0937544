/*
 * Pad turns each touch gesture into segments of one shared Path. The Path is drawn on screen and
 * later cut out to its own bitmap by signature(). The save button starts disabled, the first
 * touch-down enables it and Clear disables it again, so save() runs only after a stroke has begun.
 * save() writes the PNG first and turns the logo preference on only after that write succeeds;
 * Turn off clears the preference and finishes without setting a result.
 */
package com.dratara.weather.timestamp.camera.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dratara.weather.timestamp.camera.R;
import com.dratara.weather.timestamp.camera.settings.Preferences;
import com.dratara.weather.timestamp.camera.util.DensityUtils;
import com.dratara.weather.timestamp.camera.util.ToastUtils;

import java.io.FileOutputStream;
import java.io.IOException;

// The user signs with a finger. Save writes the signature (cut to what was drawn) as
// Preferences.SIGNATURE_FILE in the app's files and turns the stamp's logo on; Turn off turns it
// off. The camera screen reloads the stamp settings when it resumes.
public class SignatureStampActivity extends Activity {
    Pad pad;
    /**
     * Shared with Pad, whose touch handler enables it.
     */
    Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.signature_stamp);
        pad = new Pad(this);
        ((FrameLayout) findViewById(R.id.fl_signature_pad)).addView(pad);
        saveButton = (Button) findViewById(R.id.btn_signature_save);
        saveButton.setEnabled(false);
        findViewById(R.id.btn_signature_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pad.path.reset();
                pad.invalidate();
                saveButton.setEnabled(false);
            }
        });
        findViewById(R.id.btn_signature_off).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the preference changes; a signature file already saved stays in the app's
                // files.
                Preferences.saveLogoEnabled(SignatureStampActivity.this, false);
                finish();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    void save() {
        // MODE_PRIVATE replaces any earlier signature file, and try-with-resources closes the
        // stream on every path.
        try (FileOutputStream out = openFileOutput(Preferences.SIGNATURE_FILE, Context.MODE_PRIVATE)) {
            pad.signature().compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // On a write error the screen stays open and the logo setting is left as it was.
            ToastUtils.showToast(this, e.getMessage());
            return;
        }
        Preferences.saveLogoEnabled(this, true);
        setResult(RESULT_OK);
        finish();
    }

    // Black ink on a clear ground.
    class Pad extends View {
        final Path path = new Path();
        final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);

        Pad(Context context) {
            super(context);
            ink.setColor(Color.BLACK);
            ink.setStyle(Paint.Style.STROKE);
            // A 4 dp stroke, converted to pixels for this screen.
            ink.setStrokeWidth(DensityUtils.dpToPx(context, 4));
            ink.setStrokeCap(Paint.Cap.ROUND);
            ink.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Down starts a new stroke; every other action, including a second finger or the lift,
            // draws a line to that point.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
                saveButton.setEnabled(true);
            } else {
                path.lineTo(event.getX(), event.getY());
            }
            invalidate();
            // Returning true claims the gesture, so the later move events arrive here.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, ink);
        }

        // what was drawn, with room for the ink's width
        Bitmap signature() {
            RectF bounds = new RectF();
            path.computeBounds(bounds, true);
            // Grows the box by a full stroke width on each side; path bounds of 100 by 40 with a
            // 12 px stroke make a 124 by 64 image.
            bounds.inset(-ink.getStrokeWidth(), -ink.getStrokeWidth());
            // Rounded up so no partial pixel of ink is cut off.
            Bitmap image = Bitmap.createBitmap((int) Math.ceil(bounds.width()), (int) Math.ceil(bounds.height()),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(image);
            // Shifts the path so the top-left corner of its box lands at the image's origin.
            canvas.translate(-bounds.left, -bounds.top);
            canvas.drawPath(path, ink);
            return image;
        }
    }
}
