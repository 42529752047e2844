/*
 * Reports whether the screen lock is protected, choosing the check by Android version. API 23 and
 * up ask KeyguardManager.isDeviceSecure. API 16 to 22 accept either an enabled lock pattern or a
 * secure keyguard, and anything older is assumed secured.
 */
package com.zennorex.active.shield.engine.device;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.socks.library.KLog;

public class ScreenPassCodeUtils {
    @SuppressLint("NewApi")
    public static boolean doesDeviceHaveSecuritySetup(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyguardManager mgr = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            return mgr.isDeviceSecure();
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            // On API 21, a device with only a pattern passes through isPatternSet, and the
            // keyguard is not queried.
            return isPatternSet(context) || isPassOrPinSet(context);
        }else{
            return true;
        }

    }

    private static boolean isPatternSet(Context context) {
        ContentResolver cr = context.getContentResolver();
        try {
            int lockPatternEnable = Settings.Secure.getInt(cr, Settings.Secure.LOCK_PATTERN_ENABLED);
            return lockPatternEnable == 1;
        } catch (Settings.SettingNotFoundException e) {
            KLog.e(e.getMessage());
            return false;
        }
    }

    /**
     * The lint suppression covers isKeyguardSecure, which needs API 16; the only caller reaches
     * here on 16 or later.
     */
    @SuppressLint("NewApi")
    private static boolean isPassOrPinSet(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE); //api 16+
        return keyguardManager.isKeyguardSecure();
    }
}
