/*
 * Callback for a detected scan: source address, hardware address, source port, probed ports and
 * timestamps.
 */
package com.zennorex.workspace.lib.network;

import java.net.InetAddress;

public interface PortScanningDetectionResponse {
    void result(InetAddress address, String hardwareAddress, int originPort, int[] ports, long[] timestamps);
}
