/*
 * Holds one socket's owner uid, local and remote address and port, and an optional capture time,
 * and carries them through a Parcel. Equality and hashing use only the remote address and uid. Two
 * connections from the same uid to the same remote host on different ports are therefore equal and
 * collapse in a set. timeStamp is not parceled, so an instance rebuilt from a Parcel has a null
 * time and prints an empty time field.
 */
package com.zennorex.workspace.lib.network.monitor;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public class ConnectionInfo implements Parcelable {
    //TODO: Right now only support IPv4

    private String mUid;
    private String mLocalIpAddress;
    public Date timeStamp = null;
    private int mLocalPort;
    private String mRemoteIpAddress;
    private int mRemotePort;

    public static final Creator CREATOR = new Creator() {
        @Override
        public ConnectionInfo createFromParcel(final Parcel source) {
            return new ConnectionInfo(source);
        }

        @Override
        public ConnectionInfo[] newArray(final int size) {
            return new ConnectionInfo[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one method's order
     * without the other would shift every later field.
     */
    public ConnectionInfo(final Parcel parcel) {
        this.mUid = parcel.readString();
        this.mLocalIpAddress = parcel.readString();
        this.mLocalPort = parcel.readInt();
        this.mRemoteIpAddress = parcel.readString();
        this.mRemotePort = parcel.readInt();
    }

    public ConnectionInfo(final String uid) {
        this.mUid = uid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Both ints follow their string fields, mirroring the Parcel constructor.
        dest.writeString(this.mUid);
        dest.writeString(this.mLocalIpAddress);
        dest.writeInt(this.mLocalPort);
        dest.writeString(this.mRemoteIpAddress);
        dest.writeInt(this.mRemotePort);
    }

    /**
     * @return the localIpAddress
     */
    public String getLocalIpAddress() {
        return mLocalIpAddress;
    }

    /**
     * @param localIpAddress the localIpAddress to set
     */
    public void setLocalIpAddress(String localIpAddress) {
        this.mLocalIpAddress = localIpAddress;
    }

    /**
     * @return the remoteIpAddress
     */
    public String getRemoteIpAddress() {
        return mRemoteIpAddress;
    }

    /**
     * @param remoteIpAddress the remoteIpAddress to set
     */
    public void setRemoteIpAddress(String remoteIpAddress) {
        this.mRemoteIpAddress = remoteIpAddress;
    }

    /**
     * @return the uid
     */
    public String getUid() {
        return mUid;
    }

    /**
     * @return the localPort
     */
    public int getLocalPort() {
        return mLocalPort;
    }

    /**
     * @param localPort the localPort to set
     */
    public void setLocalPort(int localPort) {
        this.mLocalPort = localPort;
    }

    /**
     * @return the remotePort
     */
    public int getRemotePort() {
        return mRemotePort;
    }

    /**
     * @param remotePort the remotePort to set
     */
    public void setRemotePort(int remotePort) {
        this.mRemotePort = remotePort;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ConnectionInfo))
            return false;

        ConnectionInfo other = (ConnectionInfo) o;

        // This object's remote address is dereferenced directly, so it must be set before
        // comparing. Two null uids count as equal.
        if (other == null || !mRemoteIpAddress.equals(other.getRemoteIpAddress()) ||
                !((mUid == null && other.getUid() == null) || other.getUid().equals(mUid)))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, so equal instances share a hash.
        return Objects.hash(mRemoteIpAddress, mUid);
    }

    @Override
    public String toString() {
        String sTime = "";
        if(timeStamp != null) {
            // Formats in UTC with a fixed US locale, so output does not vary with the device's
            // zone or language.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            sTime = sdf.format(timeStamp);
        }
        // Ports are left out, which matches equality caring only about address and uid.
        return mUid + "," + mLocalIpAddress + "," + mRemoteIpAddress + "," + sTime;
    }
}
