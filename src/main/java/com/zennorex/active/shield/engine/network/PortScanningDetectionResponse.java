/*
 * Callback that PortScanningDetection invokes with one detected batch: the origin address, its
 * MAC, its port from the first hit, and the local ports and times of each hit.
 */
package com.zennorex.active.shield.engine.network;

import java.net.InetAddress;

public interface PortScanningDetectionResponse {
    void result(InetAddress address, String mac, int originPort, int[] srcPort, long[] timestampHits);
}
