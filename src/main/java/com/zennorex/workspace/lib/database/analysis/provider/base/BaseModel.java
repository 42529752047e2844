/*
 * Empty marker interface that table row models, such as AppAnalysisRequestModel, extend.
 */
package com.zennorex.workspace.lib.database.analysis.provider.base;

public interface BaseModel {
}
