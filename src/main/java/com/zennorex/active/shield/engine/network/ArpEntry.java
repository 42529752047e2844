/*
 * Holds one row of the ARP table (IP, MAC, mask, interface) and carries it either across processes
 * as a Parcelable or as text, with fields joined by commas and entries by semicolons. Both forms
 * keep the order ip, MAC, mask, interface, and each reader depends on its writer using that order.
 */
package com.zennorex.active.shield.engine.network;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

public class ArpEntry implements Parcelable {

    /**
     * Fields start as empty strings, so a fresh entry's getters return "" rather than null; the
     * setters store whatever they are given.
     */
    private String ip = "";
    private String macAddress = "";
    private String mask = "";
    private String networkInterface = "";

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getNetworkInterface() {
        return networkInterface;
    }

    public void setNetworkInterface(String networkInterface) {
        this.networkInterface = networkInterface;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in CREATOR, because a Parcel holds values by
        // position and not by name.
        dest.writeString(ip);
        dest.writeString(macAddress);
        dest.writeString(mask);
        dest.writeString(networkInterface);
    }

    public static final Creator<ArpEntry> CREATOR = new Creator<ArpEntry>() {
        @Override
        public ArpEntry createFromParcel(Parcel source) {
            ArpEntry entry = new ArpEntry();
            entry.setIp(source.readString());
            entry.setMacAddress(source.readString());
            entry.setMask(source.readString());
            entry.setNetworkInterface(source.readString());
            return entry;
        }

        @Override
        public ArpEntry[] newArray(int size) {
            return new ArpEntry[size];
        }
    };

    public static String ToString(ArpEntry arpEntry) {
        return arpEntry.ip + "," + arpEntry.macAddress + "," + arpEntry.mask + "," + arpEntry.networkInterface;
    }

    public static ArpEntry FromString(String value) {
        String[] values = value.split(",", -1);
        ArpEntry arpEntry = new ArpEntry();
        arpEntry.setIp(values[0]);
        arpEntry.setMacAddress(values[1]);
        arpEntry.setMask(values[2]);
        arpEntry.setNetworkInterface(values[3]);
        return arpEntry;
    }

    /**
     * Every entry is followed by ";", so two entries give "a;b;" and an empty list gives "".
     */
    public static String ToString(ArrayList<ArpEntry> arpEntries) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0 ; i < arpEntries.size(); i++) {
            stringBuilder.append(ArpEntry.ToString(arpEntries.get(i)));
            stringBuilder.append(";");
        }
        return stringBuilder.toString();
    }

    public static ArrayList<ArpEntry> FromStringMultipleEntries(String value) {
        ArrayList<ArpEntry> arpEntries = new ArrayList<>();
        // Without a limit, split drops the trailing empty piece left by the final ";". The isEmpty
        // check skips the other empty pieces, such as those from ";;" or from an input of "", so
        // the result can be an empty list.
        String[] values = value.split(";");
        for (String entry: values) {
            if (!TextUtils.isEmpty(entry)) {
                arpEntries.add(ArpEntry.FromString(entry));
            }
        }
        return arpEntries;
    }
}
