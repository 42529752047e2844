package com.zennorex.smartblocker.features.activeshield;

/**
 * Payload of a successful code activation: the company server this account belongs to and who the
 * account is.
 */
public class ASActivationInfo {
    public String serverAddress;
    public String username;
    public String userId;
    public String companyId;
}
