/*
 * Asks a remote service for one app's threat level and turns the JSON reply into an
 * AppAnalysisResult. The constructor fixes the service root, device id and request hash once, so
 * each getThreatLevel call only adds the app id. Unreachable or non-200 replies and non-success
 * statuses become UNKNOWN with status Pending. A reply carrying an error key is marked Failed.
 */
package com.zennorex.workspace.lib.analysis.threat;

import com.zennorex.workspace.lib.analysis.AppAnalysisResult;
import com.zennorex.workspace.lib.exception.BetterLoaderException;
import com.zennorex.workspace.lib.utils.BetterURLLoader;
import com.socks.library.KLog;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class AppThreat {

    private static final String TAG = "AppThreat";
    private String rootAddress;
    private String uuid;
    private String hash;
    private String mSecret;

    public AppThreat(String secret,String rootAddress,String uuid) {
        this.rootAddress = rootAddress;
        this.uuid = uuid;
        // The hash does not depend on the app id. It is built from the first argument, the device
        // id and the fixed text analyze_level, passed to BetterURLLoader.sha1, and reused for
        // every request.
        this.hash = BetterURLLoader.sha1(secret + uuid + "analyze_level");
        mSecret = secret;
    }

    public AppAnalysisResult getThreatLevel(String appId) throws JSONException, IOException, BetterLoaderException {
        // rootAddress is prefixed as is, so it must end with a slash for the path to join.
        String threatRequest = String.format(rootAddress + "workspace/analyze_level?appid=%s&udid=%s&hash=%s", appId, uuid, hash);
        KLog.d(TAG,"checking threat level for id " + appId);
        AppAnalysisResult analysisResult;
         BetterURLLoader.BetterURLLoaderResponse networkResult = BetterURLLoader.Load(threatRequest, null);

        // A null result, null body or any non-200 code is reported as not failed, so the result
        // reads as still pending rather than as an error.
        if (networkResult == null || networkResult.response == null || networkResult.responseCode != HttpURLConnection.HTTP_OK) {
            analysisResult = new AppAnalysisResult(AppAnalysisResult.AppThreatLevel.UNKNOWN);
            analysisResult.setStatusString("Pending");
            analysisResult.setFailed(false);

            KLog.d(TAG,"Threat level for id " + appId + " failed");
            return analysisResult;
        }
        JSONObject threatResponse = new JSONObject(networkResult.response);
        // getString throws JSONException when status, threat, html or cert_info is missing, and
        // the exception reaches the caller.
        String status = threatResponse.getString("status");
        if (status.equals("success")) {
            String threatLevel = threatResponse.getString("threat");
            String htmlResult = threatResponse.getString("html");
            String certificateInfo = threatResponse.getString("cert_info");


            analysisResult = new AppAnalysisResult(AppAnalysisResult.fromString(threatLevel));
            analysisResult.setStatusString("Success");
            analysisResult.setRawReport(htmlResult);
            // A JSON null comes back from getString as the text null, so that text is filtered out
            // and the cert info stays unset.
            if (certificateInfo != null && !certificateInfo.equals("null")) {
                analysisResult.setCertInfo(certificateInfo);
            }
            analysisResult.setFailed(false);
            KLog.d(TAG,"Threat level for id " + appId + " is " + threatLevel);
        } else {
            analysisResult = new AppAnalysisResult(AppAnalysisResult.AppThreatLevel.UNKNOWN);
            analysisResult.setStatusString("Pending");
            analysisResult.setFailed(false);
            KLog.d(TAG,"Threat level for id " + appId + " is pending");
        }

        // This runs after the status branch, so an error key turns both Success and Pending into
        // Failed.
        if (threatResponse.has("error")) {
            analysisResult.setFailed(true);
            analysisResult.setStatusString("Failed");
            KLog.d(TAG,"Threat level for id " + appId + " failed");
        }

        return analysisResult;
    }
}
