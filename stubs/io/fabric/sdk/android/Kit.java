/* Stand-in for Fabric's Kit (crash reporting service, not rebuilt): one service that Fabric.with starts. */
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    protected abstract void onStart(Context context);
}
