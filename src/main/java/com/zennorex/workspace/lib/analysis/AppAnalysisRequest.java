/*
 * Builds and posts analysis-submission requests to the remote API and turns the replies into
 * per-package results keyed by package name. The in-house path posts a single app as a form, with
 * a SHA-1 hash in the query string; the bulk path posts a JSON body listing package and version
 * pairs. Both return null when there is no response body and otherwise a map of
 * AppAnalysisRequestResult values.
 */
package com.zennorex.workspace.lib.analysis;

import com.zennorex.active.shield.engine.model.App;
import com.zennorex.workspace.lib.utils.BetterURLLoader;
import com.socks.library.KLog;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * class that to interact with better api and send in submit requests for app analysis
 *
 */
public class AppAnalysisRequest {

    private static final String TAG = "AppAnalysisRequest";

    /**
     * Prefixed directly to endpoint paths with no separator added, so it needs its own trailing
     * slash.
     */
    private String rootAddress;

    private String mSecretKey;

    private String uuid;

    private String userId;

    /**
     * Defaults describe a rejected request: status false and no app id or version until a reply
     * fills them in.
     */
    public class AppAnalysisRequestResult {
        public boolean status = false;
        public String appId = null;
        public String version = null;
    }


    public AppAnalysisRequest(String rootAddress, String udid, String userId, String secretKey) {
        this.rootAddress = rootAddress;
        uuid = udid;
        this.userId = userId;
        mSecretKey = secretKey;
    }

    public HashMap<String, AppAnalysisRequestResult> requestInHouseAnalysis(App app, String iconUrl, String s3Url, long fileSize)
            throws JSONException, IOException, KeyManagementException, NoSuchAlgorithmException {
        // The hash covers the secret key, the device id and the endpoint name, so all three must
        // match what the server expects.
        String hashCode = BetterURLLoader.sha1(mSecretKey + uuid + "app_analyze");

        // rootAddress becomes part of the format pattern, so any percent sign in it would be read
        // as a format specifier.
        String url = String.format(rootAddress + "workspace/app_analyze?udid=%s&hash=%s&device=android&format=json" + "&type=inhouse&userid=%s", uuid, hashCode, userId);

        JSONObject data = new JSONObject();
        data.put("bundle_id", app.getPackageName());
        data.put("version", URLEncoder.encode(app.getVersionCode(), "UTF-8"));
        data.put("icon_url", URLEncoder.encode(iconUrl, "UTF-8"));
        data.put("s3_url", URLEncoder.encode(s3Url, "UTF-8"));
        data.put("file_size_bytes", fileSize);

        JSONObject rootObject = new JSONObject();
        // The data object is stored as a JSON string rather than a nested object, and the whole
        // root object is then sent as a form body.
        rootObject.put("data", data.toString());

        HashMap<String, AppAnalysisRequestResult> result = null;

        BetterURLLoader.BetterURLLoaderResponse analysisResult = BetterURLLoader.PostData(url, rootObject.toString(), BetterURLLoader.FORM, null);

        if (analysisResult == null || analysisResult.response == null) {
            return result;
        }

        JSONObject responseJson = new JSONObject(analysisResult.response);
        AppAnalysisRequestResult requestResult = new AppAnalysisRequestResult();

        // A reply without a status key still yields an entry with status false; the match on
        // "success" is case-sensitive here, unlike in the bulk path.
        if (responseJson.has("status")) {
            if (responseJson.getString("status").equals("success")) {
                requestResult.status = true;
                requestResult.appId = responseJson.getString("appid");
                requestResult.version = app.getVersionCode();
            }
            else {
                requestResult.status = false;
            }
        }

        result = new HashMap<>();
        result.put(app.getPackageName(), requestResult);

        return result;
    }

    public HashMap<String, AppAnalysisRequestResult> requestPlayAppsAnalysisBulk(ArrayList<App> apps)
            throws AnalysisException, JSONException, IOException, KeyManagementException, NoSuchAlgorithmException {
        String url = rootAddress + "workspace/app_analyze_bulk";

        // Every app is checked before any JSON is built or the network is used, so one null
        // package or version fails the whole batch with AnalysisException.
        for (int i=0; i< apps.size(); i++) {
            if (apps.get(i).getPackageName() == null || apps.get(i).getVersionCode() == null) {
                throw(new AnalysisException("package/version should not be null!"));
            }
        }

        JSONArray array = new JSONArray();
        for (int i=0; i< apps.size(); i++)
        {
            JSONObject data = new JSONObject();
            data.put("BundleID", apps.get(i).getPackageName());
            data.put("Version", apps.get(i).getVersionCode());

            array.put(data);
        }

        JSONObject json = new JSONObject();
        KLog.d(TAG, "sending analysis request ... " + array.toString());

        json.put("data", array);
        json.put("udid", uuid);
        json.put("device", "android");

        BetterURLLoader.BetterURLLoaderResponse analysisResult = BetterURLLoader.PostData(url, json.toString(), BetterURLLoader.JSON, null);
        HashMap<String, AppAnalysisRequestResult> result = null;
        KLog.d(TAG, "analysis request response -- >" + analysisResult.response);
        KLog.d(TAG, "analysis request response code -- >" + String.valueOf(analysisResult.responseCode));

        if (analysisResult.response != null) {

            JSONArray responseArray = new JSONArray(analysisResult.response);

            result = new HashMap<>();

            // Only packages present in the reply get an entry; a package the server omits is
            // absent from the map.
            for (int i=0; i< responseArray.length(); i++) {
                AppAnalysisRequestResult requestResult = new AppAnalysisRequestResult();
                JSONObject entry = responseArray.getJSONObject(i);
                String status = entry.getString("status");
                String packageName = entry.getString("bundle_id");

                if (status.equalsIgnoreCase("success")) {
                    String appId = entry.getString("appid");
                    String version = entry.getString("version");

                    requestResult.status = true;
                    requestResult.appId = appId;
                    requestResult.version = version;
                }
                else if (status.equalsIgnoreCase("Invalid package name")) {
                    // An invalid package name counts as accepted, with the package name standing
                    // in as app id and version "0"; sendRequest in AnalysisRequestsManager sees
                    // the app id equal to the package name and stores the row as FAILED, so the
                    // app is not resubmitted.
                    requestResult.status = true;
                    requestResult.appId = packageName;
                    requestResult.version = "0";
                }
                else {
                    requestResult.status = false;
                }

                result.put(packageName, requestResult);
            }
        }

        return result;
    }
}
