/*
 * Decides whether the connected access point matches a fixed device profile. It first compares the
 * BSSID, with colons removed, against four fixed prefixes. Only when an active check is requested
 * and no prefix matches does it fetch a page from the DHCP gateway on port 1471 and look for the
 * class name's word, in lowercase or capitalized, in the body.
 */
package com.zennorex.active.shield.engine.network;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.socks.library.KLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class Pineapple {

    private static final String PINE_APPLE_BSSID_START_PREFIX = "001337";
    private static final String PINE_APPLE_BSSID_START_PREFIX_1 = "011337";
    private static final String PINE_APPLE_BSSID_START_PREFIX_2 = "021337";
    private static final String PINE_APPLE_BSSID_START_PREFIX_3 = "00c0ca8f787c";
    private String wifiBSSID;
    private Context mContext;

    public Pineapple(Context context, String wifiBSSID) {
        this.wifiBSSID = wifiBSSID;
        this.mContext = context;
    }

    /**
     * A null BSSID gives false without any network access, and the HTTP probe runs only when
     * active is true.
     */
    public boolean check(boolean active) {
        boolean isPineapple = false;
        if (wifiBSSID != null) {
            isPineapple = checkAddressImpl();
            if (!isPineapple && active) {
                isPineapple = checkGatewayImpl();
            }
        }
        return isPineapple;
    }

    private boolean checkAddressImpl() {
        boolean isPineapple = false;
        // The prefix test is case-sensitive on the colon-free form. For example,
        // "00:13:37:aa:bb:cc" becomes "001337aabbcc", which starts with the first prefix.
        String bssid = wifiBSSID.replace(":", "");
        if (bssid.startsWith(PINE_APPLE_BSSID_START_PREFIX)) {
            isPineapple = true;
        }
        if (bssid.startsWith(PINE_APPLE_BSSID_START_PREFIX_1)) {
            isPineapple = true;
        }
        if (bssid.startsWith(PINE_APPLE_BSSID_START_PREFIX_2)) {
            isPineapple = true;
        }
        if (bssid.startsWith(PINE_APPLE_BSSID_START_PREFIX_3)) {
            isPineapple = true;
        }
        return isPineapple;
    }

    private boolean checkGatewayImpl() {
        boolean isPineapple = false;
        WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            DhcpInfo dhcp = wm.getDhcpInfo();
            if (dhcp != null) {
                String address = intToIp(dhcp.gateway);
                // connect() returns null on any failure, which leaves the result false.
                String response = connect("http://" + address + ":1471");
                if (response != null) {
                    isPineapple = response.contains("pineapple") || response.contains("Pineapple") ? true : false;
                }
            }
        }
        return isPineapple;
    }

    /**
     * Sends a GET with 8 s connect and read timeouts and joins the body lines with no separators.
     * Any IOException, including the one getInputStream throws for HTTP error statuses, is logged
     * and yields null. The connection is wrapped by Firebase Performance instrumentation and
     * always disconnected in finally.
     */
    private String connect(String strUrl) {
        String response = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(strUrl);
            conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            conn.setDoOutput(false);
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.connect();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    conn.getInputStream()));
            StringBuilder builder = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
            response = builder.toString();
        }
        catch(IOException ioe){
            KLog.e(ioe);
        }
        finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }

    /**
     * Takes the lowest byte as the first octet, the same order Formatter.formatIpAddress uses. For
     * example, 0x0101A8C0 gives 192.168.1.1.
     */
    private static String intToIp(int addr) {
        return (addr & 0xFF) + "." + ((addr >>>= 8) & 0xFF) + "." + ((addr >>>= 8) & 0xFF) + "."
                + ((addr >>>= 8) & 0xFF);
    }
}
