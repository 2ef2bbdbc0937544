package com.dratara.weather.timestamp.camera.map;

import android.location.Address;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Reverse geocoding by the map service, for when the platform geocoder has no answer. */
public class FallbackGeocoder {
    /** Like Geocoder.getFromLocation; an empty list when the service has no answer or fails. */
    public static List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> addresses = new ArrayList<>();
        String base = MapHelper.serviceUrl(null);
        byte[] body = base == null ? null : MapHelper.get(base + "/reverse?lat=" + latitude
                + "&lng=" + longitude + "&max=" + maxResults);
        if (body == null) {
            return addresses;
        }
        try {
            JSONArray results = new JSONObject(new String(body, StandardCharsets.UTF_8))
                    .getJSONArray("results");
            for (int i = 0; i < results.length() && i < maxResults; i++) {
                JSONObject r = results.getJSONObject(i);
                Address address = new Address(Locale.getDefault());
                address.setAddressLine(0, r.optString("addressLine", null));
                address.setLocality(r.optString("locality", null));
                address.setSubAdminArea(r.optString("subAdminArea", null));
                address.setAdminArea(r.optString("adminArea", null));
                address.setCountryName(r.optString("countryName", null));
                address.setCountryCode(r.optString("countryCode", null));
                address.setLatitude(r.getDouble("lat"));
                address.setLongitude(r.getDouble("lng"));
                addresses.add(address);
            }
        } catch (JSONException e) {
            addresses.clear();
        }
        return addresses;
    }
}
