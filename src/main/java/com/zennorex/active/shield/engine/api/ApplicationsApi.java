package com.zennorex.active.shield.engine.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * App-Insight: sends apps with the insight sources wanted, answers them with each source's result.
 */
public interface ApplicationsApi {

    @POST("applications/bulk_add/")
    Call<AppList> applicationsBulkAdd(@Body AppList applications);
}
