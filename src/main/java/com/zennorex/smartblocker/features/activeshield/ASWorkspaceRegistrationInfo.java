/*
 * Carries the company id returned by a successful workspace registration.
 */
package com.zennorex.smartblocker.features.activeshield;

public class ASWorkspaceRegistrationInfo {
    public String companyId;
}
