/*
 * Holds the discovery timeout in milliseconds and converts numeric IPv4 addresses to dotted form.
 */
package com.zennorex.workspace.lib.network;

public class NetInfo {
    public static final int DEFAULT_TIMEOUT_DISCOVER = 500;
    public static final String NOMAC = "00:00:00:00:00:00";

    public static String getIpFromLongUnsigned(long longIP) {

        String ip = "";
        long fragment = 0;
        for (int i = 3; i > -1; i--) {
            long n = (longIP >> (i * 8));
            fragment = n & 255;
            ip += fragment + ".";
        }

        ip = ip.substring(0, ip.length() - 1);
        return ip;

    }
}
