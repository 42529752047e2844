/*
 * Requests app data from the console with a SHA-1 signature and logs the response body. The
 * signature is computed over the secret key, the package name, the literal "app" and a timestamp
 * fetched from the console's time endpoint.
 */
package com.zennorex.workspace.lib.analysis.result;

import com.zennorex.workspace.lib.exception.BetterLoaderException;
import com.zennorex.workspace.lib.utils.BetterURLLoader;
import com.socks.library.KLog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AppAnalysisResultDetail {

    private static final String TAG = AppAnalysisResultDetail.class.getSimpleName();

    private String mRootAddress;
    private String mSecretKey;

    public AppAnalysisResultDetail(String rootAddress, String secretKey) {
        mRootAddress = rootAddress;
        mSecretKey = secretKey;
    }

    public AppAnalysisDetail obtainResult(String packageName) throws IOException, BetterLoaderException, JSONException {
        long time = getTime();
        // Example: key k, package p and time 1700 are joined as kpapp1700 before hashing, so the
        // signed string changes with every timestamp.
        String plainSigStr = mSecretKey + packageName + "app" + time;
        String hashSig = BetterURLLoader.sha1(plainSigStr);
        String urlAppDataSig = String.format(mRootAddress + "console/app?hash=%s&appid=%s&timestamp=%s",
                hashSig, packageName, time);
        BetterURLLoader.BetterURLLoaderResponse response = BetterURLLoader.Load(urlAppDataSig, null);
        if (response.response != null) {
            KLog.i(TAG, response.response);
        }

        return null;
    }

    private long getTime() throws IOException, JSONException, BetterLoaderException {
        String urlTime = String.format(mRootAddress + "console/time");
        BetterURLLoader.BetterURLLoaderResponse response = BetterURLLoader.Load(urlTime, null);
        if (response != null && response.response != null) {
            JSONObject json = new JSONObject(response.response);
            return json.getLong("timestamp");
        }

        // With no response body the time falls back to 0, which is still signed and sent.
        return 0;
    }
}
