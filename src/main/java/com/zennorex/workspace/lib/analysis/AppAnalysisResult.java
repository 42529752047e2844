/*
 * Holds one app's analysis outcome: a threat level fixed at construction, plus mutable status
 * text, certificate info, raw report, failure flag and optional detail. The two static helpers map
 * between lowercase threat strings and AppThreatLevel values.
 */
package com.zennorex.workspace.lib.analysis;

import com.zennorex.workspace.lib.analysis.result.AppAnalysisDetail;

public class AppAnalysisResult {

    /**
     * Separate from the FAILED threat level; setting one does not change the other.
     */
    private boolean mFailed = false;
    private String  mStatusString;
    private String  mCertInfo;
    private String  mRawReport;
    private AppThreatLevel mAppThreatLevel;
    /**
     * Stays null unless setAppAnalysisDetail is called.
     */
    private AppAnalysisDetail mAppAnalysisDetail = null;

    /**
     * Lowercase wire strings; fromString compares against them ignoring case, and fromThreatLevel
     * emits them as they are.
     */
    private static final String FAILED = "failed";
    private static final String UNKNOWN = "unknown";
    private static final String LOW_THREAT = "low";
    private static final String MEDIUM_THREAT = "medium";
    private static final String HIGH_THREAT = "high";
    private static final String CRITICAL_THREAT = "critical";

    public boolean isFailed() {
        return mFailed;
    }

    public void setFailed(boolean failed) {
        mFailed = failed;
    }

    public String getStatusString() {
        return mStatusString;
    }

    public void setStatusString(String statusString) {
        mStatusString = statusString;
    }

    public String getRawReport() {
        return mRawReport;
    }

    public void setRawReport(String rawReport) {
        mRawReport = rawReport;
    }

    public AppThreatLevel getAppThreatLevel() {
        return mAppThreatLevel;
    }

    public String getCertInfo() {
        return mCertInfo;
    }

    public void setCertInfo(String certInfo) {
        mCertInfo = certInfo;
    }

    public AppAnalysisDetail getAppAnalysisDetail() {
        return mAppAnalysisDetail;
    }

    public void setAppAnalysisDetail(AppAnalysisDetail detail){
        mAppAnalysisDetail = detail;
    }

    public enum AppThreatLevel {
        FAILED,
        UNKNOWN,
        LOW,
        MEDIUM,
        HIGH,
        CRITICAL
    }

    /**
     * Matches case-insensitively, so "HIGH" and "high" both give HIGH; null or any unlisted text,
     * including "unknown", gives UNKNOWN.
     */
    public static AppAnalysisResult.AppThreatLevel fromString(String threatString) {
        AppAnalysisResult.AppThreatLevel threat = AppAnalysisResult.AppThreatLevel.UNKNOWN;
        if (threatString != null) {
            if ( threatString.equalsIgnoreCase(LOW_THREAT)) {
                threat = AppAnalysisResult.AppThreatLevel.LOW;
            }
            else if ( threatString.equalsIgnoreCase(MEDIUM_THREAT)) {
                threat = AppAnalysisResult.AppThreatLevel.MEDIUM;
            }
            else if ( threatString.equalsIgnoreCase(HIGH_THREAT)) {
                threat = AppAnalysisResult.AppThreatLevel.HIGH;
            }
            else if ( threatString.equalsIgnoreCase(CRITICAL_THREAT)) {
                threat = AppAnalysisResult.AppThreatLevel.CRITICAL;
            }
            else if ( threatString.equalsIgnoreCase(FAILED)) {
                threat = AppAnalysisResult.AppThreatLevel.FAILED;
            }
        }
        return threat;
    }

    /**
     * Inverse of fromString that returns the lowercase form; UNKNOWN and null both map to
     * "unknown", so fromString(fromThreatLevel(x)) gives back x for every non-null level.
     */
    public static String fromThreatLevel(AppAnalysisResult.AppThreatLevel threat) {
        String s = UNKNOWN;
        if (threat == AppAnalysisResult.AppThreatLevel.LOW) {
            s = LOW_THREAT;
        }
        else if (threat == AppAnalysisResult.AppThreatLevel.MEDIUM) {
            s = MEDIUM_THREAT;
        }
        else if (threat == AppAnalysisResult.AppThreatLevel.HIGH) {
            s = HIGH_THREAT;
        }
        else if (threat == AppAnalysisResult.AppThreatLevel.CRITICAL) {
            s = CRITICAL_THREAT;
        }
        else if (threat == AppAnalysisResult.AppThreatLevel.FAILED) {
            s = FAILED;
        }
        return s;
    }

    /**
     * The threat level has no setter, so this is the only place it is set; a null level is stored
     * as given.
     */
    public AppAnalysisResult(AppThreatLevel appThreatLevel) {
        mAppThreatLevel = appThreatLevel;
    }

}
