package com.dratara.weather.timestamp.camera.settings;

import android.os.Environment;

import com.dratara.weather.timestamp.camera.activity.MainActivity;
import com.dratara.weather.timestamp.camera.util.FileUtils;

import java.io.File;

/**
 * The save folder. prefs.saveFolderPath is a real path, or "default_new" (the app's folder under
 * DCIM) or "default_old" (the app's folder at the storage root).
 */
public class FolderManager {
    /**
     * The folder name used both under DCIM and at the storage root.
     */
    static final String FOLDER = "TimestampCamera";
    MainActivity activity;

    public void attachActivity(MainActivity activity) {
        this.activity = activity;
    }

    String defaultNew() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()
                + "/" + FOLDER;
    }

    String defaultOld() {
        return FileUtils.getStorageRoot() + "/" + FOLDER;
    }

    // Creates the default folder, the one at the storage root when the DCIM one cannot be made.
    public void ensureFolders() {
        // The storage-root folder is made only when the DCIM one is missing and cannot be made, or
        // cannot be written.
        if (!hasDefaultFolder()) {
            new File(defaultOld()).mkdirs();
        }
    }

    public String getSaveFolder() {
        String path = activity.prefs.saveFolderPath;
        if ("default_new".equals(path)) {
            return defaultNew();
        }
        if ("default_old".equals(path)) {
            return defaultOld();
        }
        // Any other value is a path stored by the user and is returned as it stands.
        return path;
    }

    public String getTempFilePath() {
        // The same path on every call, so one temp file is reused.
        return new File(activity.getExternalCacheDir(), "bitmap_copy.tmp").getAbsolutePath();
    }

    // Whether the DCIM default folder is there (it is made when missing) and can be written.
    public boolean hasDefaultFolder() {
        File folder = new File(defaultNew());
        // mkdirs returns false when the folder already exists, hence the isDirectory check first.
        return (folder.isDirectory() || folder.mkdirs()) && folder.canWrite();
    }
}
