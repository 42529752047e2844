/*
 * Lets settings code ask its host to start or stop the VPN service.
 */
package com.zennorex.smartblocker.listener;

public interface SettingsFragmentListener {
    void startVPNService();
    void stopVPNService();
}
