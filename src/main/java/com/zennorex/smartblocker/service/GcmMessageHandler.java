/*
 * Acts on a push message's data map. When its "event" value is "upload_logs" and it names a
 * bucket, each file in the log directory is uploaded through S3Uploader. takeAction reads the map
 * given to the constructor. remoteFolder builds the remote path from that bucket and identifiers
 * read from Preferences, so Preferences must be initialised first.
 */
package com.zennorex.smartblocker.service;

import android.content.Context;

import com.zennorex.active.shield.engine.utils.S3Uploader;
import com.socks.library.KLog;
import com.socks.library.KLogger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class GcmMessageHandler {
    private static final String EVENT_KEY = "event";
    private static final String UPLOAD_LOGS = "upload_logs";

    private static final String ACCOUNT_ID = "YOUR_AWS_ACCOUNT_ID";
    private static final String IDENTITY_POOL = "YOUR_COGNITO_IDENTITY_POOL_ID";
    private static final String UN_AUTH_ROLE = "YOUR_COGNITO_UNAUTH_ROLE_ARN";
    private static final String AUTH_ROLE = "YOUR_COGNITO_AUTH_ROLE_ARN";
    private static final String MALWARE_BUCKET_NAME = "dynamic-analysis-data1";
    private Context mContext;
    private Map data;

    public GcmMessageHandler(Context context, Map data) {
        this.data = data;
        mContext = context;
    }

    /**
     * Any other event, or a missing event or bucket, does nothing.
     */
    public void takeAction() {
        String event = (String) data.get(EVENT_KEY);
        if (event != null) {
            switch (event) {
                case UPLOAD_LOGS:
                    KLog.d("uploading logs");
                    String bucket = (String) data.get("bucket");
                    if (bucket == null) {
                        return;
                    }

                    File dir = KLogger.GetLogFileDirectory(mContext);
                    if (dir != null) {
                        // One timestamp taken before the loop names the folder and prefixes each
                        // file name, so all files of one upload share a folder. With time 123,
                        // "log.txt" goes to folder ".../123" as "123log.txt".
                        long time = System.currentTimeMillis();
                        String[] children = dir.list();
                        S3Uploader uploader = new S3Uploader(mContext, ACCOUNT_ID, IDENTITY_POOL, UN_AUTH_ROLE, AUTH_ROLE, "us-east-1");
                        for (String child : children) {
                            File file = new File(dir, child);
                            uploader.upload(remoteFolder(bucket) + "/" + time, time + file.getName(), file);
                        }
                    }
            }
        }
    }

    /**
     * Builds bucket/host/userId/udid. If the stored server address cannot be parsed, the host part
     * becomes the text "null".
     */
    private String remoteFolder(String bucket) {
        String asServerHost = null;
        try {
            String asServerAddress = Preferences.getASServerAddress();
            asServerHost = new URL(asServerAddress).getHost();
        } catch (MalformedURLException e) {
            KLog.e(e);
        }

        return bucket + "/" + asServerHost + "/" + Preferences.getASUserId() + "/" + Preferences.getDeviceUDID();
    }
}
