/*
 * Origin of a policy, with a fixed int code used for storage.
 */
package com.zennorex.smartblocker.model;

public enum PolicySource {
    User(0),
    Firewall(1),
    Phishings(2),
    Ads(3);

    private int mValue;

    PolicySource(int value) {
        this.mValue = value;
    }

    public int toInt() {
        return mValue;
    }

    /**
     * An unmatched code maps to User.
     */
    public static PolicySource fromInt(int value) {
        for (PolicySource source : values()) {
            if (source.mValue == value) {
                return source;
            }
        }

        return User;
    }
}
