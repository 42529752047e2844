/* Stand-in for Crashlytics NDK (native crash reporting, not rebuilt): there is no native code to watch here. */
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
