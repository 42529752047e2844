/*
 * Callback through which each listener reports an accepted connection's remote address, remote
 * port, local port and time.
 */
package com.zennorex.active.shield.engine.network;

import java.net.InetAddress;

public interface PortServerResponse {
    void responseAccepted(InetAddress origin, int port, int localPort, long timestamp);
}
