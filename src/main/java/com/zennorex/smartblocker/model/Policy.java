/*
 * Realm-stored rule for a target, with action, type, source, timestamp and address type. Action,
 * type and source are kept as int codes and mapped to their enums in the accessors; an unknown
 * code falls back to each enum's fromInt default.
 */
package com.zennorex.smartblocker.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

@RealmClass
public class Policy extends RealmObject {
    public String getTarget() {
        return this.target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public PolicyAction getAction() {
        return PolicyAction.fromInt(this.action);
    }

    public void setAction(PolicyAction action) {
        this.action = action.toInt();
    }

    public PolicyType getType() {
        return PolicyType.fromInt(this.type);
    }

    public void setType(PolicyType type) {
        this.type = type.toInt();
    }

    public PolicySource getSource() {
        return PolicySource.fromInt(this.source);
    }

    public void setSource(PolicySource source) {
        this.source = source.toInt();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Unlike the other coded fields, this one is exposed as a raw int with no enum conversion
     * here.
     */
    public int getAddressType() { return this.addressType; }
    public void setAddressType(int addressType) { this.addressType = addressType; }

    private String target;
    private int action;
    private int type;
    private int source;
    private long timestamp;
    private int addressType;
}
