// Stand-in for com.google.android.gms.ads.AdRequest and its Builder (Google Mobile Ads). A request
// keeps the test devices and the network extras it was built with; the ads load it only while the
// device has a connected network.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdRequest {

    /** The code a load fails with when the request or the ad unit id is missing. */
    static final int ERROR_CODE_INVALID_REQUEST = 1;
    /** The code a load fails with when the device has no connected network. */
    static final int ERROR_CODE_NETWORK_ERROR = 2;

    private final List<String> testDevices;
    private final Map<String, Bundle> networkExtras;

    private AdRequest(Builder builder) {
        testDevices = Collections.unmodifiableList(new ArrayList<String>(builder.testDevices));
        networkExtras = Collections.unmodifiableMap(new HashMap<String, Bundle>(builder.networkExtras));
    }

    /** The error code a load of the request for the ad unit fails with now, or -1 if it loads. */
    static int loadError(AdRequest request, String adUnitId, Context context) {
        if (request == null || TextUtils.isEmpty(adUnitId)) {
            return ERROR_CODE_INVALID_REQUEST;
        }
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        return network != null && network.isConnected() ? -1 : ERROR_CODE_NETWORK_ERROR;
    }

    public static class Builder {

        private final List<String> testDevices = new ArrayList<String>();
        private final Map<String, Bundle> networkExtras = new HashMap<String, Bundle>();

        public Builder() {
        }

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass.getName(), extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
