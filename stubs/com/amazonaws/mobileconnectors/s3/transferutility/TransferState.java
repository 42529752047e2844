/*
 * Stand-in for the AWS SDK's TransferState (aws-android-sdk-s3), see TransferUtility.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

public enum TransferState {
    WAITING, IN_PROGRESS, COMPLETED, FAILED
}
