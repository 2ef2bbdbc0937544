/*
 * Stand-in for Google Play services' LocationServices (no registry here serves Play services).
 * The fused last location is the freshest last-known fix the device's LocationManager holds.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = (LocationManager) client.getContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            Location freshest = null;
            for (String provider : manager.getAllProviders()) {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (freshest == null || l.getTime() > freshest.getTime())) {
                    freshest = l;
                }
            }
            return freshest;
        }
    }
}
