// Stand-in for the Fabric SDK (not the real SDK): there is no service to report to.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static Fabric singleton;

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            // The kits are only counted, never started, unlike Fabric, which initializes each one.
            singleton = new Fabric();
            Log.d("Fabric", "started with " + kits.length + " kit(s)");
        }
        return singleton;
    }
}
