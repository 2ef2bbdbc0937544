/*
 * Draws the photo stamp onto a canvas. drawStamp turns the canvas to match the EXIF orientation,
 * then places the map image, the logo and a text box in corners of the upright frame. textLines
 * builds the text, drawText fits and paints it, and corner computes the rectangle for a position.
 * All drawing happens between one save and restore, so the canvas transform is as before once
 * drawStamp returns.
 */
package com.dratara.weather.timestamp.camera.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.dratara.weather.timestamp.camera.common.StampSettings;
import com.dratara.weather.timestamp.camera.location.LocationData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StampRenderer {
    /**
     * Draws the stamp (date and time, the address lines and the coordinates, the map image and
     * the signature logo) on a photo whose pixels are in the camera's orientation. orientation is
     * the photo's EXIF orientation (1, 3, 6 or 8), so the stamp reads upright when the photo is
     * shown turned. With scaleToPhoto the StampSettings sizes are thousandths of the photo's
     * shorter side, otherwise pixels. A part that data lacks is left out.
     */
    public static void drawStamp(boolean scaleToPhoto, Canvas canvas, OverlayRenderer renderer,
                                 LocationData data, int orientation, StampSettings s) {
        float w = canvas.getWidth();
        float h = canvas.getHeight();
        canvas.save();
        // Each turn maps the upright frame onto the pixels; e.g. for 6 on a 4000x3000 canvas,
        // translate(0,3000) then rotate(-90) sends a drawn point (x,y) to pixel (y,3000-x), so the
        // frame is 3000 wide and 4000 high.
        if (orientation == 6) {
            canvas.translate(0, h);
            canvas.rotate(-90);
        } else if (orientation == 8) {
            canvas.translate(w, 0);
            canvas.rotate(90);
        } else if (orientation == 3) {
            canvas.translate(w, h);
            canvas.rotate(180);
        }
        // Quarter turns swap the frame's width and height, so the corners and the unit use the
        // upright sizes.
        if (orientation == 6 || orientation == 8) {
            float t = w;
            w = h;
            h = t;
        }
        // e.g. a 4000x3000 photo gives a unit of 3, so a fontSize of 40 becomes 120 pixels.
        float unit = scaleToPhoto ? Math.min(w, h) / 1000f : 1f;

        // The images are drawn before the text, so the text box lies on top when they share a
        // corner.
        drawImage(canvas, s.iconEnabled ? data.mapBitmap : null, s.iconSize * unit, s.iconPosition, w, h);
        drawImage(canvas, s.logoEnabled ? renderer.logo : null, s.logoSize * unit, s.logoPosition, w, h);
        drawText(canvas, renderer, textLines(data), unit, s, w, h);
        canvas.restore();
    }

    static List<String> textLines(LocationData data) {
        List<String> lines = new ArrayList<String>();
        // The time is the moment of drawing, not a time read from the photo.
        lines.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        if (data.address != null) {
            addLine(lines, data.address.getAddressLine(0));
            addLine(lines, AddressUtils.getCityName(data.address));
            addLine(lines, AddressUtils.getAdminArea(data.address));
            addLine(lines, data.address.getCountryName());
        }
        if (data.location != null) {
            lines.add(String.format(Locale.US, "%.6f, %.6f", data.location.getLatitude(),
                    data.location.getLongitude()));
        }
        return lines;
    }

    private static void addLine(List<String> lines, String line) {
        // Null or blank values are skipped, and kept values are trimmed.
        if (line != null && line.trim().length() > 0) {
            lines.add(line.trim());
        }
    }

    private static void drawText(Canvas canvas, OverlayRenderer renderer, List<String> lines,
                                 float unit, StampSettings s, float w, float h) {
        // The renderer's paints are copied, so the settings never change the shared ones.
        Paint fill = new Paint(renderer.textPaint);
        fill.setTextAlign(Paint.Align.LEFT);
        fill.setColor(s.fontColor);
        Typeface[] faces = {Typeface.DEFAULT, Typeface.SANS_SERIF, Typeface.SERIF, Typeface.MONOSPACE};
        // An out-of-range typefaceIndex falls back to the default face.
        Typeface face = faces[s.typefaceIndex >= 0 && s.typefaceIndex < faces.length ? s.typefaceIndex : 0];
        fill.setTypeface(Typeface.create(face,
                (s.boldEnabled ? Typeface.BOLD : 0) | (s.italicEnabled ? Typeface.ITALIC : 0)));
        fill.setUnderlineText(s.underlineEnabled);
        fill.setStrikeThruText(s.strikeEnabled);
        fill.setTextSize(s.fontSize * unit);
        Paint stroke = null;
        // The outline is a stroked copy of the fill paint, drawn first so that the fill covers its
        // inner half.
        if (s.outlineWidth > 0) {
            stroke = new Paint(fill);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(s.outlineWidth * unit);
            stroke.setColor(s.outlineColor);
        }
        if (s.shadowEnabled) {
            // The shadow goes on the outline when there is one, as that paint is drawn first; the
            // radius is at least 1 pixel and the offset is half the radius, down and right.
            float radius = Math.max(s.shadowRadius * unit, 1f);
            (stroke != null ? stroke : fill).setShadowLayer(radius, radius / 2, radius / 2, s.shadowColor);
        }
        float padL = s.paddingLeft * unit, padT = s.paddingTop * unit;
        float padR = s.paddingRight * unit, padB = s.paddingBottom * unit;
        float gap = s.lineSpacing * unit;

        // Shrink the text until the box fits in maxWidth x maxHeight.
        float textW = widest(fill, lines);
        // Every line takes one font spacing, and the gap is counted only between lines.
        float blockH = lines.size() * fill.getFontSpacing() + (lines.size() - 1) * gap;
        // k is the largest scale at which the text fits both maxWidth and maxHeight percent of the
        // frame, less padding; e.g. a 1000-pixel frame at maxWidth 50 with 20 pixels of padding on
        // each side leaves 460, so text 920 wide gives 0.5.
        float k = Math.min((w * s.maxWidth / 100f - padL - padR) / textW,
                (h * s.maxHeight / 100f - padT - padB) / blockH);
        if (k < 1f) {
            // Text is only ever shrunk, never grown, and never below 5 percent even when the
            // padding leaves no room, so it can then overflow the box.
            k = Math.max(k, 0.05f);
            fill.setTextSize(fill.getTextSize() * k);
            if (stroke != null) {
                // The outline has to follow the new size, or it would no longer line up with the
                // fill.
                stroke.setTextSize(fill.getTextSize());
            }
            gap *= k;
            // Widths are measured again at the new size rather than multiplied by k.
            textW = widest(fill, lines);
        }
        float lineH = fill.getFontSpacing();
        blockH = lines.size() * lineH + (lines.size() - 1) * gap;
        // The box is sized from the shrunk text, so the padding keeps its set size.
        RectF box = corner(s.alignmentMode, w, h, textW + padL + padR, blockH + padT + padB);

        Paint bg = new Paint(renderer.backgroundPaint);
        bg.setColor(s.backgroundColor);
        bg.setAlpha(s.backgroundAlpha);
        // Mode 0 paints one background box behind all lines, mode 1 paints a strip per line in the
        // loop below, and any other mode paints none.
        if (s.mode == 0) {
            canvas.drawRect(box, bg);
        }
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            float lineW = fill.measureText(line);
            // textAlign 1 centres and 2 right-aligns each line within the widest line; e.g. a
            // 100-pixel line in a 300-pixel block starts 100 pixels in when centred.
            float x = box.left + padL + (textW - lineW) * (s.textAlign == 1 ? 0.5f : s.textAlign == 2 ? 1f : 0f);
            float top = box.top + padT + i * (lineH + gap);
            if (s.mode == 1) {
                canvas.drawRect(x - padL, top, x + lineW + padR, top + lineH, bg);
            }
            // ascent is negative, so subtracting it puts the baseline that far below the line's
            // top.
            float baseline = top - fill.ascent();
            if (stroke != null) {
                canvas.drawText(line, x, baseline, stroke);
            }
            canvas.drawText(line, x, baseline, fill);
        }
    }

    private static float widest(Paint paint, List<String> lines) {
        // Starting at 1 keeps the width positive, so the fit in drawText never divides by zero
        // even when every line is empty.
        float widest = 1f;
        for (String line : lines) {
            widest = Math.max(widest, paint.measureText(line));
        }
        return widest;
    }

    private static void drawImage(Canvas canvas, Bitmap image, float size, int position, float w, float h) {
        // Missing, recycled or zero-sized images draw nothing.
        if (image == null || image.isRecycled() || size <= 0) {
            return;
        }
        // The longer side is scaled to size and the aspect ratio is kept; e.g. a 200x100 logo at
        // size 50 draws at 50x25.
        float scale = size / Math.max(image.getWidth(), image.getHeight());
        RectF dst = corner(position, w, h, image.getWidth() * scale, image.getHeight() * scale);
        canvas.drawBitmap(image, null, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    // 0 bottom right, 1 bottom left, 2 top left, 3 top right
    private static RectF corner(int position, float w, float h, float boxW, float boxH) {
        // Any position other than 1, 2 or 3 falls to the bottom right, like 0.
        float left = (position == 1 || position == 2) ? 0 : w - boxW;
        float top = (position == 2 || position == 3) ? 0 : h - boxH;
        return new RectF(left, top, left + boxW, top + boxH);
    }
}
