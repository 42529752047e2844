/*
 * Registers this install's workspace with the backend, keeping one shared instance that also holds
 * the Firebase Instance ID token and the application Context. The first shared() call creates the
 * instance and starts an asynchronous token lookup. init() must have stored a Context before
 * registerWorkspace() runs, because the package name is read from it. A successful registration
 * writes the company id and the registered flag to Preferences, then asks the heartbeat sender and
 * the policy manager to act at once; a failure schedules another attempt a minute later.
 */
package com.zennorex.smartblocker.features.activeshield;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;

import com.zennorex.smartblocker.service.APICommonListener;
import com.zennorex.smartblocker.service.Preferences;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class ASService {

    private static ASService sharedInstance = null;
    private static String TAG = "ASService";
    /**
     * Filled only when the Firebase lookup succeeds; registerWorkspace sends whatever value is
     * here at call time, which is null until then.
     */
    private static String fcmToken = null;
    
    /**
     * Set while a request is in flight, so repeated calls return early instead of starting
     * overlapping registrations.
     */
    private boolean workspaceRegistering = false;
    private static Context context = null;
    private Handler handler = null;

    public static synchronized ASService shared() {

        if (sharedInstance == null) {
            sharedInstance = new ASService();

            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            fcmToken = instanceIdResult.getToken();
                        }
                    });

        }
        return sharedInstance;
    }

    public static void init(Context appContext) {
        context = appContext;
    }

    public void registerWorkspace() {
        if (workspaceRegistering) {
            return;
        }

        Log.d(TAG, "Registering workspace");

        workspaceRegistering = true;

        ASAPI.shared().registerWorkspace(fcmToken, context.getPackageName(), new APICommonListener() {
            @Override
            public void callback(boolean status, Object data, Exception exception) {
                // Cleared before branching, so the retry's own registerWorkspace call is not
                // rejected by the guard.
                workspaceRegistering = false;

                if (status) {
                    String companyId = ((ASWorkspaceRegistrationInfo) data).companyId;
                    Preferences.setASWorkspaceCompanyId(companyId);
                    Preferences.setASWorkspaceRegistered(true);

                    ASHeartBeatSender.shared().sendNow();
                    ASPolicyManager.shared().fetchNow();
                }
                else {
                    // Retries after one minute, with no limit on attempts.
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            registerWorkspace();
                        }
                    }, DateUtils.MINUTE_IN_MILLIS);
                }
            }
        });
    }

    /**
     * Created on first use with the no-argument constructor, which binds it to the Looper of the
     * calling thread, here the thread running the failure callback.
     */
    private Handler getHandler() {
        if (handler == null) {
            handler = new Handler();
        }
        return handler;
    }
}
