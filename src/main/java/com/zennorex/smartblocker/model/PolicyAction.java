/*
 * Allow, block or warn decision, with a fixed int code for storage and case-insensitive parsing
 * from text.
 */
package com.zennorex.smartblocker.model;

public enum PolicyAction {
    Allow(0),
    Block(1),
    Warn(2);

    private int mValue;

    PolicyAction(int value) {
        this.mValue = value;
    }

    public int toInt() {
        return mValue;
    }

    /**
     * An unmatched code maps to Allow; for example, 7 returns Allow.
     */
    public static PolicyAction fromInt(int value) {
        for (PolicyAction action : values()) {
            if (action.mValue == value) {
                return action;
            }
        }

        return Allow;
    }

    /**
     * Matching ignores case, so "BLOCK" returns Block, and any other text returns Allow. A null
     * argument throws NullPointerException because equalsIgnoreCase is called on it.
     */
    public static PolicyAction fromString(String action) {
        if (action.equalsIgnoreCase("allow")) {
            return Allow;
        } else if (action.equalsIgnoreCase("block")) {
            return Block;
        } else if (action.equalsIgnoreCase("warn")) {
            return Warn;
        }

        return Allow;
    }
}
