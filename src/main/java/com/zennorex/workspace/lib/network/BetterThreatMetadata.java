/*
 * Holds the network context recorded for one detected threat: Wi-Fi identity, addresses, security
 * flags, a TLS certificate digest, a threat label and a snapshot of the ARP table. Only the id is
 * fixed at construction. Every other field is filled through setters and stays null, false or 0
 * until set.
 */
package com.zennorex.workspace.lib.network;

import com.zennorex.active.shield.engine.network.ArpEntry;
import java.util.ArrayList;

public class BetterThreatMetadata {

    /**
     * Marks whether the metadata was captured on a cellular or a Wi-Fi connection.
     */
    public enum NetworkType {
        CELLULAR, WIFI
    }

    private String mId;
    /**
     * Stays 0 until setTimestamp is called; the unit is whatever the caller supplies.
     */
    private long timestamp;
    private String mSSID;
    private String mBSSID;
    private String mSubnetMask;
    private String ipAddress;
    private String gatewayIpAddress;
    private String gatewayMacAddress;
    private boolean wifiNetworkSecurity;
    private String wifiNetworkCapabilities;
    private String tlsServerCertificateSha1;
    /**
     * Kept as a free-form String rather than a ThreatType value, so callers choose the label text.
     */
    private String threatType;
    private NetworkType mNetworkType;
    private ArrayList<ArpEntry> arpTable;

    public BetterThreatMetadata(String id) {

        mId = id;
        //enforce that we have always devices arp table on record
        arpTable = new ArrayList<>();
    }

    public String getSSID() { return mSSID;}
    public void setSSID(String ssid) {
        mSSID = ssid;
    }

    public String getBSSID() { return mBSSID;}
    public void setBSSID(String bssid) {
        mBSSID = bssid;
    }

    public String getSubnetMask() { return mSubnetMask;}
    public void setSubnetMask(String subnetMask) {
        mSubnetMask = subnetMask;
    }

    public String getGatewayIpAddress() { return gatewayIpAddress; }
    public void setGatewayIpAddress(String gatewayAddress) {
        gatewayIpAddress = gatewayAddress;
    }

    public boolean isWifiNetworkSecurity() { return wifiNetworkSecurity; }
    public void setWifiNetworkSecurity(boolean wifiNetworkSecurity) { this.wifiNetworkSecurity = wifiNetworkSecurity; }

    public String getWifiNetworkCapabilities() { return wifiNetworkCapabilities; }
    public void setWifiNetworkCapabilities(String wifiNetworkCapabilities) { this.wifiNetworkCapabilities = wifiNetworkCapabilities; }

    public String getIpAddress() { return ipAddress; }
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public NetworkType getNetworkType() { return mNetworkType; }
    public void setNetworkType(NetworkType networkType) {
        mNetworkType = networkType;
    }

    public String getGatewayMacAddress() { return gatewayMacAddress; }
    public void setGatewayMacAddress(String gatewayMacAddress) { this.gatewayMacAddress = gatewayMacAddress; }

    public String getTlsServerCertificateSha1() { return tlsServerCertificateSha1; }
    public void setTlsServerCertificateSha1(String certificate) {
        this.tlsServerCertificateSha1 = certificate;
    }

    /**
     * Returns the held list itself, so changes the caller makes to it are seen by this object.
     */
    public ArrayList<ArpEntry> getArpTable() { return arpTable; }

    /**
     * Clears the list currently held, then keeps a reference to the caller's list instead of
     * copying it; any other holder of the old list sees it emptied.
     */
    public void setArpTable(ArrayList<ArpEntry> arpTable) {
        this.arpTable.clear();
        this.arpTable = arpTable;
    }

    public String getThreatType() { return threatType; }
    public void setThreatType(String threatType) { this.threatType = threatType; }

    public String getId() { return mId; }

    public long getTimestamp() { return timestamp; }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
