package com.belbefen.poseidon;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.belbefen.poseidon.traffic.endpoint.policy.VPNPolicy;
import com.belbefen.poseidon.utils.ForegroundUtils;

import java.io.IOException;
import java.net.InetAddress;

import mobi.zennorex.secdns.ClientLinkProvider;

/**
 * The VPN: a tunnel that carries the device's DNS to the native DNS engine, which filters it by
 * the policy. Started with startService(new Intent(context, DMVPNService.class)), stopped with
 * stopService of the same intent; the policy arrives through UpdateVPNPolicy.
 */
public class DMVPNService extends VpnService {

    private static final String TAG = "DMVPNService";
    public static final String ACTION_UPDATE_POLICY = "com.belbefen.poseidon.UPDATE_POLICY";
    public static final String EXTRA_POLICY = "policy";

    // the tunnel's own address and the DNS server inside it, which only the engine answers
    private static final byte[] TUNNEL_ADDRESS = {10, 111, (byte) 222, 1};
    private static final byte[] TUNNEL_DNS = {10, 111, (byte) 222, 2};

    private ParcelFileDescriptor tunnel;
    private boolean running = false;
    VPNPolicy policy;

    /**
     * Hands the policy to the service; sent after the start intent, so it arrives in order.
     */
    public static void UpdateVPNPolicy(Context context, VPNPolicy policy) {
        Intent intent = new Intent(context, DMVPNService.class);
        intent.setAction(ACTION_UPDATE_POLICY);
        intent.putExtra(EXTRA_POLICY, policy);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_UPDATE_POLICY.equals(intent.getAction())) {
            policy = (VPNPolicy) intent.getSerializableExtra(EXTRA_POLICY);
        }
        if (!running) {
            running = true;
            startForeground(ForegroundUtils.ON_GOING_NOTIFICATION_ID, ForegroundUtils.GetScanningNotification(this));
            // DNS alerts and timings are broadcast only once the engine's bridge has a context
            ClientLinkProvider.SetContext(getApplicationContext());
            tunnel = establish();
            Setting.getInstance(this).setEnabled(true);
        }
        return START_STICKY;
    }

    /** The tunnel, or null when the user has not given consent or where none can be made. */
    private ParcelFileDescriptor establish() {
        try {
            InetAddress dns = InetAddress.getByAddress(TUNNEL_DNS);
            return new Builder()
                    .setSession(ForegroundUtils.DEFAULT_TITLE)
                    .addAddress(InetAddress.getByAddress(TUNNEL_ADDRESS), 32)
                    .addDnsServer(dns)
                    .addRoute(dns, 32)
                    .establish();
        } catch (Exception e) {
            Log.e(TAG, "no tunnel", e);
            return null;
        }
    }

    @Override
    public void onDestroy() {
        if (tunnel != null) {
            try {
                tunnel.close();
            } catch (IOException e) {
                Log.e(TAG, "closing tunnel", e);
            }
        }
        tunnel = null;
        running = false;
        stopForeground(true);
        Setting.getInstance(this).setEnabled(false);
        super.onDestroy();
    }
}
