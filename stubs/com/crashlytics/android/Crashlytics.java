// Stand-in for Crashlytics (not the real SDK): non-fatal exceptions are written to the log with
// tag "Crashlytics" instead of being uploaded.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    public Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "logException called with null");
            return;
        }
        Log.e(TAG, "non-fatal: " + throwable, throwable);
    }
}
