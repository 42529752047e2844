/*
 * Holds one detected network threat as a Realm-persisted record. The type string is its primary
 * key, so a second record with the same type can only update that row, never add another. Beside
 * the type it keeps the network identity (SSID, BSSID, open flag), the remote host's address, port
 * and MAC, and the ARP entries as one string. It also keeps the HTTPS domain with certificate
 * issuer, subject and SHA1 lists, plus severity, description and a detection time. Once the object
 * is managed by a Realm, every setter must run inside a write transaction.
 */
package com.zennorex.active.shield.engine.db.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class NetworkThreatCache extends RealmObject {
    private String attackerAddress;

    private RealmList<String> httpsCertIssuer;
    private RealmList<String> httpsCertSubject;
    private RealmList<String> httpsCertSHA1;
    private int attackerPort;
    private String attackerMACAddress;
    private String arpEntries;
    private String httpsDomain;

    private String severity;
    private boolean openNetwork;
    // A report holds each threat type once, so the type keys its row.
    @PrimaryKey
    private String type;

    private String bssid;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    private String ssid;
    private String description;

    public long getDetectionTimestamp() {
        return detectionTimestamp;
    }

    public void setDetectionTimestamp(long detectionTimestamp) {
        this.detectionTimestamp = detectionTimestamp;
    }

    private long detectionTimestamp;

    /**
     * Only the issuer and subject lists are created here, because their setters copy into the list
     * this object already holds; the SHA1 list starts null and is filled only by assigning one
     * through setHttpsCertSHA1.
     */
    public NetworkThreatCache(){
        httpsCertIssuer = new RealmList<>();
        httpsCertSubject = new RealmList<>();
    }
    public String getArpEntries() {
        return arpEntries;
    }

    public void setArpEntries(String arpEntries) {
        this.arpEntries = arpEntries;
    }

    public RealmList<String> getHttpsCertIssuer() {
        return httpsCertIssuer;
    }

    /**
     * Clears and refills the list this object owns instead of keeping the caller's list, so later
     * changes to the argument do not show through the getter; passing [A, B] over a stored [C]
     * leaves exactly [A, B].
     */
    public void setHttpsCertIssuer(RealmList<String> httpsCertIssuer) {
        this.httpsCertIssuer.clear();
        this.httpsCertIssuer.addAll(httpsCertIssuer);
    }

    public RealmList<String> getHttpsCertSubject() {
        return httpsCertSubject;
    }

    public void setHttpsCertSubject(RealmList<String> httpsCertSubject) {
        this.httpsCertSubject.clear();
        this.httpsCertSubject.addAll(httpsCertSubject);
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

    public String getHttpsDomain() {
        return httpsDomain;
    }

    public void setHttpsDomain(String httpsDomain) {
        this.httpsDomain = httpsDomain;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public boolean isOpenNetwork() {
        return openNetwork;
    }

    public void setOpenNetwork(boolean openNetwork) {
        this.openNetwork = openNetwork;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public RealmList<String> getHttpsCertSHA1() {
        return httpsCertSHA1;
    }

    /**
     * Unlike the issuer and subject setters, this stores the given list itself, so the getter
     * returns that same instance, or null when no list was ever set.
     */
    public void setHttpsCertSHA1(RealmList<String> httpsCertSHA1) {
        this.httpsCertSHA1 = httpsCertSHA1;
    }
}
