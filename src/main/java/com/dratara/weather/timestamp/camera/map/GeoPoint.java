package com.dratara.weather.timestamp.camera.map;

// A point on the map. A point made from two coordinates has no altitude (hasAltitude false).
public class GeoPoint {
    public double latitude;
    public double longitude;
    public double altitude;
    public boolean hasAltitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
