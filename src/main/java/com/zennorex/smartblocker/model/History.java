/*
 * Realm-stored record of one policy event on a target, with action, type and timestamp. Enum
 * values are kept as their int codes and converted in the accessors, so an unknown stored code
 * reads back as that enum's fromInt default. getIconResId and getDateAgo turn the record into
 * display values.
 */
package com.zennorex.smartblocker.model;

import com.zennorex.smartblocker.R;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.RealmClass;

import java.text.SimpleDateFormat;

@RealmClass
public class History extends RealmObject {
    @Ignore
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");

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

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Ad shares the tracker icon. Unknown, Phone and SMS fall to the default phishing icon.
     */
    public int getIconResId() {
        PolicyType type = getType();

        switch (type) {
            case Phishing:
                return R.mipmap.ic_issue_phishing;
            case Tracker:
                return R.mipmap.ic_issue_tracker;
            case Ad:
                return R.mipmap.ic_issue_tracker;
            default:
                return R.mipmap.ic_issue_phishing;
        }
    }

    /**
     * Uses integer division, so values truncate. For example, 90 s ago gives diff 90, which is
     * under 120, so it returns "A minute ago". 3 hours ago gives diff 10800, and 10800/3600 = 3
     * gives "3 hours ago".
     */
    public String getDateAgo() {
        long currentTime = System.currentTimeMillis();
        // Milliseconds become whole seconds. A timestamp in the future gives a negative diff and
        // reads as "Just now".
        long diff = (currentTime - timestamp) / 1000;

        if (diff < 3) {
            return "Just now";
        } else if (diff < 60) {
            return diff + " seconds ago";
        } else if (diff < 2 * 60) {
            return "A minute ago";
        } else if (diff < 60 * 60) {
            return (diff / 60) + " minutes ago";
        } else if (diff < 2 * 60 * 60) {
            return "An hour ago";
        } else if (diff < 24 * 60 * 60) {
            return (diff / 60 / 60) + " hours ago";
        } else if (diff < 2 * 24 * 60 * 60) {
            return "1 day ago";
        } else if (diff < 30 * 24 * 60 * 60) {
            return (diff / 60 / 60 / 24) + " days ago";
        }

        // Months count as 30 days. For example, 65 days is 5616000 s, and 5616000/2592000 = 2
        // gives "2 months ago".
        return (diff / 60 / 60 / 24 / 30) + " months ago";
    }

    private String target;
    private int action;
    private int type;

    private long timestamp;
}
