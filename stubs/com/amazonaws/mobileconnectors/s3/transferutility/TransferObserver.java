/*
 * Stand-in for the AWS SDK's TransferObserver (aws-android-sdk-s3): the state of one upload of
 * the TransferUtility stand-in.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

import java.io.File;

/**
 * Unlike the SDK's observer, this one takes no transfer listener, so state changes are seen only
 * through getState.
 */
public class TransferObserver {
    private final int id;
    private final String bucket;
    private final String key;
    final File file;
    private volatile TransferState state = TransferState.WAITING;

    TransferObserver(int id, String bucket, String key, File file) {
        this.id = id;
        this.bucket = bucket;
        this.key = key;
        this.file = file;
    }

    public int getId() {
        return id;
    }

    public String getBucket() {
        return bucket;
    }

    public String getKey() {
        return key;
    }

    public TransferState getState() {
        return state;
    }

    void update(TransferState state) {
        this.state = state;
    }
}
