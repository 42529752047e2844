/*
 * Stand-in for the AWS SDK's S3 client (aws-android-sdk-s3). The TransferUtility stand-in stores
 * each object in a local bucket folder instead of sending it to S3, so the client holds nothing.
 */
package com.amazonaws.services.s3;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;

public class AmazonS3Client {

    public AmazonS3Client(CognitoCachingCredentialsProvider credentialsProvider, Region region) {
    }
}
