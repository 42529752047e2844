/*
 * Holds an application-level threat: the App it concerns, scan counts (vtPositives out of
 * vtTotal), a convictedBy label, and malicious, description and family details, on top of the
 * severity, type and category kept in Threat. The constructor fixes the category to APPLICATION.
 * It is passed between components as a Parcelable, so writeToParcel and CREATOR must agree on
 * field order. Equality rests on threat type plus app.
 */
package com.zennorex.active.shield.engine.threat;

import android.os.Parcel;
import android.os.Parcelable;

import com.zennorex.active.shield.engine.model.App;

public class AppThreat extends Threat implements Parcelable {

    /**
     * Reads the two counts, then the label, then the App, in the order writeToParcel wrote them.
     * It rebuilds through the constructor, so the category is set to APPLICATION again.
     */
    public static final Parcelable.Creator<AppThreat> CREATOR = new Parcelable.Creator<AppThreat>() {

        @Override
        public AppThreat createFromParcel(Parcel source) {

            int vtPositive = source.readInt();
            int vtTotal = source.readInt();

            String convictedBy = source.readString();

            App app = source.readParcelable(App.class.getClassLoader());

            AppThreat threat = new AppThreat(app);
            threat.setVtPositives(vtPositive);
            threat.setVtTotal(vtTotal);

            threat.setConvictedBy(convictedBy);

            return threat;
        }

        @Override
        public AppThreat[] newArray(int size) {

            return new AppThreat[size];
        }
    };

    private App mApp;

    private int vtPositives;

    private int vtTotal;

    private String convictedBy;

    private boolean malicious;

    private String description;

    private String family;

    public AppThreat(App app) {

        this.mApp = app;
        setThreatCategory(ThreatCategory.APPLICATION);
    }

    public App getApp() {

        return mApp;
    }

    public void setApp(App app) {

        this.mApp = app;
    }

    public int getVtPositives() {

        return vtPositives;
    }

    public void setVtPositives(int vtPositives) {

        this.vtPositives = vtPositives;
    }

    public int getVtTotal() {

        return vtTotal;
    }

    public void setVtTotal(int vtTotal) {

        this.vtTotal = vtTotal;
    }

    public String getDescription() {

        return description;
    }

    public void setDescription(String description) {

        this.description = description;
    }

    public String getFamily() {

        return family;
    }

    public void setFamily(String family) {

        this.family = family;
    }

    public boolean isMalicious() {

        return malicious;
    }

    public void setMalicious(boolean malicious) {

        this.malicious = malicious;
    }

    public String getConvictedBy() {

        return convictedBy;
    }

    public void setConvictedBy(String convictedBy) {

        this.convictedBy = convictedBy;
    }

    @Override
    public boolean equals(Object o) {

        // Equal only when the other object is also an AppThreat and both its threat type and its
        // App equal this one's, so other Threat subclasses never match.
        boolean eq = false;

        if (o instanceof AppThreat) {
            AppThreat threatIn = (AppThreat) o;

            boolean appEq = mApp.equals(threatIn.getApp());

            if (getThreatType().equals(threatIn.getThreatType()) && appEq) eq = true;
        }
        return eq;
    }

    @Override
    public int hashCode() {

        // A constant hash always agrees with equals, at the cost of putting every AppThreat in one
        // hash bucket.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The order here is vtPositives, vtTotal, convictedBy, App, and any change needs the same
        // change in CREATOR.
        dest.writeInt(vtPositives);
        dest.writeInt(vtTotal);
        dest.writeString(convictedBy);
        dest.writeParcelable(mApp, flags);
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public String toString() {
        return mApp.toString();
    }
}
