/*
 * Holds an array of bad server URLs; the getter returns the exact array the setter stored.
 */
package com.zennorex.workspace.lib.analysis.result;

public class AppAnalysisDetail {

    private String[] mBadServerURLS = null;

    public String[] getBadServerURLS() {
        return mBadServerURLS;
    }

    public void setBadServerURLS(String[] badServerURLS) {
        mBadServerURLS = badServerURLS;
    }
}
