/*
 * Realm row for one app flagged in the app-threat report. Because packageName is the primary key,
 * writing a row for a package that is already cached with copyToRealmOrUpdate replaces it instead
 * of adding a second row, so each package holds at most one entry.
 */
package com.zennorex.active.shield.engine.db.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One app of the last app-threat report, keyed by package.
 */
public class AppThreatCache extends RealmObject {
    @PrimaryKey
    private String packageName;
    private String sha256;
    private long installationTimestamp;
    /**
     * vtPositives is counted out of vtTotal; both default to 0, so a ratio needs a check for a
     * zero total.
     */
    private int vtPositives;
    private int vtTotal;
    /**
     * type, severity and convictedBy are free strings; nothing here limits their values.
     */
    private String type;
    private String severity;
    private String convictedBy;

    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }

    public String getSha256() { return sha256; }
    public void setSha256(String sha256) { this.sha256 = sha256; }

    public long getInstallationTimestamp() { return installationTimestamp; }
    public void setInstallationTimestamp(long installationTimestamp) { this.installationTimestamp = installationTimestamp; }

    public int getVtPositives() { return vtPositives; }
    public void setVtPositives(int vtPositives) { this.vtPositives = vtPositives; }

    public int getVtTotal() { return vtTotal; }
    public void setVtTotal(int vtTotal) { this.vtTotal = vtTotal; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getSeverity() { return severity; }
    public void setSeverity(String severity) { this.severity = severity; }

    public String getConvictedBy() { return convictedBy; }
    public void setConvictedBy(String convictedBy) { this.convictedBy = convictedBy; }
}
