// Stand-in for Google Analytics (not the real SDK): send() writes each hit as one line
// "hit: {...}" with tag "GoogleAnalytics"; nothing leaves the device.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {

    static final String TAG = "GoogleAnalytics";

    public void send(Map<String, String> hit) {
        Map<String, String> copy = new LinkedHashMap<String, String>();
        if (hit != null) {
            copy.putAll(hit);
        }
        Log.i(TAG, "hit: " + copy);
    }
}
