package com.zennorex.smartblocker.utils;

import android.content.Context;

import com.zennorex.active.shield.engine.device.ScreenPassCodeUtils;

/**
 * Whether the device has a secure screen lock (PIN, pattern or password), as the engine checks it.
 */
public class LockUtils {

    private final Context context;

    public LockUtils(Context context) {
        this.context = context;
    }

    public boolean isDeviceScreenLocked() {
        return ScreenPassCodeUtils.doesDeviceHaveSecuritySetup(context);
    }
}
