package com.zennorex.workspace.lib.database.analysis.provider.appanalysisrequest;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zennorex.workspace.lib.database.analysis.provider.base.BaseModel;

/**
 * Model of a row in the {@code app_analysis_request} table.
 */
public interface AppAnalysisRequestModel extends BaseModel {

    /**
     * The only column besides _id that must not be null. The cursor enforces this by throwing.
     */
    @NonNull
    String getAppId();

    /**
     * Can be {@code null}.
     */
    @Nullable
    String getPackageName();

    /**
     * Timestamp of the analysis request.
     * Can be {@code null}.
     */
    @Nullable
    Long getRequestedTimestamp();

    /**
     * Can be {@code null}.
     */
    @Nullable
    RequestStatus getRequestStatus();
}
