package com.zennorex.active.shield.engine.network;

public class NetInfo {


    public static final String NOMAC = "00:00:00:00:00:00";

    public static final int DEFAULT_TIMEOUT_DISCOVER = 500;

    public static String getIpFromLongUnsigned(long ip_long_unsigned) {
        String dots_ip = "";
        for (int i = 3; i > -1; i--) {
            long numero_long_unsigned = ip_long_unsigned >> (i * 8) & 0xFF;
            dots_ip += numero_long_unsigned + ".";
        }
        // Drops the trailing dot left by the loop.
        dots_ip = dots_ip.substring(0, dots_ip.length() - 1);
        return dots_ip;
    }

}
