/*
 * Gson body of the bulk-add call, holding the apps under the "applications" key.
 */
package com.zennorex.active.shield.engine.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AppList {

    @SerializedName("applications")
    private List<AppWithInsight> applications = null;

    /**
     * The list is created lazily, so getApplications returns null until an item is added or the
     * server sends one.
     */
    public AppList addApplicationsItem(AppWithInsight item) {
        if (applications == null) applications = new ArrayList<>();
        applications.add(item);
        return this;
    }

    public List<AppWithInsight> getApplications() {
        return applications;
    }
}
