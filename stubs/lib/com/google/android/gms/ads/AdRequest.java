// Stand-in for com.google.android.gms.ads.AdRequest and its Builder (Google Mobile Ads). A request
// keeps the test devices and the network extras it was built with.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdRequest {

    private final List<String> testDevices;
    private final Map<String, Bundle> networkExtras;

    private AdRequest(Builder builder) {
        testDevices = Collections.unmodifiableList(new ArrayList<String>(builder.testDevices));
        networkExtras = Collections.unmodifiableMap(new HashMap<String, Bundle>(builder.networkExtras));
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
