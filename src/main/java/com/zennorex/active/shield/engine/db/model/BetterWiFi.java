package com.zennorex.active.shield.engine.db.model;

import io.realm.RealmObject;

/**
 * A Wi-Fi network seen in a scan. It has no primary key: each scan adds its rows.
 */
public class BetterWiFi extends RealmObject {
    private String ssid;
    private String macAddress;
    private boolean open;
    private boolean connected;
    private long lastModifiedTime;

    public BetterWiFi() {
    }

    public BetterWiFi(String ssid, String bssid) {
        this.ssid = ssid;
        this.macAddress = bssid;
    }

    public String getSsid() { return ssid; }

    public String getMacAddress() { return macAddress; }

    public boolean isOpen() { return open; }
    public void setOpen(boolean open) { this.open = open; }

    public void setConnected(boolean connected) { this.connected = connected; }

    public void setLastModifiedTime(long lastModifiedTime) { this.lastModifiedTime = lastModifiedTime; }
}
