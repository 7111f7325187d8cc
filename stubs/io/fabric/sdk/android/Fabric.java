// Stand-in for the Fabric SDK (not the real SDK): keeps the kits it is started with; there is no
// service to report to.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static Fabric singleton;

    private final List<Kit> kits;

    private Fabric(Kit[] kits) {
        this.kits = Collections.unmodifiableList(Arrays.asList(kits == null ? new Kit[0] : kits));
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(kits);
            Log.d("Fabric", "started with " + singleton.kits.size() + " kit(s)");
        }
        return singleton;
    }
}
