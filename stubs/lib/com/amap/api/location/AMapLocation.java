// Stand-in for com.amap.api.location.AMapLocation (AMap location, old SDK): an Android Location with
// its address (looked up with Android's Geocoder where one is present) and its error.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.amap.api.location.core.AMapLocException;

import java.io.IOException;
import java.util.List;

public class AMapLocation extends Location {

    private final AMapLocException error;
    private String country = "";
    private String province = "";
    private String city = "";
    private String district = "";
    private String road = "";

    AMapLocation(Context context, Location location) {
        super(location);
        error = new AMapLocException();
        // Without a Geocoder the address fields stay empty in this stub, whereas the AMap SDK
        // fills them from the answer of its own network location service.
        if (!Geocoder.isPresent()) {
            return;
        }
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(),
                    location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                country = orEmpty(address.getCountryName());
                province = orEmpty(address.getAdminArea());
                city = orEmpty(address.getLocality());
                district = orEmpty(address.getSubLocality());
                road = orEmpty(address.getThoroughfare());
            }
        } catch (IOException | IllegalArgumentException e) {
            // The fix stands without an address.
        }
    }

    AMapLocation(String provider, AMapLocException error) {
        super(provider);
        this.error = error;
    }

    public AMapLocException getAMapException() {
        return error;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getRoad() {
        return road;
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
