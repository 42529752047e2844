/*
 * Sweeps an inclusive range of IPv4 addresses given as unsigned numbers. For each address it
 * records the reverse-resolved name, reachability within NetInfo's discovery timeout (1 or 0) and
 * the hardware address. The hosts are probed one after another, so the time taken grows with the
 * range. A begin greater than end returns an empty list, and any IOException aborts the whole
 * sweep.
 */
package com.zennorex.workspace.lib.network;

import com.socks.library.KLog;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Locale;

public class MapLocalNetwork {
    public ArrayList<Host> map(long begin, long end) throws IOException {
        ArrayList<Host> hosts = new ArrayList<>();

        for (long i = begin; i <= end; i++) {
            Host host = new Host();
            String current = NetInfo.getIpFromLongUnsigned(i);
            InetAddress address = InetAddress.getByName(current);
            host.hostname = address.getCanonicalHostName();
            host.ipAddress = current;
            host.isAlive = address.isReachable(NetInfo.DEFAULT_TIMEOUT_DISCOVER) ? 1 : 0;
            host.hardwareAddress = HardwareAddress.getHardwareAddress(current);

            KLog.d(String.format(Locale.US, "ip %s, mac address %s", host.ipAddress, host.hardwareAddress));

            hosts.add(host);
        }

        return hosts;
    }
}
