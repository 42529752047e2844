/*
 * A plain value holder filled through setters and carried as one serialized intent extra, together
 * with its arrays and the DebugLevel enum. No setter checks, trims or copies its argument, so
 * arrays are kept as the same references the caller passed, and any field that is never set stays
 * null, or false for the flags.
 */
package com.belbefen.poseidon.traffic.endpoint.policy;

import java.io.Serializable;

/**
 * What the VPN enforces: blocked domains (each ending in "."), the file of blocked IPv4 addresses
 * (sorted, 4 little-endian bytes each), the DNS servers and the DoH address, the account and
 * device ids and the traffic-report settings. DMVPNService takes it in an intent extra.
 */
public class VPNPolicy implements Serializable {

    /**
     * DebugLevel has a single constant; Java serializes enums by name, so the receiving side
     * resolves it to its own DEBUG_MAX.
     */
    public enum DebugLevel {
        DEBUG_MAX
    }

    /**
     * DNS servers the VPN uses, held as text exactly as the caller wrote them; nothing here parses
     * or validates them.
     */
    private String[] dnsEntries;
    private String[] blockedURLS;
    private String blockedIpsFile;
    private String account;
    private String deviceId;
    private String userId;
    /**
     * The three traffic flags default to false, so a policy that never sets them sends no traffic,
     * decrypts nothing and does not send immediately.
     */
    private boolean allowedToSendTraffic;
    private boolean decryptSSLTraffic;
    private boolean sendTrafficImmediately;
    private String secureDNSAddress;
    private String trafficEndpointUrl;
    private DebugLevel debugLevel;
    private String[] byPassSSLDecryptionForDomains;

    /**
     * The array is stored by reference, so later changes to the caller's array before the extra is
     * written are seen in the policy.
     */
    public void setDnsEntries(String[] dnsEntries) {
        this.dnsEntries = dnsEntries;
    }

    public void setBlockedURLS(String[] blockedURLS) {
        this.blockedURLS = blockedURLS;
    }

    public void setBlockedIpsFile(String blockedIpsFile) {
        this.blockedIpsFile = blockedIpsFile;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setAllowedToSendTraffic(boolean allowedToSendTraffic) {
        this.allowedToSendTraffic = allowedToSendTraffic;
    }

    public void setDecryptSSLTraffic(boolean decryptSSLTraffic) {
        this.decryptSSLTraffic = decryptSSLTraffic;
    }

    public void setSendTrafficImmediately(boolean sendTrafficImmediately) {
        this.sendTrafficImmediately = sendTrafficImmediately;
    }

    public void setSecureDNSAddress(String secureDNSAddress) {
        this.secureDNSAddress = secureDNSAddress;
    }

    public void setTrafficEndpointUrl(String trafficEndpointUrl) {
        this.trafficEndpointUrl = trafficEndpointUrl;
    }

    public void setDebugLevel(DebugLevel debugLevel) {
        this.debugLevel = debugLevel;
    }

    public void setByPassSSLDecryptionForDomains(String[] byPassSSLDecryptionForDomains) {
        this.byPassSSLDecryptionForDomains = byPassSSLDecryptionForDomains;
    }
}
