/*
 * Detects another device on the Wi-Fi network that shares the gateway's MAC address. It reads the
 * kernel ARP table through HardwareAddress and gets the gateway and netmask from DHCP. Whether
 * Wi-Fi is connected is fixed in the constructor. Each check() then reloads the table, finds the
 * gateway's MAC and counts in-subnet entries with that MAC. The results of the latest check() stay
 * in fields that the getters expose.
 */
package com.zennorex.workspace.lib.network;

import com.zennorex.active.shield.engine.network.ArpEntry;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.zennorex.active.shield.engine.utils.NetworkUtils;

import java.util.ArrayList;

public class ArpSpoofingDetection {

    private ArrayList<ArpEntry> mArpEntries;
    private Context mContext;
    /**
     * Sampled once in the constructor, so Wi-Fi changes made after construction are not seen by
     * check().
     */
    private boolean isConnectedToWiFi = false;
    private String attackerMacAddress;
    private String attackerIPAddress;
    private final static String GOOGLE_DNS = "8.8.8.8";

    public ArpSpoofingDetection(Context context) {
        mContext = context;
        isConnectedToWiFi = NetworkUtils.isDeviceConnectedToWiFi(mContext);
        mArpEntries = new ArrayList<ArpEntry>();
    }


    /**
     * Formats the integer DHCP netmask as a dotted-quad string for the subnet test in check().
     */
    private String getNetmaskIP() {

        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        return Formatter.formatIpAddress(dhcp.netmask);
    }

    private String getGatewayIpAddress() {

        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        return Formatter.formatIpAddress(dhcp.gateway);
    }

    public boolean check() {

        if(!isConnectedToWiFi)
            return false;

        mArpEntries.clear();
        mArpEntries = HardwareAddress.GetARPEntries();
        boolean arpSpoofingDetected = false;

        String netmaskAddress = getNetmaskIP();
        String gatewayAddress = getGatewayIpAddress();

        String gatewayMacAddress = null;
        int found = 0;

        // Takes the MAC of the first ARP entry whose IP equals the DHCP gateway; any later entry
        // with the same gateway IP is ignored.
        for (int i = 0; i < mArpEntries.size(); i++) {
            if(mArpEntries.get(i).getIp().equals(gatewayAddress)) {
                gatewayMacAddress = mArpEntries.get(i).getMacAddress();
                break;
            }
        }

        if(gatewayMacAddress == null || gatewayMacAddress.equals(NetInfo.NOMAC))
            return false;

        for (int i = 0; i < mArpEntries.size(); i++) {
            //ignore google DNS server and allow
            if(mArpEntries.get(i).getIp().equals(GOOGLE_DNS))
                continue;

            // The gateway's own entry matches here, so found is at least 1, and each other
            // in-subnet IP with the gateway's MAC adds one. For example, the gateway plus one such
            // entry gives 2, which is reported as spoofing. The stored MAC and IP fields keep the
            // last such entry and are not reset between calls.
            if(mArpEntries.get(i).getMacAddress().equals(gatewayMacAddress)) {
                if(HardwareAddress.IsSameSubnetNetwork(mArpEntries.get(i).getIp(), gatewayAddress, netmaskAddress))
                {
                    if(!mArpEntries.get(i).getIp().equals(gatewayAddress)) {
                        attackerMacAddress = mArpEntries.get(i).getMacAddress();
                        attackerIPAddress = mArpEntries.get(i).getIp();
                    }
                    found++;
                }
            }
        }

        if (found > 1)
            arpSpoofingDetected = true;
        else
            arpSpoofingDetected = false;

        return arpSpoofingDetected;
    }

    public String getAttackerMacAddress() {
        return attackerMacAddress;
    }

    public String getAttackerIPAddress() {
        return attackerIPAddress;
    }

    public ArrayList<ArpEntry> getArpEntries() {
        return mArpEntries;
    }
}
