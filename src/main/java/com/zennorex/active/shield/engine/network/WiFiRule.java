/*
 * Decides whether the current Wi-Fi network, given by SSID and BSSID, counts as a threat or as a
 * fake corporate network. The constructor reduces the BSSID to lowercase without colons, and the
 * checks reduce list entries the same way before matching. checkThreat applies one shared
 * BlacklistRule to both the SSID list and the BSSID list, and reports a threat if either check
 * does. isCorporateWiFiFake instead consults SSID/BSSID pairs, which the static helpers turn into
 * and read back from newline-separated "ssid,bssid" text.
 */
package com.zennorex.active.shield.engine.network;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;

public class WiFiRule {
    private String[] mBlacklistedSSID;
    private String[] mBlacklistedBSSID;
    /**
     * Shared by checkSSID and checkBSSID; while it is null or NONE, neither check reports a
     * threat.
     */
    private BlacklistRule mBlacklistedRule;
    private String mWiFiSSID;
    private String mWiFiBSSID;

    /**
     * Each entry pairs an SSID with a BSSID string; the setter copies the caller's entries into
     * this list, so later changes to the caller's list are not seen here.
     */
    private ArrayList<Pair<String, String>> mFakeCorporateWiFiData;

    public WiFiRule(String ssid, String bssid) {
        this.mWiFiSSID = ssid;
        this.mWiFiBSSID = bssid;

        // Example: "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff", the same form list entries are
        // reduced to before comparison; a null BSSID stays null and then matches no entry.
        if (this.mWiFiBSSID != null) {
            this.mWiFiBSSID = this.mWiFiBSSID.toLowerCase();
            this.mWiFiBSSID = this.mWiFiBSSID.replaceAll(":", "");
        }

        this.mFakeCorporateWiFiData = new ArrayList<>();
    }

