package com.dratara.weather.timestamp.camera.util;

// The newest image of the media store, as MediaUtils.queryExifData reads it.
public class ExifData {
    /**
     * Stays false when no image is found, and the other fields are then left unset.
     */
    public boolean found;
    public String path;
    // seconds since the epoch
    public long dateModified;
    public long id;
}
