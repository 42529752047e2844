package com.zennorex.smartblocker.features.activeshield;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zennorex.smartblocker.R;
import com.zennorex.smartblocker.SBApplication;
import com.zennorex.smartblocker.service.APICommonListener;
import com.zennorex.smartblocker.service.HTTPRequestAsyncTask;
import com.zennorex.smartblocker.service.Preferences;

import java.net.URLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the company ("AS") server. shared() talks to the stored AS server address.
 * instanceForRegister() talks to the registration server, which enrols a device before that
 * address exists: the default preference "as_register_server", else the resource
 * R.string.as_register_server. Requests run as HTTPRequestAsyncTask, so every listener is called
 * on the main thread.
 */
public class ASAPI {

    private static final String TAG = "AS API";
    public static final String REGISTER_SERVER_KEY = "as_register_server";

    private final String baseUrl;

    private ASAPI(String serverAddress) {
        // A server address without a trailing slash gets one, so paths can be appended.
        if (serverAddress != null && !serverAddress.endsWith("/")) {
            serverAddress = serverAddress + "/";
        }
        baseUrl = serverAddress;
    }

    public static ASAPI shared() {
        return new ASAPI(Preferences.getASServerAddress());
    }

    public static ASAPI instanceForRegister() {
        Context context = SBApplication.sharedApplication;
        String server = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(REGISTER_SERVER_KEY, context.getString(R.string.as_register_server));
        return new ASAPI(server);
    }

    public String getTenantUrl() {
        return baseUrl;
    }

    /**
     * Asks the server to mail an activation code to email. Success carries no result.
     */
    public void registerUser(String email, APICommonListener listener) {
        JSONObject data = new JSONObject();
        try {
            data.put("email", email);
            data.put("udid", Preferences.getDeviceUDID());
        } catch (JSONException e) {
        }
        post("as/register", data, null, listener);
    }

    /**
     * Exchanges the mailed code for the account, given to the listener as ASActivationInfo.
     */
    public void activateCode(String code, APICommonListener listener) {
        JSONObject data = new JSONObject();
        try {
            data.put("code", code);
            data.put("udid", Preferences.getDeviceUDID());
        } catch (JSONException e) {
        }
        post("as/activate", data, new ResponseParser() {
            @Override
            public Object parse(JSONObject root) throws JSONException {
                return activationInfo(root);
            }
        }, listener);
    }

    /**
     * Asks for the account of a device that an MDM provider ("intune") knows by uuid and userId.
     * Unlike activateCode it stores the answer itself: server address, user and device id.
     */
    public void obtainConfiguration(final String uuid, String userId, String provider, APICommonListener listener) {
        JSONObject data = new JSONObject();
        try {
            data.put("uuid", uuid);
            data.put("user_id", userId);
            data.put("provider", provider);
        } catch (JSONException e) {
        }
        post("as/configuration", data, new ResponseParser() {
            @Override
            public Object parse(JSONObject root) throws JSONException {
                ASActivationInfo info = activationInfo(root);
                Preferences.setASServerAddress(info.serverAddress);
                Preferences.setASUserName(info.username);
                Preferences.setASUserId(info.userId);
                Preferences.setASUserCompanyId(info.companyId);
                Preferences.setDeviceUDID(uuid);
                return info;
            }
        }, listener);
    }

    /**
     * Registers this install for the workspace; the result is an ASWorkspaceRegistrationInfo.
     */
    public void registerWorkspace(String fcmToken, String packageName, APICommonListener listener) {
        JSONObject data = new JSONObject();
        try {
            data.put("fcm_token", fcmToken);
            data.put("package_name", packageName);
            data.put("udid", Preferences.getDeviceUDID());
            data.put("user", Preferences.getASUserName());
        } catch (JSONException e) {
        }
        post("as/workspace", data, new ResponseParser() {
            @Override
            public Object parse(JSONObject root) throws JSONException {
                ASWorkspaceRegistrationInfo info = new ASWorkspaceRegistrationInfo();
                info.companyId = root.getString("company_id");
                return info;
            }
        }, listener);
    }

    /**
     * Reports a blocked target. listener may be null.
     */
    public void reportViolation(String target, String title, String metadataJson, APICommonListener listener) {
        JSONObject data = new JSONObject();
        try {
            data.put("target", target);
            data.put("title", title);
            data.put("metadata", new JSONObject(metadataJson));
            data.put("udid", Preferences.getDeviceUDID());
            data.put("company_id", Preferences.getASWorkspaceCompanyId());
        } catch (JSONException e) {
        }
        post("as/violation", data, null, listener);
    }

    private static ASActivationInfo activationInfo(JSONObject root) throws JSONException {
        ASActivationInfo info = new ASActivationInfo();
        info.serverAddress = root.getString("server_address");
        info.username = root.getString("username");
        info.userId = root.getString("user_id");
        info.companyId = root.getString("company_id");
        return info;
    }

    private interface ResponseParser {
        Object parse(JSONObject root) throws JSONException;
    }

    private void post(String method, JSONObject data, final ResponseParser parser, final APICommonListener listener) {
        String path = baseUrl + method;
        Log.d(TAG, "Request: " + path);

        HTTPRequestAsyncTask request = new HTTPRequestAsyncTask("POST", data, new HashMap<String, String>(), new HTTPRequestAsyncTask.HTTPRequestLisenter() {
            @Override
            public void requestCompleted(String response) {
                try {
                    Object result = parser == null ? null : parser.parse(new JSONObject(response));
                    if (listener != null) {
                        listener.callback(true, result, null);
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "JSON Exception " + e.getMessage());
                    if (listener != null) {
                        listener.callback(false, null, new Exception("Invalid response"));
                    }
                }
            }

            @Override
            public void requestFailed(int status, String message, String response) {
                if (listener == null) {
                    return;
                }
                // The server explains a refusal in the "error" field of its answer.
                String error = status + " " + message;
                try {
                    error = new JSONObject(response).getString("error");
                } catch (JSONException e) {
                }
                listener.callback(false, null, new Exception(error));
            }

            @Override
            public void signConnection(URLConnection connection, String body) {

            }
        });
        request.execute(path);
    }
}
