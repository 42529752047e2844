/*
 * Decides whether the current Wi-Fi network shows signs of ARP spoofing: the gateway's MAC also
 * appears in the ARP table for another IP in the gateway's subnet. check() reads the table through
 * HardwareAddress and gets the gateway and netmask from the Wi-Fi DHCP info. It keeps the last
 * such other IP and its MAC for the getters. The Wi-Fi state is read only once, in the
 * constructor, so an instance reflects the connection at the time it was built.
 */
package com.zennorex.active.shield.engine.network;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.zennorex.active.shield.engine.utils.NetworkUtils;

import java.util.ArrayList;

public class ArpSpoofingDetection {

    private Context mContext;
    private static final String GOOGLE_DNS = "8.8.8.8";
    private boolean isConnectedToWiFi = false;
    private ArrayList<ArpEntry> mArpEntries;
    private String attackerMacAddress;
    private String attackerIPAddress;

    public ArpSpoofingDetection(Context context) {
        mContext = context;
        isConnectedToWiFi = NetworkUtils.isDeviceConnectedToWiFi(context);
        mArpEntries = new ArrayList<>();
    }

    private String getNetmaskIP() {
        WifiManager wifiMgr = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The DHCP netmask is an int that Formatter.formatIpAddress turns into dotted text, for
        // example 255.255.255.0.
        int mask = wifiMgr.getDhcpInfo().netmask;
        return Formatter.formatIpAddress(mask);
    }

    private String getGatewayIpAddress() {
        WifiManager wifiMgr = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int gateway = wifiMgr.getDhcpInfo().gateway;
        return Formatter.formatIpAddress(gateway);
    }

    public boolean check() {

        if (!isConnectedToWiFi) {
            return false;
        }

        // The list is replaced on every call, and getArpEntries returns this latest list, which
        // stays empty until check() has read the table.
        mArpEntries = HardwareAddress.GetARPEntries();

        String netMask = getNetmaskIP();
        String gatewayIP = getGatewayIpAddress();
        String gatewayMac = null;

        // The first ARP row whose IP equals the gateway IP supplies the gateway MAC.
        for (int i=0; i< mArpEntries.size(); i++) {
            if (mArpEntries.get(i).getIp().equals(gatewayIP)) {
                gatewayMac = mArpEntries.get(i).getMacAddress();
                break;
            }
        }

        // With no gateway row, or a row holding the all-zero placeholder MAC, there is nothing to
        // compare against, so the result is false.
        if (gatewayMac == null || gatewayMac.equals(NetInfo.NOMAC)) {
            return false;
        }

        // if exists 2 macs address in the arp table for the gatewayMac we have a ARP spoof attack
        int instanceOfConflictedMacAddress = 0;
        for (int i=0; i < mArpEntries.size(); i++) {
            if (mArpEntries.get(i).getIp().equals(GOOGLE_DNS)) {
                continue;
            }
            if (mArpEntries.get(i).getMacAddress().equals(gatewayMac)) {
                if (HardwareAddress.IsSameSubnetNetwork(mArpEntries.get(i).getIp(), gatewayIP, netMask)) {
                    if (!mArpEntries.get(i).getIp().equals(gatewayIP)) {
                        attackerMacAddress = mArpEntries.get(i).getMacAddress();
                        attackerIPAddress = mArpEntries.get(i).getIp();
                    }
                    // The gateway's own row also counts, so the count exceeds one only when at
                    // least one other in-subnet IP shares the gateway MAC; the example above gives
                    // 2 and check() returns true.
                    instanceOfConflictedMacAddress++;
                }
            }
        }

        return instanceOfConflictedMacAddress > 1;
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