    public void setFakeCorporateWiFiData(ArrayList<Pair<String, String>> fakeCorporateWiFiData) {
        this.mFakeCorporateWiFiData.clear();
        this.mFakeCorporateWiFiData.addAll(fakeCorporateWiFiData);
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

    /**
     * True when an entry whose SSID equals the current one either carries no BSSID, so any access
     * point with that name counts, or lists the current BSSID after normalization. Entries for
     * other SSIDs, and entries for this SSID that list only other BSSIDs, leave the result false.
     */
    public boolean isCorporateWiFiFake() {
        boolean isFake = false;

        if (this.mFakeCorporateWiFiData == null || this.mFakeCorporateWiFiData.isEmpty()) {
            return false;
        }

        for (int i = 0; i < this.mFakeCorporateWiFiData.size(); i++) {

            if (this.mFakeCorporateWiFiData.get(i).first.equals(this.mWiFiSSID)) {

                String[] bssids = this.mFakeCorporateWiFiData.get(i).second.split(",");

                // An empty second value splits to a single empty string, so "" gives [""] and
                // isFake starts true; any real BSSID text makes it start false.
                isFake = bssids.length > 0 && bssids[0].length() > 0 ? false : true;

                for (String bssid: bssids) {

                    if (bssid.toLowerCase().replaceAll(":", "").trim().equals(this.mWiFiBSSID)) {

                        isFake = true;
                    }
                }


                // Stopping at the first hit keeps a later entry for the same SSID from resetting
                // the result to false.
                if (isFake) {

                    break;
                }
            }
        }

        return isFake;
    }

    /**
     * With ONLY_ALLOW the SSID is a threat unless it is listed, and with DISALLOW only if it is
     * listed; a null or empty list, or any other rule, gives false. Example: rule ONLY_ALLOW, list
     * ["Home","Lab"], SSID "Cafe" gives true.
     */
    private boolean checkSSID() {
        boolean isThreat = false;
        if (this.mBlacklistedSSID != null) {
            if (this.mBlacklistedSSID.length > 0) {
                if (this.mBlacklistedRule == BlacklistRule.ONLY_ALLOW) {
                    // A threat unless the SSID is in the allowed list
                    isThreat = true;

                    for (int i = 0; i < this.mBlacklistedSSID.length; i++) {
                        if (this.mWiFiSSID.equals(this.mBlacklistedSSID[i])) {
                            isThreat = false;
                            break;
                        }
                    }

                } else if (this.mBlacklistedRule == BlacklistRule.DISALLOW) {
                    // A threat only if the SSID is in the disallowed list
                    isThreat = false;
                    for (int i = 0; i < this.mBlacklistedSSID.length; i++) {
                        if (this.mWiFiSSID.equals(this.mBlacklistedSSID[i])) {
                            isThreat = true;
                            break;
                        }
                    }
                }
            }
        }

        return isThreat;
    }

    /**
     * Same rule as checkSSID but over BSSIDs, with each entry lowercased and stripped of colons
     * and surrounding spaces. A null current BSSID matches nothing, so ONLY_ALLOW reports a threat
     * and DISALLOW does not.
     */
    private boolean checkBSSID() {
        boolean isThreat = false;
        if (this.mBlacklistedBSSID != null) {
            if (this.mBlacklistedBSSID.length > 0) {
                if (this.mBlacklistedRule == BlacklistRule.ONLY_ALLOW) {
                    isThreat = true;

                    for (int i = 0; i < this.mBlacklistedBSSID.length; i++) {
                        String bssid = this.mBlacklistedBSSID[i];
                        if (this.mWiFiBSSID != null && bssid != null
                                && this.mWiFiBSSID.equals(bssid.toLowerCase().replaceAll(":", "").trim())) {
                            isThreat = false;
                            break;
                        }
                    }

                } else if (this.mBlacklistedRule == BlacklistRule.DISALLOW) {
                    isThreat = false;
                    for (int i = 0; i < this.mBlacklistedBSSID.length; i++) {

                        String bssid = this.mBlacklistedBSSID[i].toLowerCase();
                        bssid = bssid.replaceAll(":", "");
                        bssid = bssid.trim();
                        if (this.mWiFiBSSID != null && this.mWiFiBSSID.equals(bssid)) {
                            isThreat = true;
                            break;
                        }
                    }
                }
            }
        }

        return isThreat;
    }

    /**
     * Writes each pair as "ssid,bssid" plus a newline, the format
     * GetFakeCorporateWiFiDataFromRawData reads back; a pair with an empty BSSID becomes "Office,"
     * and parses back to ("Office","").
     */
    public static String GetFlatFakeCorporateWiFiData(ArrayList<Pair<String, String>> fakeCorporateWiFiData) {

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < fakeCorporateWiFiData.size(); i++) {

            builder.append(fakeCorporateWiFiData.get(i).first);
            builder.append(",");
            builder.append(fakeCorporateWiFiData.get(i).second);
            builder.append("\n");
        }

        return builder.toString();
    }

    /**
     * Splits the text into lines and each line on commas, making one pair per BSSID after the
     * SSID, so "Office,aa,bb" yields (Office,aa) and (Office,bb). Null or empty input yields an
     * empty list, and String.split drops trailing empty pieces, so "Office," keeps only the SSID.
     */
    public static ArrayList<Pair<String, String>> GetFakeCorporateWiFiDataFromRawData(String rawData) {

        ArrayList<Pair<String, String>> data = new ArrayList<>();

        if (!TextUtils.isEmpty(rawData)) {

            String[] collection = rawData.split("\n");

            for (String ssidData : collection) {

                String[] line = ssidData.split(",");

                String ssid = line[0];

                boolean wasEmpty = true;

                for (int i = 1; i < line.length; i++) {

                    wasEmpty = false;
                    data.add(new Pair<>(ssid, line[i]));
                }

                // Keeps an SSID that has no BSSID as a pair with an empty second value, which
                // isCorporateWiFiFake treats as matching any BSSID.
                if (wasEmpty) {

                    // Just add SSID with no BSSID
                    data.add(new Pair<>(ssid, ""));
                }
            }
        }

        return data;
    }

    public enum BlacklistRule {
        /**
         * toString returns the lowercase text given here rather than the constant name.
         */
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
