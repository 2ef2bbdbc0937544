package com.dratara.weather.timestamp.camera.location;

import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;

// What the stamp and the file name show of the place; used as its own lock.
public class LocationData {
    public Location location;
    public Bitmap mapBitmap;
    public Address address;
    // further details of the place; nothing fills them
    public Object details;
}
