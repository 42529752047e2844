package com.zennorex.workspace.lib.network;

import java.net.InetAddress;

public interface PortServerResponse {
    /**
     * @param clientAddress this parameter is most important parameter.
     *                    this obtained address accepts the other side's Internet Protocol address
     *                    of the socket it connected itself to server; therefore, it helps identify
     *                    port scanner's IP address and revoke certain actions.
     */
    void responseAccepted(InetAddress clientAddress, int clientPort, int serverPort, long timestamp);
}
