/*
 * Wraps the AMap location proxy so a caller can request a position and get back either coordinates
 * with a readable address or an error string through one LocationCallback. Callers create an
 * instance, set the callback and request options, then call requestLocation. Results arrive later
 * through the AMapLocationListener methods, which update the shared state field and forward to the
 * callback. A network check runs before any request. A location error with code 33 also shows a
 * dialog that can open the system location settings.
 */
package com.dorderex.sdk.android.code;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.dorderex.sdk.android.code.b.ErrorHelper;
import com.dorderex.sdk.android.code.base.SdkContext;
import com.dorderex.sdk.android.code.util.DeviceUtil;

/**
 * 地理位置请求管理类
 *
 */
class LocationRequester implements AMapLocationListener {

    /**
     * Receives the outcome of a request: for each delivered result exactly one of the two methods
     * runs, and neither runs when no callback is set.
     */
    public interface LocationCallback {

        void onLocation(double latitude, double longitude, String address);

        void onLocationError(String message);
    }

    protected static final int STATE_LOADING = 0;

    protected static final int STATE_SUCCESS = 1;

    protected static final int STATE_ERROR = 2;

    private SdkContext sdkContext;

    private LocationManagerProxy locationManager;

    private Context context;

    private LocationCallback callback;

    /**
     * 定位方式
     */
    private String provider = "lbs";

    /*
     * 最小时间间隔设置，单位：毫秒，默认为-1
     */

    private long minTime = -1;

    /**
     * 最小距离设置，作为定位请求的最小位移参数
     */
    private float minDistance;

    private boolean gpsEnabled = true;

    /**
     * Starts as STATE_SUCCESS, so getState reports success before any request has been made; it
     * becomes STATE_LOADING while a request is outstanding.
     */
    private int state = STATE_SUCCESS;

    private LocationRequester(SdkContext sdkContext) {
        this.sdkContext = sdkContext;
        // The proxy is built from the SDK context's Context; that Context is also kept for the
        // network check, string resources and the settings dialog.
        locationManager = LocationManagerProxy.getInstance(sdkContext.getContext());
        context = sdkContext.getContext();
    }

    public static LocationRequester create(SdkContext sdkContext) {
        return new LocationRequester(sdkContext);
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void requestLocation() {
        // Without a network no request is sent: the state becomes STATE_ERROR and the callback
        // gets the string ErrorHelper builds from code 10000 and the not-connected message.
        boolean netAvailable = DeviceUtil.isNetworkAvailable(context);
        if (!netAvailable) {
            state = STATE_ERROR;
            if (null != callback) {
                callback.onLocationError(ErrorHelper.reportError(10000,
                        context.getString(R.string.dorderex_sdk_not_connect), null));
            }
            return;
        }

        state = STATE_LOADING;
        // Provider, minTime, minDistance and GPS are read only here, so their setters must be
        // called before requestLocation() to take effect.
        locationManager.requestLocationData(provider, minTime, minDistance, this);
        locationManager.setGpsEnable(gpsEnabled);
    }

    public void setCallback(LocationCallback callback) {
        this.callback = callback;
    }

    public void setMinDistance(float minDistance) {
        this.minDistance = minDistance;
    }

    public void setMinTime(long minTime) {
        this.minTime = minTime;
    }

    public void setGpsEnabled(boolean gpsEnabled) {
        this.gpsEnabled = gpsEnabled;
    }

    public int getState() {
        return state;
    }

    public void stop() {
        // The null check lets stop run twice: the first call unregisters this listener and
        // destroys the proxy, and the second only clears the field again.
        if (locationManager != null) {

            locationManager.removeUpdates(this);
            locationManager.destory();
        }
        locationManager = null;
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    // 位置变化触发者，location是位置参数
    @Override
    public void onLocationChanged(AMapLocation location) {
        // A result counts as a success only when it is non-null and its AMap exception reports
        // error code 0; every other result goes to the error branch.
        if (location != null && location.getAMapException().getErrorCode() == 0) {
            Double lat = location.getLatitude();
            Double lng = location.getLongitude();
            // Joins five address parts with single spaces; for example, country A, province B,
            // city C, district D and road E give "A B C D E", and a null part prints as "null".
            String addrStr = String.format("%s %s %s %s %s", location.getCountry(), location.getProvince(),
                    location.getCity(), location.getDistrict(), location.getRoad());
            state = STATE_SUCCESS;
            if (null != callback) {
                callback.onLocation(lat, lng, addrStr);
            }
        } else {
            state = STATE_ERROR;
            if (null != callback) {
                // A null location reports the error with an empty reason.
                callback.onLocationError(ErrorHelper.reportError(10086, location == null ? ""
                        : location.getAMapException().getErrorCode() + ","
                                + location.getAMapException().getErrorMessage(), null));
            }
            // The error callback has already run when, for code 33 only, this dialog appears; its
            // confirm button opens the system location settings.
            if (location != null && location.getAMapException().getErrorCode() == 33) {
                LoginDialog dialog = new LoginDialog(sdkContext);
                dialog.setMessage(context.getString(R.string.dorderex_sdk_location_error));
                dialog.setCancelText(context.getString(R.string.dorderex_sdk_cancel));
                dialog.setConfirmText(context.getString(R.string.dorderex_sdk_setting));
                dialog.setConfirmListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 跳转至系统定位设置界面
                        DeviceUtil.openLocationSettings(context);
                    }
                });
                dialog.show();
            }
        }
    }

    // 位置状态改变触发者，provider是一个Provider名字；status是当前状态，extras是一些额外的定位状态信息
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    // Provider被用户开启时触发
    @Override
    public void onProviderEnabled(String provider) {

    }

    // Provider被用户关闭时触发
    @Override
    public void onProviderDisabled(String provider) {
    }
}
