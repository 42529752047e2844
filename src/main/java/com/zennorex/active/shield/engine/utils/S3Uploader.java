/*
 * Wraps an Amazon S3 TransferUtility built on Cognito credentials so that files can be uploaded
 * and their transfers tracked. The constructor passes the credentials provider to an S3 client,
 * then passes that client to the transfer utility. upload returns a TransferObserver whose id is
 * the value deleteRecord, resume and getTransferInformation take.
 */
package com.zennorex.active.shield.engine.utils;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;

public class S3Uploader {

    private AmazonS3Client s3Client;
    private TransferUtility transferUtility;

    public S3Uploader(Context context, String accountID,String identityPoolId, String unAuthRoleArn,
                      String authRoleArn, String regionName){
        Regions region;
        // A null region name falls back to us-east-1. An unrecognised name makes Regions.fromName
        // throw IllegalArgumentException.
        if(regionName == null)
            region = Regions.fromName("us-east-1");
        else
            region = Regions.fromName(regionName);

        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                context,
                accountID,  // AWS Account ID
                identityPoolId, // Identity Pool ID
                unAuthRoleArn,  //Unauthenticated Role
                authRoleArn,  //Authenticated Role
                region
               );
        // Only the credentials provider follows regionName; the S3 client always uses us-east-1.
        s3Client = new AmazonS3Client(credentialsProvider, Region.getRegion("us-east-1"));
        transferUtility =  TransferUtility.builder().s3Client(s3Client).context(context).build();
    }

    /**
     * Queues fileToUpload for upload to the bucket bucketPath under the key pathToSave.
     */
    public TransferObserver upload(String bucketPath, String pathToSave, File fileToUpload){
        return transferUtility.upload(
                bucketPath,                    /* The bucket to upload to */
                pathToSave,
                fileToUpload);
    }

    public void deleteRecord(int id){
        transferUtility.deleteTransferRecord(id);
    }

    /**
     * Restarts a paused or failed transfer, found by its id.
     */
    public TransferObserver resume(int id){
        return transferUtility.resume(id);

    }

    public TransferObserver getTransferInformation(int id){

        return transferUtility.getTransferById(id);
    }

}
