/*
 * Records a network threat: the Wi-Fi SSID and BSSID it was seen on, whether the network is open,
 * an HTTPS certificate's issuer, subject and SHA1 strings with its domain, a remote address, MAC
 * and port, and a list of ARP entries. The object is built with the SSID and BSSID and filled in
 * through setters. Parceling writes and reads the fields in one fixed order, so writeToParcel and
 * CREATOR must change together.
 */
package com.zennorex.active.shield.engine.threat;

import android.os.Parcel;
import android.os.Parcelable;

import com.zennorex.active.shield.engine.network.ArpEntry;

import java.util.ArrayList;

public class NetworkThreat extends Threat implements Parcelable {

    public static final Parcelable.Creator<NetworkThreat> CREATOR = new Parcelable
            .Creator<NetworkThreat>() {

        @Override
        public NetworkThreat createFromParcel(Parcel source) {

            // Java evaluates arguments left to right, so the first string read is the SSID and the
            // second is the BSSID, matching the write order.
            NetworkThreat threat = new NetworkThreat(source.readString(), source.readString());

            // The open flag travels as an int: 1 means open, and any other value, including the 0
            // that writeToParcel writes, means not open.
            if (source.readInt() == 1) {
                threat.setOpenNetwork(true);
            } else {
                threat.setOpenNetwork(false);
            }

            // createStringArray returns null when a null array was written, so missing certificate
            // data comes back as null after the round trip.
            threat.setHttpsCertIssuer(source.createStringArray());
            threat.setHttpsCertSubject(source.createStringArray());
            threat.setHttpsCertSHA1(source.createStringArray());
            threat.setHttpsDomain(source.readString());

            threat.setAttackerAddress(source.readString());
            threat.setAttackerMACAddress(source.readString());
            threat.setAttackerPort(source.readInt());

            ArrayList<ArpEntry> inArpEntries = new ArrayList<>();
            source.readList(inArpEntries, ArpEntry.class.getClassLoader());

            // If the parcelled list is empty, the empty list made by the constructor stays in
            // place, because setARPEntries ignores empty input.
            threat.setARPEntries(inArpEntries);

            return threat;
        }

        @Override
        public NetworkThreat[] newArray(int size) {
            return new NetworkThreat[size];
        }
    };

    /**
     * Created in the constructor and never replaced; setARPEntries copies entries into it.
     */
    private ArrayList<ArpEntry> mARPEntries;

    private String attackerAddress, attackerMACAddress;
    private int attackerPort;

    private boolean openNetwork;
    private String mSSID;
    private String mBSSID;

    private String[] httpsCertIssuer, httpsCertSubject, httpsCertSHA1;
    private String httpsDomain;

    public NetworkThreat(String ssid, String bssid) {

        this.mSSID = ssid;
        this.mBSSID = bssid;

        mARPEntries = new ArrayList<>();
    }

    public ArrayList<ArpEntry> getARPEntries() {

        return mARPEntries;
    }

    public void setARPEntries(ArrayList<ArpEntry> arpEntries) {

        // Null or empty input returns early and keeps the current entries, so this setter cannot
        // clear the list.
        if (arpEntries != null) {

            if ( arpEntries.isEmpty() ) return;
        } else {
            return;
        }

        this.mARPEntries.clear();
        this.mARPEntries.addAll(arpEntries);
    }

    public String getAttackerAddress() {

        return attackerAddress;
    }

    public void setAttackerAddress(String attackerAddress) {

        this.attackerAddress = attackerAddress;
    }

    public String getAttackerMACAddress() {

        return attackerMACAddress;
    }

    public void setAttackerMACAddress(String attackerMACAddress) {

        this.attackerMACAddress = attackerMACAddress;
    }

    public int getAttackerPort() {

        return attackerPort;
    }

    public void setAttackerPort(int attackerPort) {

        this.attackerPort = attackerPort;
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

    public boolean isOpenNetwork() {

        return openNetwork;
    }

    public void setOpenNetwork(boolean openNetwork) {

        this.openNetwork = openNetwork;
    }

    public String[] getHttpsCertIssuer() {

        return httpsCertIssuer;
    }

    public void setHttpsCertIssuer(String[] httpsCertIssuer) {

        this.httpsCertIssuer = httpsCertIssuer;
    }

    public String[] getHttpsCertSubject() {

        return httpsCertSubject;
    }

    public void setHttpsCertSubject(String[] httpsCertSubject) {

        this.httpsCertSubject = httpsCertSubject;
    }

    public String getHttpsDomain() {

        return httpsDomain;
    }

    public void setHttpsDomain(String httpsDomain) {

        this.httpsDomain = httpsDomain;
    }

    public String[] getHttpsCertSHA1() {

        return httpsCertSHA1;
    }

    public void setHttpsCertSHA1(String[] httpsCertSHA1) {

        this.httpsCertSHA1 = httpsCertSHA1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(mSSID);
        dest.writeString(mBSSID);

        if (openNetwork) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
        }
        dest.writeStringArray(httpsCertIssuer);
        dest.writeStringArray(httpsCertSubject);
        dest.writeStringArray(httpsCertSHA1);
        dest.writeString(httpsDomain);
        dest.writeString(attackerAddress);
        dest.writeString(attackerMACAddress);
        dest.writeInt(attackerPort);

        // The ARP list goes last, after the port, to match the read order in CREATOR.
        dest.writeList(mARPEntries);
    }

    @Override
    public int describeContents() {

        return 0;
    }
}
