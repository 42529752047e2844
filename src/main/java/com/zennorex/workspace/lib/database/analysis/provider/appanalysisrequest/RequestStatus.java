package com.zennorex.workspace.lib.database.analysis.provider.appanalysisrequest;

/**
 * Current status of the analysis request. Stored by ordinal.
 */
public enum RequestStatus {
    /**
     * Stored by ordinal: SUCCEEDED=0, FAILED=1, PENDING=2. Add new constants only at the end, and
     * never reorder or remove them, or existing rows decode to the wrong status.
     */
    SUCCEEDED,

    FAILED,

    PENDING
}
