/*
 * Turns a malicious-network broadcast into a user alert, at most once a minute per address.
 * onReceive checks the action and asks ShouldSendNotification whether the address is due. It then
 * records the time through SaveIpThreatStatus, looks up the app behind the reporting uid, posts a
 * high-priority notification that opens MainActivity, adds the address to history and reports the
 * violation to ASAPI. Both helpers share one private preferences file keyed by address, which
 * holds the last alert time in milliseconds.
 */
package com.zennorex.smartblocker.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zennorex.active.shield.engine.model.App;
import com.zennorex.active.shield.engine.model.DeviceApps;
import com.zennorex.smartblocker.R;
import com.zennorex.smartblocker.features.activeshield.ASAPI;
import com.zennorex.smartblocker.features.main.MainActivity;
import com.zennorex.smartblocker.service.APICommonListener;
import com.zennorex.smartblocker.service.Database;
import com.socks.library.KLog;

import org.json.JSONException;
import org.json.JSONObject;

public class MaliciousThreatReceiver extends BroadcastReceiver {

    /**
     * Channel id and visible name, used both to create the channel and to build the notification.
     */
    private static final String[] THREATS_CHANNEL = new String[]{"id2","Threats"};
    private static final String IP_PREF = "ip_mal_p";
    private static final String TAG = "MaliciousThreatReceiver";
    /**
     * Minimum gap between alerts for the same address, in milliseconds (one minute).
     */
    private static final int SHOW_INTERVAL_M_SEC = 60000;
    /**
     * A fixed id, so each new alert replaces the one still shown instead of stacking.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d(TAG, "received intent");
        // Any broadcast with another action, or with none, is ignored.
        if (intent.getAction() == null || !intent.getAction().equals("com.belbefen.poseidon.malicious_network")) {
            return;
        }
        String ip = intent.getStringExtra("ip");
        String application=null;
        // -1 marks a broadcast without a uid extra, and the app-name lookup is then skipped.
        int uid = intent.getIntExtra("uid", -1);

        if (ShouldSendNotification(context, ip))
        {
            // The time is stored before the notification is built, so a repeat broadcast within
            // the interval stays silent even if a later step throws.
            SaveIpThreatStatus(context, ip);
            if (uid!=-1){
                String packageName=context.getPackageManager().getNameForUid(uid);
                if (packageName!=null) {
                    // The app label is optional: with no package name or no app info, the message
                    // shows only the address.
                    App app = DeviceApps.GetInfo(context.getPackageManager(), packageName);
                    if (app != null)
                        application = app.getName();
                }
            }
            Intent mainIntent = new Intent(context, MainActivity.class);
            mainIntent.putExtra(MainActivity.EXTRA_MALICIOUS, ip);
            // SINGLE_TOP lets an already open MainActivity receive the extra through onNewIntent
            // instead of a second copy being stacked.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and swaps in the
            // newest address, in step with the single notification id.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // For example, address A reported from an app named B gives the text "A by B".
            final String notificationMessage = application != null ? ip + " by " + application : ip;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


            // Channels exist only from API 26; creating one with an id that already exists keeps a
            // single channel, so this can run on every alert.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(THREATS_CHANNEL[0], THREATS_CHANNEL[1],
                        NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{0, 100});
                channel.setDescription("Threats");
                notificationManager.createNotificationChannel(channel);
            }

            // Before API 26 the channel id has no effect, and priority, sound and vibration come
            // from these builder calls.
            Notification notification = new NotificationCompat.Builder(context, THREATS_CHANNEL[0])
                    .setSmallIcon(R.mipmap.ic_block_notification)
                    .setContentTitle("Phishing URL Blocked")
                    .setContentText(notificationMessage)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContentIntent(pendingIntent)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setVibrate(new long[]{0,100})
                    .build();
            if (notificationManager != null && notification != null) {
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
            Database.getInstance().addToHistory(ip);

            JSONObject metadata = new JSONObject();
            try {
                metadata.put("url", ip);
            } catch (JSONException e) {
                KLog.e(e);
            }

            // The listener only logs, whatever the outcome; nothing already shown or stored
            // depends on it.
            ASAPI.shared().reportViolation(ip, "Phishing URL Blocked", metadata.toString(), new APICommonListener() {
                @Override
                public void callback(boolean success, Object object, Exception e) {
                    Log.d(TAG, "reported " + ip);
                }
            });
        }
    }

    //Save the time of ip malicious threat notification
    private static void SaveIpThreatStatus(Context context, String ip)
    {
        // The key is the raw address string and the value is wall-clock milliseconds, which
        // ShouldSendNotification compares against.
        SharedPreferences.Editor editor = context.getSharedPreferences(IP_PREF, context.MODE_PRIVATE).edit();
        editor.putLong(ip, System.currentTimeMillis());
        editor.apply();
    }

    //Check if it need to send notification about malicious ip
    private static boolean ShouldSendNotification(Context context, String ip)
    {
        SharedPreferences prefs = context.getSharedPreferences(IP_PREF, context.MODE_PRIVATE);
        long last = prefs.getLong(ip, 0);
        // A value of 0 means never alerted. For example, last 1,000,000 and now 1,045,000 gives
        // 45,000 < 60,000, so false; at 1,060,000 the gap is exactly 60,000, so true.
        return last == 0 || System.currentTimeMillis() - last >= SHOW_INTERVAL_M_SEC;
    }

}
