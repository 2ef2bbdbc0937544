package com.dratara.weather.timestamp.camera.util;

import android.location.Address;

// Address line 2 is the city, line 3 the state or region (line 1 is the street line, line 4 the
// country).
public class AddressUtils {
    /**
     * The locality, falling back to the sub-admin area when there is none; null when both are
     * missing.
     */
    public static String getCityName(Address address) {
        return address.getLocality() != null ? address.getLocality() : address.getSubAdminArea();
    }

    public static String getAdminArea(Address address) {
        return address.getAdminArea();
    }
}
