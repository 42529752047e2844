/*
 * An Alert whose type is set to NETWORK when it is constructed, carrying the Wi-Fi SSID and BSSID
 * and whether the network is open.
 */
package com.zennorex.active.shield.engine.threat;

public class NetworkAlert extends Alert {

    private boolean openNetwork;

    private String mSSID;

    private String mBSSID;

    public NetworkAlert() {

        setType(Type.NETWORK);
    }

    public boolean isOpenNetwork() {

        return openNetwork;
    }

    public void setOpenNetwork(boolean openNetwork) {

        this.openNetwork = openNetwork;
    }

    public String getSSID() {

        return mSSID;
    }

    public void setSSID(String ssid) {

        mSSID = ssid;
    }

    public String getBSSID() {

        return mBSSID;
    }

    public void setBSSID(String bssid) {

        mBSSID = bssid;
    }

    @Override
    public String toString() {

        // With an SSID the text is the type, then " , ", then the SSID; without one it is only the
        // type.
        if (getSSID() != null) {
            return getType().toString() + " , " + getSSID();
        } else {
            return getType().toString();
        }
    }
}
