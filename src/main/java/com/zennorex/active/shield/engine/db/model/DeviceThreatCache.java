/*
 * Realm row for one device threat. Because the type is the primary key, an upsert with a type
 * already cached replaces that row.
 */
package com.zennorex.active.shield.engine.db.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Arrays;

/**
 * One threat of the last device report, keyed by its type (a report holds each type once).
 */
public class DeviceThreatCache extends RealmObject {
    @PrimaryKey
    private String type;
    private String severity;
    private String reason;
    /**
     * Stored as a RealmList of strings, the form Realm uses for a list of primitive values.
     */
    private RealmList<String> affectedPackages;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getSeverity() { return severity; }
    public void setSeverity(String severity) { this.severity = severity; }

    public String getReason() { return reason; }
    public void setReason(String reason) { this.reason = reason; }

    public RealmList<String> getAffectedPackages() { return affectedPackages; }

    /**
     * Replaces the whole list with a new unmanaged RealmList; a null array throws a
     * NullPointerException from Arrays.asList.
     */
    public void setAffectedPackages(String[] packageNames) {
        affectedPackages = new RealmList<>();
        affectedPackages.addAll(Arrays.asList(packageNames));
    }
}
