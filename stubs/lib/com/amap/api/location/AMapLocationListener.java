// Stand-in for com.amap.api.location.AMapLocationListener (AMap location, old SDK): an Android
// LocationListener that is also told AMapLocation fixes.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

    void onLocationChanged(AMapLocation location);
}
