package com.zennorex.active.shield.engine.threat;

/**
 * A system alert handed to the listener (BetterMTD.ThreatResult.systemAlerts), typed by its kind.
 */
public class Alert {

    public enum Type {
        NETWORK
    }

    private Type mType;

    public Type getType() {
        return mType;
    }

    public void setType(Type type) {
        mType = type;
    }
}
