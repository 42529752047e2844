package com.zennorex.workspace.lib.network;

import com.socks.library.KLog;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Locale;

public class MapLocalNetwork {
    public ArrayList<Host> map(long begin, long end) throws IOException {
        ArrayList<Host> h = new ArrayList<>();

        for (long i = begin; i <= end; i++) {
            Host host = new Host();
            String current = NetInfo.getIpFromLongUnsigned(i);
            InetAddress a = InetAddress.getByName(current);
            host.hostname = a.getCanonicalHostName();
            host.ipAddress = current;
            host.isAlive = a.isReachable(NetInfo.DEFAULT_TIMEOUT_DISCOVER) ? 1 : 0;
            host.hardwareAddress = HardwareAddress.getHardwareAddress(current);

            KLog.d(String.format(Locale.US, "ip %s, mac address %s", host.ipAddress, host.hardwareAddress));

            h.add(host);
        }

        return h;
    }
}
