/*
 * Static helpers for external storage and files: checking the storage state, copying and moving
 * files, splitting paths, finding a free file name, and picking a folder's n-th file by sorted
 * name. The calls share no state and can be used in any order.
 */
package com.dratara.weather.timestamp.camera.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class FileUtils {
    public static String getStorageRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static boolean isStorageReady(boolean writable) {
        String state = Environment.getExternalStorageState();
        // A full mount satisfies both cases, while a read-only mount counts only when the caller
        // does not need to write.
        return Environment.MEDIA_MOUNTED.equals(state)
                || (!writable && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    public static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of file, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    // Renames, or copies and deletes across file systems; returns whether the file moved.
    public static boolean moveFile(File src, File dst) {
        if (src.renameTo(dst)) {
            return true;
        }
        try {
            copyFile(src, dst);
        } catch (IOException e) {
            // Removes a partial copy so that a failed move leaves only the source.
            dst.delete();
            return false;
        }
        // After the copy succeeds the result depends on deleting the source; if that fails, both
        // files remain and false is returned.
        return src.delete();
    }

    public static String getParentPath(String path) {
        return new File(path).getParent();
    }

    public static String getFileName(String path) {
        // With no slash, lastIndexOf gives -1 and the whole path comes back.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static boolean isWritablePath(String path) {
        File folder = new File(path);
        return folder.isDirectory() && folder.canWrite();
    }

    // The path itself while it is free, otherwise "name(1).ext", "name(2).ext", ...
    public static String getUniquePath(String path) {
        if (!new File(path).exists()) {
            return path;
        }
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        // A dot before the last slash belongs to a folder, so the name has no extension; e.g.
        // /a.b/c gives base /a.b/c and an empty ext.
        if (dot <= slash) {
            dot = path.length();
        }
        String base = path.substring(0, dot);
        String ext = path.substring(dot);
        // e.g. when photo.jpg is taken this tries photo(1).jpg, then photo(2).jpg, until one is
        // free.
        for (int i = 1; ; i++) {
            String candidate = base + "(" + i + ")" + ext;
            if (!new File(candidate).exists()) {
                return candidate;
            }
        }
    }

    // The path of the index-th file of the folder in name order, or null past the last one.
    public static String getFileAt(String folderPath, int index) {
        // Only regular files are listed; listFiles gives null for a missing or unreadable folder.
        File[] files = new File(folderPath).listFiles(File::isFile);
        if (files == null || index < 0 || index >= files.length) {
            return null;
        }
        Arrays.sort(files);
        return files[index].getAbsolutePath();
    }
}
