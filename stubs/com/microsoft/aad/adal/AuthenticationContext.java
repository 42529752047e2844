/*
 * Stand-in for ADAL's AuthenticationContext (the Azure AD sign-in service is not rebuilt). The
 * broker signs in with the device's work account: the account of type "com.microsoft.workaccount"
 * in the AccountManager, whose user data "deviceid" is the device id that the workplace join gave.
 * The token is an unsigned JWT (parts in base64url without padding, as in any JWT) whose payload
 * names the resource, the user and that device id.
 */
package com.microsoft.aad.adal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationContext {
    public static final String WORK_ACCOUNT_TYPE = "com.microsoft.workaccount";

    private final Context context;
    private final String authority;
    private final Map<String, AuthenticationResult> cache = new HashMap<>();

    public AuthenticationContext(Context context, String authority, boolean validateAuthority) {
        this.context = context;
        this.authority = authority;
    }

    public String getRedirectUriForBroker() {
        return "msauth://" + context.getPackageName() + "/";
    }

    public ITokenCacheStore getCache() {
        return new ITokenCacheStore() {
            @Override
            public void removeAll() {
                cache.clear();
            }
        };
    }

    public void setRequestCorrelationId(UUID requestId) {
    }

    public void acquireToken(Activity activity, final String resource, String clientId, String redirectUri,
                             String loginHint, String extraQueryParameters,
                             final AuthenticationCallback<AuthenticationResult> callback) {
        final AuthenticationResult result = cache.containsKey(resource) ? cache.get(resource) : signIn(resource, clientId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (result == null) {
                    callback.onError(new AuthenticationException(ADALError.AUTH_FAILED_NO_TOKEN,
                            "No work account is signed in on this device"));
                } else {
                    cache.put(resource, result);
                    callback.onSuccess(result);
                }
            }
        });
    }

    private AuthenticationResult signIn(String resource, String clientId) {
        AccountManager accounts = AccountManager.get(context);
        Account[] work = accounts.getAccountsByType(WORK_ACCOUNT_TYPE);
        if (work.length == 0) {
            return null;
        }
        try {
            JSONObject payload = new JSONObject()
                    .put("iss", authority)
                    .put("aud", resource)
                    .put("appid", clientId)
                    .put("upn", work[0].name)
                    .put("deviceid", accounts.getUserData(work[0], "deviceid"));
            String token = part("{\"alg\":\"none\"}") + "." + part(payload.toString()) + ".unsigned";
            return new AuthenticationResult(token, new UserInfo(work[0].name));
        } catch (JSONException e) {
            return null;
        }
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
