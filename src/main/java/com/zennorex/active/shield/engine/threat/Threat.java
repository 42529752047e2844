/*
 * Base threat record holding severity, threat type and category, and extended by the application,
 * device and network threat classes. It parcels the three enums as text, and CREATOR turns that
 * text back into constants with valueOf.
 */
package com.zennorex.active.shield.engine.threat;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Threat implements Parcelable {

    public static final Parcelable.Creator<Threat> CREATOR = new Parcelable.Creator<Threat>() {

        @Override
        public Threat createFromParcel(Parcel source) {

            Threat threat = new Threat();
            // Same order as writeToParcel: severity, type, category
            threat.setSeverity(ThreatSeverity.valueOf(source.readString()));
            threat.setThreatType(ThreatType.valueOf(source.readString()));
            threat.setThreatCategory(ThreatCategory.valueOf(source.readString()));
            return threat;
        }

        @Override
        public Threat[] newArray(int size) {

            return new Threat[size];
        }
    };

    private ThreatSeverity mSeverity;

    private ThreatType mThreatType;

    private ThreatCategory mThreatCategory;

    private JSONObject mMetaData;

    /**
     * The no-argument constructor leaves all three fields null until they are set.
     */
    public Threat() {
    }

    public ThreatSeverity getSeverity() {

        return mSeverity;
    }

    public void setSeverity(ThreatSeverity severity) {

        mSeverity = severity;
    }

    public ThreatType getThreatType() {

        return mThreatType;
    }

    public void setThreatType(ThreatType threatType) {

        mThreatType = threatType;
    }

    public ThreatCategory getThreatCategory() {

        return mThreatCategory;
    }

    public void setThreatCategory(ThreatCategory threatCategory) {

        mThreatCategory = threatCategory;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // For ThreatSeverity and ThreatCategory, toString returns the constant's name, so valueOf
        // in CREATOR reads it back. Text that differed from the name would make valueOf throw
        // IllegalArgumentException.
        dest.writeString(mSeverity.toString());
        dest.writeString(mThreatType.toString());
        dest.writeString(mThreatCategory.toString());
    }

    @Override
    public int describeContents() {

        return 0;
    }
}
