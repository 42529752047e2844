/*
 * A Realm-stored status record for one app file, keyed by its SHA-256, holding the package name, a
 * remote URL, a transfer id and an app id. Equality compares only the hash, so two records with
 * the same hash are equal whatever their other fields hold.
 */
package com.zennorex.active.shield.engine.app;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class AppStatus extends RealmObject {

    private String packageName;

    /**
     * As primary key, the hash allows a single stored row per file hash.
     */
    @PrimaryKey
    private String fileSha256;

    private String remoteUrl;
    /**
     * -1 marks a record that has not been given a transfer id yet.
     */
    private int transferId = -1;
    private String appId;

    /**
     * Realm needs a public no-argument constructor to create instances.
     */
    public AppStatus() {
    }

    public AppStatus(String packageName, String fileSha256) {
        this.packageName = packageName;
        this.fileSha256 = fileSha256;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getFileSha256() {
        return fileSha256;
    }

    public void setFileSha256(String fileSha256) {
        this.fileSha256 = fileSha256;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public int getTransferId() {
        return transferId;
    }

    public void setTransferId(int transferId) {
        this.transferId = transferId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof AppStatus))
            return false;
        AppStatus other = (AppStatus) obj;
        return fileSha256 != null ? fileSha256.equals(other.getFileSha256()) : other.getFileSha256() == null;
    }
}
