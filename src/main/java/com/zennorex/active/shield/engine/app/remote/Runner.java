package com.zennorex.active.shield.engine.app.remote;

import android.content.Context;
import android.text.TextUtils;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.zennorex.active.shield.engine.EngineModule;
import com.zennorex.active.shield.engine.app.AppStatus;
import com.zennorex.active.shield.engine.model.App;
import com.zennorex.active.shield.engine.model.DeviceApps;
import com.zennorex.active.shield.engine.utils.S3Uploader;
import com.socks.library.KLog;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;

/**
 * Uploads the APKs of side-loaded apps to the tenant's S3 bucket, one upload per APK hash, and
 * keeps each upload as an AppStatus row. A finished upload gets its remote URL on the next call.
 */
public class Runner {

    private final Context mContext;
    /**
     * Bucket plus tenant, user and device ids are all that Runner needs to build each upload key;
     * the credentials go only to the uploader.
     */
    private final String mBucket, mTenant, mUserID, mDeviceID;
    private final S3Uploader mUploader;

    public Runner(Context context, String bucket, String tenant, String userID, String deviceID, String accountId,
                  String identityPool, String unAuthRole, String authRole, String region) {
        mContext = context;
        mBucket = bucket;
        mTenant = tenant;
        mUserID = userID;
        mDeviceID = deviceID;
        mUploader = new S3Uploader(context, accountId, identityPool, unAuthRole, authRole, region);
    }

    public void uploadSideLoadedApps(ArrayList<App> apps) {
        // One Realm per call, closed in finally, so an exception from an upload still releases it.
        Realm realm = Realm.getInstance(EngineModule.GetConfiguration());
        try {
            for (App app : apps) {
                // System, preloaded and Play-installed apps and apps with no APK path are skipped;
                // anything else counts as side-loaded.
                if (app.isSystemApp() || app.isPreloaded() || "com.android.vending".equals(app.getInstallationSource())
                        || app.getOnDeviceBinaryLocation() == null) continue;
                // Uses the hash the App already carries, otherwise hashes the APK through
                // DeviceApps; a null hash or a path that is not a file skips the app.
                String sha256 = app.getSHA256() != null ? app.getSHA256()
                        : DeviceApps.getAPKSHA256(mContext.getPackageManager(), app.getPackageName());
                File apk = new File(app.getOnDeviceBinaryLocation());
                if (sha256 == null || !apk.isFile()) continue;
                // Example: tenant t1, user u2, device d3 and hash ab12 give "t1/u2/d3/ab12.apk".
                // Two packages with the same APK find the same row, so the file is uploaded once.
                String key = mTenant + "/" + mUserID + "/" + mDeviceID + "/" + sha256 + ".apk";

                AppStatus status = realm.where(AppStatus.class).equalTo("fileSha256", sha256).findFirst();
                if (status != null && !TextUtils.isEmpty(status.getRemoteUrl())) continue;
                // A transfer id of -1 means no upload was started for this row; any other id is
                // looked up in the uploader.
                if (status != null && status.getTransferId() != -1) {
                    TransferObserver observer = mUploader.getTransferInformation(status.getTransferId());
                    // A transfer the uploader no longer knows counts as failed, so the APK is
                    // uploaded again.
                    TransferState state = observer == null ? TransferState.FAILED : observer.getState();
                    if (state == TransferState.COMPLETED) {
                        realm.beginTransaction();
                        status.setRemoteUrl("s3://" + mBucket + "/" + key);
                        realm.copyToRealmOrUpdate(status);
                        realm.commitTransaction();
                        continue;
                    }
                    // Any state other than COMPLETED or FAILED means the transfer is still
                    // pending, so it is left alone and checked on a later call.
                    if (state != TransferState.FAILED) continue;
                    // The failed transfer's record is deleted before a new upload replaces the
                    // row.
                    if (observer != null) mUploader.deleteRecord(status.getTransferId());
                }
                KLog.d("Uploading side-loaded app " + app.getPackageName());
                AppStatus upload = new AppStatus(app.getPackageName(), sha256);
                // The new transfer id is stored in the row so the next call can check that
                // transfer's state.
                upload.setTransferId(mUploader.upload(mBucket, key, apk).getId());
                realm.beginTransaction();
                realm.copyToRealmOrUpdate(upload);
                realm.commitTransaction();
            }
        } finally {
            realm.close();
        }
    }

    /** Detached copies of every upload row. */
    public ArrayList<AppStatus> getAllAppStatus() {
        ArrayList<AppStatus> list = new ArrayList<>();
        Realm realm = Realm.getInstance(EngineModule.GetConfiguration());
        RealmResults<AppStatus> rows = realm.where(AppStatus.class).findAll();
        for (int i = 0; i < rows.size(); i++) {
            AppStatus row = rows.get(i);
            // Copies are built field by field so the returned list stays usable after the Realm is
            // closed below.
            AppStatus copy = new AppStatus(row.getPackageName(), row.getFileSha256());
            copy.setRemoteUrl(row.getRemoteUrl());
            copy.setTransferId(row.getTransferId());
            copy.setAppId(row.getAppId());
            list.add(copy);
        }
        realm.close();
        return list;
    }
}
