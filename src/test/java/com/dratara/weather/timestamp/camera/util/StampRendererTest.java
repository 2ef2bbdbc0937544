/*
 * Robolectric tests, with native graphics so pixels are really drawn, of StampRenderer's stamp
 * placement and text lines and of FileUtils.getUniquePath. stampedCorners() draws an opaque red
 * stamp on a blank photo for one orientation value and reports which corner pixels turned red. The
 * path test builds its files in a TemporaryFolder that each test gets new and empty.
 */
package com.dratara.weather.timestamp.camera.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Address;
import android.location.Location;

import com.dratara.weather.timestamp.camera.common.StampSettings;
import com.dratara.weather.timestamp.camera.location.LocationData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StampRendererTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Which raw corners (TL, TR, BL, BR) of a 200x100 photo the stamp covers. */
    private static String stampedCorners(int orientation) {
        // A photo wider than it is tall; its corners are checked in raw bitmap coordinates, before
        // any rotation.
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        OverlayRenderer r = new OverlayRenderer();
        r.textPaint = new Paint();
        r.backgroundPaint = new Paint();
        StampSettings s = new StampSettings();
        s.fontSize = 100;
        s.fontColor = Color.WHITE;
        s.backgroundColor = Color.RED;
        // Full alpha makes the background opaque, so a covered pixel equals Color.RED exactly.
        s.backgroundAlpha = 255;
        s.maxWidth = 100;
        s.maxHeight = 100;
        // 1, 3, 6 and 8 are EXIF orientation values.
        StampRenderer.drawStamp(true, new Canvas(photo), r, new LocationData(), orientation, s);
        StringBuilder corners = new StringBuilder();
        // Probes sit one pixel inside each corner, within the 0..199 by 0..99 pixel range.
        for (int[] p : new int[][]{{1, 1}, {198, 1}, {1, 98}, {198, 98}}) {
            corners.append(photo.getPixel(p[0], p[1]) == Color.RED ? "x" : ".");
        }
        return corners.toString();
    }

    @Test
    public void stampSitsAtTheUprightBottomRightForEachOrientation() {
        assertEquals("...x", stampedCorners(1));
        // Turning the photo 90 degrees clockwise moves the raw top-right corner to the bottom
        // right; 8 turns the other way and brings the raw bottom-left there, and 3 turns it 180
        // degrees, bringing the raw top-left.
        assertEquals(".x..", stampedCorners(6)); // shown turned 90 degrees clockwise
        assertEquals("..x.", stampedCorners(8));
        assertEquals("x...", stampedCorners(3));
    }

    @Test
    public void linesAreDateThenAddressThenCoordinatesAndMissingPartsAreLeftOut() {
        LocationData data = new LocationData();
        // With no address or location, only the date line is left, in the form yyyy-MM-dd
        // HH:mm:ss.
        assertEquals(1, StampRenderer.textLines(data).size());
        assertEquals(true, StampRenderer.textLines(data).get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        data.address = new Address(Locale.US);
        data.address.setAddressLine(0, "5 Main St");
        data.address.setSubAdminArea("Hudson");
        // An admin area of one space is expected to be dropped, just like the locality, which is
        // never set.
        data.address.setAdminArea(" ");
        data.address.setCountryName("USA");
        data.location = new Location("gps");
        data.location.setLatitude(40.7267671);
        data.location.setLongitude(-74.0775494);
        List<String> lines = StampRenderer.textLines(data);
        // subList skips the date line, which follows the clock; coordinates keep six decimals, so
        // 40.7267671 becomes 40.726767.
        assertEquals(Arrays.asList("5 Main St", "Hudson", "USA", "40.726767, -74.077549"), lines.subList(1, lines.size()));
    }

    @Test
    public void uniquePathCountsUpBeforeTheExtension() throws Exception {
        // The dot in the folder name checks that the extension is taken from the file name only:
        // "note" must become note(1), not a path split at "trip.".
        File dir = tmp.newFolder("trip.2024");
        String photo = dir + "/a.jpg";
        // A path with no file behind it comes back unchanged.
        assertEquals(photo, FileUtils.getUniquePath(photo));
        new File(photo).createNewFile();
        new File(dir, "a(1).jpg").createNewFile();
        // a.jpg and a(1).jpg both exist, so counting goes on to a(2).jpg.
        assertEquals(dir + "/a(2).jpg", FileUtils.getUniquePath(photo));
        new File(dir, "note").createNewFile();
        assertEquals(dir + "/note(1)", FileUtils.getUniquePath(dir + "/note"));
    }
}
