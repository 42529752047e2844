package com.zennorex.workspace.lib.database.analysis.provider.analysisresult;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zennorex.workspace.lib.database.analysis.provider.base.BaseModel;

/**
 * An ApplicationAnalysis result
 */
public interface AnalysisResultModel extends BaseModel {
    /**
     * ID of the ApplicationAnalysis request
     */
    @NonNull
    String getRequestId();

    /**
     * Threat level
     */
    @Nullable
    String getThreatLevel();

    /**
     * Certificate information of the given ApplicationAnalysis results
     */
    @Nullable
    String getCertInfo();

    /**
     * Raw report of the ApplicationAnalysis
     */
    @Nullable
    String getRawAnalysisReport();

    /**
     * ApplicationAnalysis Summary
     */
    @Nullable
    String getOverallRisk();

    /**
     * Data exfiltration risk summary
     */
    @Nullable
    String getExfiltrateRisk();

    /**
     * Vulnerability risk summary
     */
    @Nullable
    String getVulnerabilityRisk();
}
