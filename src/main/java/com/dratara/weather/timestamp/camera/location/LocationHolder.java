package com.dratara.weather.timestamp.camera.location;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.dratara.weather.timestamp.camera.activity.MainActivity;
import com.dratara.weather.timestamp.camera.map.FallbackGeocoder;
import com.dratara.weather.timestamp.camera.map.MapHelper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The place the stamp and the file name show, in locationData. In POI mode
 * (prefs.locationEnabled) it follows location updates (GPS use: 1 fine = GPS, 2 coarse = network,
 * 0 = none) and looks up their address with the Geocoder, or with the map service when the
 * Geocoder has no answer; in cross mode it holds the cross position and address lines that
 * Preferences loaded. The map image of the place comes from the map service. While a photo is
 * stamped (lockLocation/unlockLocation) new fixes, addresses and maps wait.
 */
public class LocationHolder implements LocationListener {
    public final LocationData locationData = new LocationData();
    // address look-ups since the screen resumed; changed under activity.analytics.syncLock
    public int fetchAttempts = 0;
    MainActivity activity;
    LocationManager locationManager;
    boolean locked = false;
    boolean geocoding = false;
    Location pendingLocation;
    Address pendingAddress;
    boolean mapping = false;
    boolean hasPendingMap = false;
    Bitmap pendingMap;
    // map image sides in pixels for the map size setting: small, middle, large
    static final int[] MAP_SIZES = {256, 384, 512};

    public void attachActivity(MainActivity activity) {
        this.activity = activity;
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    String provider() {
        String gpsUse = activity.prefs.photoOptions.exifMode;
        if ("1".equals(gpsUse)) {
            return LocationManager.GPS_PROVIDER;
        }
        return "2".equals(gpsUse) ? LocationManager.NETWORK_PROVIDER : null;
    }

    public void startLocationUpdates() {
        refreshLocation();
        refreshAddress();
        refreshMap();
        if (activity.prefs.locationEnabled && provider() != null) {
            try {
                locationManager.requestLocationUpdates(provider(), 5000, 5, this);
            } catch (RuntimeException e) {
                // no such provider, or no permission: the place stays unknown
            }
        }
    }

    public void stopLocationUpdates() {
        locationManager.removeUpdates(this);
    }

    // The POI fix the device last had, or the cross position.
    public void refreshLocation() {
        Location location = null;
        if (!activity.prefs.locationEnabled) {
            location = new Location("cross");
            location.setLatitude(activity.prefs.lastLatitude);
            location.setLongitude(activity.prefs.lastLongitude);
            location.setTime(System.currentTimeMillis());
        } else if (provider() != null) {
            try {
                location = locationManager.getLastKnownLocation(provider());
            } catch (RuntimeException e) {
                location = null;
            }
        }
        synchronized (locationData) {
            locationData.location = location;
        }
    }

    // The address of the POI fix, or the cross position's address lines.
    public void refreshAddress() {
        if (!activity.prefs.locationEnabled) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, activity.prefs.addressFallback);
            address.setLocality(activity.prefs.cityFallback);
            address.setAdminArea(activity.prefs.adminAreaFallback);
            address.setCountryName(activity.prefs.countryFallback);
            synchronized (locationData) {
                locationData.address = address;
            }
            return;
        }
        synchronized (locationData) {
            locationData.address = null;
        }
        Location location = locationData.location;
        if (location != null) {
            lookUpAddress(location);
        }
    }

    // The map service's image of the place, for the map type, zoom and size settings.
    public void refreshMap() {
        final Location location = locationData.location;
        if (location == null || activity.prefs.settings.mapType == null) {
            setMap(null);
            return;
        }
        if (mapping) {
            return;
        }
        mapping = true;
        final int type = Integer.valueOf(activity.prefs.settings.mapType);
        final int zoom = Integer.valueOf(activity.prefs.settings.mapZoom);
        final int size = MAP_SIZES[Integer.valueOf(activity.prefs.settings.mapSize)];
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return MapHelper.fetchMapImage(activity, location.getLatitude(), location.getLongitude(),
                        zoom, type, size, size);
            }

            @Override
            protected void onPostExecute(Bitmap map) {
                mapping = false;
                if (locationData.location != location) {
                    refreshMap();
                } else {
                    setMap(map);
                }
            }
        }.execute();
    }

    void setMap(Bitmap map) {
        if (locked) {
            pendingMap = map;
            hasPendingMap = true;
            return;
        }
        synchronized (locationData) {
            locationData.mapBitmap = map;
        }
    }

    public void lockLocation() {
        locked = true;
    }

    public void unlockLocation() {
        locked = false;
        if (pendingLocation != null) {
            Location location = pendingLocation;
            pendingLocation = null;
            onLocationChanged(location);
        }
        if (pendingAddress != null) {
            setAddress(pendingAddress);
            pendingAddress = null;
        }
        if (hasPendingMap) {
            hasPendingMap = false;
            setMap(pendingMap);
            pendingMap = null;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (locked) {
            pendingLocation = location;
            return;
        }
        synchronized (locationData) {
            locationData.location = location;
        }
        lookUpAddress(location);
        refreshMap();
    }

    void setAddress(Address address) {
        if (locked) {
            pendingAddress = address;
            return;
        }
        synchronized (locationData) {
            locationData.address = address;
        }
    }

    void lookUpAddress(final Location location) {
        if (geocoding) {
            return;
        }
        geocoding = true;
        new AsyncTask<Void, Void, Address>() {
            @Override
            protected Address doInBackground(Void... params) {
                synchronized (activity.analytics.syncLock) {
                    fetchAttempts++;
                }
                List<Address> found = null;
                if (Geocoder.isPresent()) {
                    try {
                        found = new Geocoder(activity, Locale.getDefault())
                                .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    } catch (IOException | IllegalArgumentException e) {
                        found = null;
                    }
                }
                if (found == null || found.isEmpty()) {
                    MapHelper.serviceUrl(activity);
                    found = FallbackGeocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                }
                return found.isEmpty() ? null : found.get(0);
            }

            @Override
            protected void onPostExecute(Address address) {
                geocoding = false;
                Location current = locationData.location;
                if (current != location) {
                    if (current != null) {
                        lookUpAddress(current);
                    }
                } else if (address != null && activity.prefs.locationEnabled) {
                    setAddress(address);
                }
            }
        }.execute();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
