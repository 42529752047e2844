/*
 * Describes a device-level threat as a reason string plus lists of affected App packages and X509
 * certificates. Both lists belong to the object: the setters clear and refill them instead of
 * adopting the caller's list, while the getters hand out the live list. Parceling carries the
 * reason first, then the affected-package list.
 */
package com.zennorex.active.shield.engine.threat;

import android.os.Parcel;
import android.os.Parcelable;

import com.zennorex.active.shield.engine.model.App;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class DeviceThreat extends Threat implements Parcelable {

    public static final Parcelable.Creator<DeviceThreat> CREATOR = new Parcelable.Creator<DeviceThreat>() {

        @Override
        public DeviceThreat createFromParcel(Parcel source) {
            DeviceThreat threat = new DeviceThreat();

            // The reason is read before the list to match the order in writeToParcel. The list is
            // filled into a fresh ArrayList and then copied into the threat.
            threat.setReason(source.readString());

            ArrayList<App> inApps = new ArrayList<>();
            source.readList(inApps, App.class.getClassLoader());
            threat.setAffectedPackages(inApps);

            return threat;
        }

        @Override
        public DeviceThreat[] newArray(int size) {
            return new DeviceThreat[size];
        }
    };

    private ArrayList<App> mAffectedPackages = new ArrayList<>();

    private ArrayList<X509Certificate> mFakeCertificates = new ArrayList<>();

    private String mReason;

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(mReason);
        dest.writeList(mAffectedPackages);
    }

    @Override
    public int describeContents() {

        return 0;
    }

    public ArrayList<App> getAffectedPackages() {

        return mAffectedPackages;
    }

    public void setAffectedPackages(ArrayList<App> affectedPackages) {

        // Copying means later changes to the caller's list do not reach this threat.
        this.mAffectedPackages.clear();
        this.mAffectedPackages.addAll(affectedPackages);
    }

    public ArrayList<X509Certificate> getFakeCertificates() {

        return mFakeCertificates;
    }

    public void setFakeCertificates(ArrayList<X509Certificate> fakeCertificates) {

        mFakeCertificates.clear();
        mFakeCertificates.addAll(fakeCertificates);
    }

    public String getReason() {

        return mReason;
    }

    public void setReason(String reason) {

        this.mReason = reason;
    }
}
