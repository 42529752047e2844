/*
 * Stand-in for the AWS SDK's Cognito credentials provider (aws-android-sdk-core): takes the
 * identity pool and roles; no sign-in happens, the S3 stand-in needs no credentials.
 */
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {

    public CognitoCachingCredentialsProvider(Context context, String accountId, String identityPoolId,
                                             String unauthRoleArn, String authRoleArn, Regions region) {
    }
}
