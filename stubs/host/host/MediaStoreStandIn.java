/*
 * Host stand-in for the Android media store (content://media), which Robolectric lacks. It
 * answers the app's image queries from the image files on external storage: every call first
 * brings its table in line with the files, then runs the query on it. Deleting a row deletes its
 * file, as the media store does. Register it with install().
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MediaStoreStandIn extends ContentProvider {
    private SQLiteDatabase db;

    public static void install() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " _display_name TEXT, mime_type TEXT, bucket_id TEXT, bucket_display_name TEXT,"
                + " date_added INTEGER, date_modified INTEGER, datetaken INTEGER, orientation INTEGER,"
                + " latitude REAL, longitude REAL, _size INTEGER)");
        return true;
    }

    private static String mimeType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        switch (ext) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
            case "gif":
            case "bmp":
            case "webp":
                return "image/" + ext;
            default:
                return null;
        }
    }

    private static void collect(File folder, List<File> out) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                collect(f, out);
            } else if (mimeType(f.getName()) != null) {
                out.add(f);
            }
        }
    }

    private void scan() {
        List<File> files = new ArrayList<File>();
        collect(Environment.getExternalStorageDirectory(), files);
        List<String> present = new ArrayList<String>();
        for (File f : files) {
            present.add(f.getAbsolutePath());
            long modified = f.lastModified() / 1000;
            Cursor c = db.rawQuery("SELECT date_modified, _size FROM images WHERE _data=?",
                    new String[]{f.getAbsolutePath()});
            boolean same = c.moveToFirst() && c.getLong(0) == modified && c.getLong(1) == f.length();
            boolean known = c.getCount() > 0;
            c.close();
            if (same) {
                continue;
            }
            ContentValues v = new ContentValues();
            v.put(Media.DATA, f.getAbsolutePath());
            v.put(Media.DISPLAY_NAME, f.getName());
            v.put(Media.MIME_TYPE, mimeType(f.getName()));
            String parent = f.getParentFile().getAbsolutePath();
            v.put(Media.BUCKET_ID, String.valueOf(parent.toLowerCase(Locale.ROOT).hashCode()));
            v.put(Media.BUCKET_DISPLAY_NAME, f.getParentFile().getName());
            v.put(Media.DATE_MODIFIED, modified);
            // Date taken is always the file's modification time in milliseconds here, while the
            // Android media scanner takes it from the image's EXIF date when there is one.
            v.put(Media.DATE_TAKEN, f.lastModified());
            v.put(Media.SIZE, f.length());
            readExif(f, v);
            if (known) {
                db.update("images", v, "_data=?", new String[]{f.getAbsolutePath()});
            } else {
                v.put(Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                db.insert("images", null, v);
            }
        }
        Cursor c = db.rawQuery("SELECT _data FROM images", null);
        while (c.moveToNext()) {
            if (!present.contains(c.getString(0))) {
                db.delete("images", "_data=?", new String[]{c.getString(0)});
            }
        }
        c.close();
    }

    private static void readExif(File f, ContentValues v) {
        int degrees = 0;
        try {
            ExifInterface exif = new ExifInterface(f.getAbsolutePath());
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
            }
            float[] latLong = new float[2];
            if (exif.getLatLong(latLong)) {
                v.put(Media.LATITUDE, latLong[0]);
                v.put(Media.LONGITUDE, latLong[1]);
            }
        } catch (IOException e) {
            // not a readable image: no orientation or position
        }
        v.put(Media.ORIENTATION, degrees);
    }

    private static String withId(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        if (last == null || !last.matches("[0-9]+")) {
            return selection;
        }
        return "_id=" + last + (selection == null ? "" : " AND (" + selection + ")");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Each query first rescans the whole external storage folder here, so a file shows up as
        // soon as it is written, whereas the Android media store lists only files its scanner has
        // indexed.
        scan();
        return db.query("images", projection, withId(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        scan();
        String where = withId(uri, selection);
        Cursor c = db.query("images", new String[]{Media.DATA}, where, selectionArgs, null, null, null);
        while (c.moveToNext()) {
            new File(c.getString(0)).delete();
        }
        c.close();
        return db.delete("images", where, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/image";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts are refused in this stub, unlike the Android media store, which adds a row and
        // returns its URI.
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates are refused in this stub, unlike the Android media store, which changes the
        // matched rows and returns their count.
        throw new UnsupportedOperationException();
    }
}
