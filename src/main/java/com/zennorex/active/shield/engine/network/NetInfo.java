/*
 * Shared network constants, plus a helper that turns an unsigned 32-bit IPv4 value, most
 * significant byte first, into dotted text.
 */
package com.zennorex.active.shield.engine.network;

public class NetInfo {


    public static final String NOMAC = "00:00:00:00:00:00";

    public static final int DEFAULT_TIMEOUT_DISCOVER = 500;

    public static String getIpFromLongUnsigned(long ipLongUnsigned) {
        String dottedIp = "";
        for (int i = 3; i > -1; i--) {
            long octet = ipLongUnsigned >> (i * 8) & 0xFF;
            dottedIp += octet + ".";
        }
        dottedIp = dottedIp.substring(0, dottedIp.length() - 1);
        return dottedIp;
    }

}
