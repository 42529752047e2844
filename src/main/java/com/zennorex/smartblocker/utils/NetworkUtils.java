package com.zennorex.smartblocker.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Local network details for the network info screen. Address and netmask come from the first
 * active non-loopback interface with an IPv4 address; BSSID and gateway from the Wi-Fi manager.
 */
public class NetworkUtils {

    public static String getLocalIpAddress() {
        InterfaceAddress address = getLocalInterfaceAddress();
        return address == null ? null : address.getAddress().getHostAddress();
    }

    /**
     * Dotted form of the interface's prefix length, e.g. 24 gives 255.255.255.0.
     */
    public static String getLocalNetmask() {
        InterfaceAddress address = getLocalInterfaceAddress();
        if (address == null) return null;
        int mask = address.getNetworkPrefixLength() == 0 ? 0 : -1 << (32 - address.getNetworkPrefixLength());
        return (mask >>> 24) + "." + (mask >> 16 & 0xff) + "." + (mask >> 8 & 0xff) + "." + (mask & 0xff);
    }

    public static String getBSSID(Context context) {
        return getWifiManager(context).getConnectionInfo().getBSSID();
    }

    /**
     * The DHCP gateway, as the engine's ArpSpoofingDetection reads it.
     */
    public static String getGateway(Context context) {
        return Formatter.formatIpAddress(getWifiManager(context).getDhcpInfo().gateway);
    }

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private static InterfaceAddress getLocalInterfaceAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isLoopback() || !networkInterface.isUp()) continue;
                for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                    if (address.getAddress() instanceof Inet4Address) return address;
                }
            }
        } catch (SocketException e) {
            // no interfaces to read
        }
        return null;
    }
}
