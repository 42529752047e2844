/*
 * Category of a policy or event, with a fixed int code for storage and case-insensitive parsing
 * from text.
 */
package com.zennorex.smartblocker.model;

public enum PolicyType {
    Unknown(0),
    Tracker(1),
    Phishing(2),
    Ad(3),
    Phone(4),
    SMS(5);

    private int mValue;

    PolicyType(int value) {
        this.mValue = value;
    }

    public int toInt() {
        return mValue;
    }

    /**
     * An unmatched code maps to Unknown; for example, 9 returns Unknown.
     */
    public static PolicyType fromInt(int value) {
        for (PolicyType type : values()) {
            if (type.mValue == value) {
                return type;
            }
        }

        return Unknown;
    }

    /**
     * Matching ignores case. The text "unknown" and any unrecognised name both return Unknown, and
     * a null argument throws NullPointerException.
     */
    public static PolicyType fromString(String name) {
        if (name.equalsIgnoreCase("phishing")) {
            return Phishing;
        } else if (name.equalsIgnoreCase("ad")) {
            return Ad;
        } else if (name.equalsIgnoreCase("tracker")) {
            return Tracker;
        } else if (name.equalsIgnoreCase("phone")) {
            return Phone;
        } else if (name.equalsIgnoreCase("sms")) {
            return SMS;
        }

        return Unknown;
    }
}
