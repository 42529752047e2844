/*
 * IP or domain address kind with a fixed int code, using UNSPECIFIED (-1) for anything not
 * recognised.
 */
package com.zennorex.smartblocker.model;

public enum PolicyAddressType {
    IP(0),
    DOMAIN(1),
    UNSPECIFIED(-1);

    private int mValue;

    PolicyAddressType(int value) {
        this.mValue = value;
    }

    public int toInt() {
        return mValue;
    }

    /**
     * Any code other than 0 or 1 returns UNSPECIFIED, so -1 and 5 both map there.
     */
    public static PolicyAddressType fromInt(int value) {
        for (PolicyAddressType policyAddressType : values()) {
            if (policyAddressType.mValue == value) {
                return policyAddressType;
            }
        }

        return UNSPECIFIED;
    }

    /**
     * Matching ignores case, so "ip" and "DOMAIN" both match. A null argument throws
     * NullPointerException.
     */
    public static PolicyAddressType fromString(String addressType) {
        if (addressType.equalsIgnoreCase("IP")) {
            return IP;
        } else if (addressType.equalsIgnoreCase("Domain")) {
            return DOMAIN;
        }

        return UNSPECIFIED;
    }
}
