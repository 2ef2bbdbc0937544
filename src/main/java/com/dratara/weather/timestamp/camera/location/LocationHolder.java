package com.dratara.weather.timestamp.camera.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.dratara.weather.timestamp.camera.activity.MainActivity;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The place the stamp and the file name show, in locationData. In POI mode
 * (prefs.locationEnabled) it follows location updates (GPS use: 1 fine = GPS, 2 coarse = network,
 * 0 = none) and looks up their address with the Geocoder; in cross mode it holds the cross
 * position and address lines that Preferences loaded. While a photo is stamped
 * (lockLocation/unlockLocation) new fixes and addresses wait.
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
            address.setLocality(activity.prefs.adminFallback);
            address.setAdminArea(activity.prefs.cityFallback);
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

    // The map image comes with the pin-position screen's map service; until then there is none.
    public void refreshMap() {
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
        if (geocoding || !Geocoder.isPresent()) {
            return;
        }
        geocoding = true;
        new AsyncTask<Void, Void, Address>() {
            @Override
            protected Address doInBackground(Void... params) {
                synchronized (activity.analytics.syncLock) {
                    fetchAttempts++;
                }
                try {
                    List<Address> found = new Geocoder(activity, Locale.getDefault())
                            .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    return found == null || found.isEmpty() ? null : found.get(0);
                } catch (IOException | IllegalArgumentException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Address address) {
                geocoding = false;
                if (address != null && activity.prefs.locationEnabled) {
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
