/* Stand-in for Fabric (crash reporting service, not rebuilt): takes the kits and starts none. */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
