// Stand-in for com.amap.api.location.LocationManagerProxy (AMap location, old SDK): hands requests on
// to Android's LocationManager ("lbs" is the network provider) and reports each fix to the listener
// as an AMapLocation, on the main looper. A negative minTime asks for a single fix. A provider that is
// missing or switched off, or a missing permission, is reported as an AMapLocation with that error.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.core.AMapLocException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {

    private static final String AMAP_NETWORK_PROVIDER = "lbs";

    private static LocationManagerProxy instance;

    private final Context context;
    private final LocationManager locationManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<AMapLocationListener, List<Forwarder>> requests = new HashMap<AMapLocationListener, List<Forwarder>>();
    private boolean gpsEnable = false;

    private LocationManagerProxy(Context context) {
        this.context = context.getApplicationContext();
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized LocationManagerProxy getInstance(Context context) {
        if (instance == null) {
            instance = new LocationManagerProxy(context);
        }
        return instance;
    }

    public void requestLocationData(String provider, long minTime, float minDistance,
            AMapLocationListener listener) {
        removeUpdates(listener);
        // This stub serves "lbs" from Android's network provider, whereas the AMap SDK answers it
        // with its own network location service.
        String androidProvider = AMAP_NETWORK_PROVIDER.equals(provider) ? LocationManager.NETWORK_PROVIDER
                : provider;
        List<Forwarder> forwarders = new ArrayList<Forwarder>();
        requests.put(listener, forwarders);
        if (!start(new Forwarder(listener, androidProvider, minTime, minDistance), true)) {
            return;
        }
        if (gpsEnable && !LocationManager.GPS_PROVIDER.equals(androidProvider)) {
            start(new Forwarder(listener, LocationManager.GPS_PROVIDER, minTime, minDistance), false);
        }
    }

    /** Whether GPS fixes are asked for as well, for the current requests and later ones. */
    public void setGpsEnable(boolean enable) {
        gpsEnable = enable;
        for (List<Forwarder> forwarders : new ArrayList<List<Forwarder>>(requests.values())) {
            Forwarder first = forwarders.isEmpty() ? null : forwarders.get(0);
            if (first == null || LocationManager.GPS_PROVIDER.equals(first.provider)) {
                continue;
            }
            if (enable && forwarders.size() == 1) {
                start(new Forwarder(first.listener, LocationManager.GPS_PROVIDER, first.minTime,
                        first.minDistance), false);
            } else if (!enable && forwarders.size() > 1) {
                stop(forwarders.remove(1));
            }
        }
    }

    public void removeUpdates(AMapLocationListener listener) {
        List<Forwarder> forwarders = requests.remove(listener);
        if (forwarders != null) {
            for (Forwarder forwarder : forwarders) {
                stop(forwarder);
            }
        }
    }

    public void destory() {
        for (AMapLocationListener listener : new ArrayList<AMapLocationListener>(requests.keySet())) {
            removeUpdates(listener);
        }
        synchronized (LocationManagerProxy.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    /**
     * Registers the forwarder with LocationManager. When that can't be done, reports the error if
     * asked to and returns false.
     */
    private boolean start(Forwarder forwarder, boolean reportError) {
        AMapLocException error = null;
        try {
            if (locationManager == null || !locationManager.getAllProviders().contains(forwarder.provider)
                    || !locationManager.isProviderEnabled(forwarder.provider)) {
                error = new AMapLocException(AMapLocException.ERROR_CODE_SERVICE_OFF,
                        "location provider " + forwarder.provider + " is off");
            } else {
                locationManager.requestLocationUpdates(forwarder.provider, Math.max(0, forwarder.minTime),
                        forwarder.minDistance, forwarder, Looper.getMainLooper());
                requests.get(forwarder.listener).add(forwarder);
                return true;
            }
        } catch (SecurityException e) {
            error = new AMapLocException(AMapLocException.ERROR_CODE_PERMISSION, e.getMessage());
        }
        if (reportError) {
            final AMapLocationListener listener = forwarder.listener;
            final AMapLocation failed = new AMapLocation(forwarder.provider, error);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLocationChanged(failed);
                }
            });
        }
        return false;
    }

    private void stop(Forwarder forwarder) {
        locationManager.removeUpdates(forwarder);
    }

    /** Takes the fixes of one Android provider to one AMap listener. */
    private class Forwarder implements LocationListener {

        final AMapLocationListener listener;
        final String provider;
        final long minTime;
        final float minDistance;

        Forwarder(AMapLocationListener listener, String provider, long minTime, float minDistance) {
            this.listener = listener;
            this.provider = provider;
            this.minTime = minTime;
            this.minDistance = minDistance;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (minTime < 0) {
                removeUpdates(listener);
            }
            listener.onLocationChanged(new AMapLocation(context, location));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            listener.onStatusChanged(provider, status, extras);
        }

        @Override
        public void onProviderEnabled(String provider) {
            listener.onProviderEnabled(provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            listener.onProviderDisabled(provider);
        }
    }
}
