package com.zennorex.active.shield.engine.network;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;

public class WiFiRule {
    private String[] mBlacklistedSSID;
    private String[] mBlacklistedBSSID;
    private BlacklistRule mBlacklistedRule;
    private String mWiFiSSID;
    private String mWiFiBSSID;

    private ArrayList<Pair<String, String>> mFakeCorporateWiFiData;

    public WiFiRule(String SSID, String BSSID) {
        this.mWiFiSSID = SSID;
        this.mWiFiBSSID = BSSID;

        if (this.mWiFiBSSID != null) {
            this.mWiFiBSSID = this.mWiFiBSSID.toLowerCase();
            this.mWiFiBSSID = this.mWiFiBSSID.replaceAll(":", "");
        }

        this.mFakeCorporateWiFiData = new ArrayList<>();
    }

    public void setFakeCorporateWiFiData(ArrayList<Pair<String, String>> mFakeCorporateWiFiData) {
        this.mFakeCorporateWiFiData.clear();
        this.mFakeCorporateWiFiData.addAll(mFakeCorporateWiFiData);
    }

    public void setBlacklistedSSID(String[] blacklistedWiFi) {
        this.mBlacklistedSSID = blacklistedWiFi;
    }

    public void setBlacklistedBSSID(String[] blacklistedBSSID) {
        this.mBlacklistedBSSID = blacklistedBSSID;
    }

    public BlacklistRule getBlacklistedRule() {
        return this.mBlacklistedRule;
    }

    public void setBlacklistedRule(BlacklistRule rule) {
        this.mBlacklistedRule = rule;
    }

    public boolean checkThreat() {
        return (checkSSID() || checkBSSID());
    }

    public boolean isCorporateWiFiFake() {
        boolean isFake = false;

        if (this.mFakeCorporateWiFiData == null || this.mFakeCorporateWiFiData.isEmpty()) {
            return false;
        }

        for (int i = 0; i < this.mFakeCorporateWiFiData.size(); i++) {

            if (this.mFakeCorporateWiFiData.get(i).first.equals(this.mWiFiSSID)) {

                String[] BSSIDS = this.mFakeCorporateWiFiData.get(i).second.split(",");

                isFake = BSSIDS.length > 0 && BSSIDS[0].length() > 0 ? false : true;

                for (String BSSID: BSSIDS) {

                    if (BSSID.toLowerCase().replaceAll(":", "").trim().equals(this.mWiFiBSSID)) {

                        isFake = true;
                    }
                }


                if (isFake) {

                    break;
                }
            }
        }

        return isFake;
    }

    private boolean checkSSID() {
        boolean isRoutePresent = false;
        if (this.mBlacklistedSSID != null) {
            if (this.mBlacklistedSSID.length > 0) {
                if (this.mBlacklistedRule == BlacklistRule.ONLY_ALLOW) {
                    // A threat unless the SSID is in the allowed list
                    isRoutePresent = true;

                    for (int i = 0; i < this.mBlacklistedSSID.length; i++) {
                        if (this.mWiFiSSID.equals(this.mBlacklistedSSID[i])) {
                            isRoutePresent = false;
                            break;
                        }
                    }

                } else if (this.mBlacklistedRule == BlacklistRule.DISALLOW) {
                    // A threat only if the SSID is in the disallowed list
                    isRoutePresent = false;
                    for (int i = 0; i < this.mBlacklistedSSID.length; i++) {
                        if (this.mWiFiSSID.equals(this.mBlacklistedSSID[i])) {
                            isRoutePresent = true;
                            break;
                        }
                    }
                }
            }
        }

        return isRoutePresent;
    }

    private boolean checkBSSID() {
        boolean isRoutePresent = false;
        if (this.mBlacklistedBSSID != null) {
            if (this.mBlacklistedBSSID.length > 0) {
                if (this.mBlacklistedRule == BlacklistRule.ONLY_ALLOW) {
                    isRoutePresent = true;

                    for (int i = 0; i < this.mBlacklistedBSSID.length; i++) {
                        String BSSID = this.mBlacklistedBSSID[i];
                        if (this.mWiFiBSSID != null && BSSID != null
                                && this.mWiFiBSSID.equals(BSSID.toLowerCase().replaceAll(":", "").trim())) {
                            isRoutePresent = false;
                            break;
                        }
                    }

                } else if (this.mBlacklistedRule == BlacklistRule.DISALLOW) {
                    isRoutePresent = false;
                    for (int i = 0; i < this.mBlacklistedBSSID.length; i++) {

                        String BSSID = this.mBlacklistedBSSID[i].toLowerCase();
                        BSSID = BSSID.replaceAll(":", "");
                        BSSID = BSSID.trim();
                        if (this.mWiFiBSSID != null && this.mWiFiBSSID.equals(BSSID)) {
                            isRoutePresent = true;
                            break;
                        }
                    }
                }
            }
        }

        return isRoutePresent;
    }

    public static String GetFlatFakeCorporateWiFiData(ArrayList<Pair<String, String>> mFakeCorporateWiFiData) {

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < mFakeCorporateWiFiData.size(); i++) {

            builder.append(mFakeCorporateWiFiData.get(i).first);
            builder.append(",");
            builder.append(mFakeCorporateWiFiData.get(i).second);
            builder.append("\n");
        }

        return builder.toString();
    }

    public static ArrayList<Pair<String, String>> GetFakeCorporateWiFiDataFromRawData(String rawData) {

        ArrayList<Pair<String, String>> data = new ArrayList<>();

        if (!TextUtils.isEmpty(rawData)) {

            String[] collection = rawData.split("\n");

            for (String SSIDData : collection) {

                String[] line = SSIDData.split(",");

                String SSID = line[0];

                boolean wasEmpty = true;

                for (int i = 1; i < line.length; i++) {

                    wasEmpty = false;
                    data.add(new Pair<>(SSID, line[i]));
                }

                if (wasEmpty) {

                    // Just add SSID with no BSSID
                    data.add(new Pair<>(SSID, ""));
                }
            }
        }

        return data;
    }

    public enum BlacklistRule {
        NONE("any"), ONLY_ALLOW("allowed"), DISALLOW("disallowed");

        private final String text;

        BlacklistRule(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

    }
}
