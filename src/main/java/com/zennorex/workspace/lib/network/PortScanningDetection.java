package com.zennorex.workspace.lib.network;

import com.socks.library.KLog;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * given specific hit timeframe and number of required hits, the class
 * will start PortCheckerServerThread threads on given ports and notify
 * the user of the abuse.
 */
public class PortScanningDetection implements PortServerResponse {
    private int[] mPorts;
    private ExecutorService mExecutor;

    private int indexCount = 0;
    private Hit[] mHits;
    /**
     * number of hits collected before the hits are evaluated.
     */
    private int numberOfHitsRequired;
    private PortScanningDetectionResponse mPortScanningDetectionResponse;
    /**
     * duration of hits needed to be detected in a short range.
     */
    private static final int DETECTION_DURATION = 30000;
    private boolean underScanning = false;
    private long lastDetectedTime = -1;

    /**
     * @param ports                               ports to listen on
     * @param numberOfHitsRequired                number of hits collected before they are evaluated
     * @param portScanningDetectionResponse receives the detected port scan
     */
    public PortScanningDetection(int[] ports, int numberOfHitsRequired, PortScanningDetectionResponse portScanningDetectionResponse) {
        mPorts = ports;
        this.numberOfHitsRequired = numberOfHitsRequired;
        mExecutor = Executors.newFixedThreadPool(mPorts.length);
        mHits = new Hit[numberOfHitsRequired];
        mPortScanningDetectionResponse = portScanningDetectionResponse;
    }

    public void start() {
        for (int port : mPorts) {
            PortCheckerServerThread serverThread = new PortCheckerServerThread(port, PortScanningDetection.this);
            mExecutor.execute(serverThread);
        }
    }

    /**
     * server port accepted request message generated in case of successful client socket connection.
     *
     * @param clientAddress this parameter is most important parameter.
     *                    this obtained address accepts the other side's Internet Protocol address
     *                    of the socket it connected itself to server; therefore, it helps identify
     *                    port scanner's IP address and revoke certain actions.
     */
    @Override
    public synchronized void responseAccepted(InetAddress clientAddress, int clientPort, int serverPort, long timestamp) {
        mHits[indexCount] = new Hit(clientAddress, clientPort, serverPort, timestamp);

        indexCount++;

        check();

        // restart the server
        mExecutor.execute(new PortCheckerServerThread(serverPort, this));
    }

    private class Hit {
        private InetAddress mHitOriginAddress;
        private int mHitOriginPort;
        private int mPort;
        private long mTimestamp = 0;

        Hit(InetAddress address, int originPort, int port, long timestamp) {
            mHitOriginAddress = address;
            mHitOriginPort = originPort;
            mPort = port;
            mTimestamp = timestamp;
        }
    }

    private void check() {
        Arrays.sort(mHits, new Comparator<Hit>() {
            @Override
            public int compare(Hit o1, Hit o2) {
                return (o1 == null && o2 == null) ? 0 : (o1 == null ? 1 : (o2 == null ? -1 : Long.compare(o1.mTimestamp, o2.mTimestamp)));
            }
        });

        // check if start and end Hit is as expected (recently scanned ports are of interest with timestamp check).
        if (indexCount >= numberOfHitsRequired) {
            // set index to zero to indicate all previous hits are ignored at this point
            indexCount = 0;

            if (Math.abs(mHits[mHits.length - 1].mTimestamp - mHits[0].mTimestamp) <= DETECTION_DURATION) {
                int[] ports = new int[mHits.length];
                long[] timestamps = new long[mHits.length];

                boolean isPortScanner = true;

                // now if only the port accepted references the same source address, then
                // port scanning is detected
                for (int i = 0; i < mHits.length; i++) {
                    ports[i] = mHits[i].mPort;
                    timestamps[i] = mHits[i].mTimestamp;

                    if (i > 0) {
                        // this check will make sure of that all 3 or specified number of mHits
                        // comes from the same the source
                        if (!mHits[i].mHitOriginAddress.equals(mHits[i - 1].mHitOriginAddress))
                            isPortScanner = false;

                    }
                }

                if (isPortScanner) {
                    String hwAddress = HardwareAddress.getHardwareAddress(mHits[0].mHitOriginAddress.getHostAddress());
                    mPortScanningDetectionResponse.result(mHits[0].mHitOriginAddress, hwAddress, mHits[0].mHitOriginPort, ports, timestamps);

                    underScanning = true;
                    lastDetectedTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * true once a port scan has been detected.
     */
    public boolean isUnderScanning() {
        return underScanning;
    }

    public long getLastDetectedTime() {
        return this.lastDetectedTime;
    }

    /**
     * Universal port checking method.
     * <p>
     *
     * @return true if port is open (can be connected to).
     */

    public static boolean isPortOpen(final String ip, final int port, final int timeout) {
        try {
            Socket socket = new Socket();
            SocketAddress socketAddress = new InetSocketAddress(ip, port);
            socket.connect(socketAddress, timeout);
            socket.close();
            return true;
        } catch (ConnectException ce) {
            ce.printStackTrace();
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public class ServerPortCheckerServerThread implements Runnable {
        private int mPort;
        private String mAddress;
        private PortServerResponse mServerResponse;

        ServerPortCheckerServerThread(String address, int port, PortServerResponse serverResponse) {
            mPort = port;
            mAddress = address;
            mServerResponse = serverResponse;
        }

        @Override
        public void run() {
            try {
                Socket socket = new Socket(mAddress, mPort);
                mServerResponse.responseAccepted(socket.getInetAddress(), socket.getPort(), mPort, System.currentTimeMillis());
                socket.close();
            } catch (IOException e) {
                KLog.e(e);
            }
        }
    }

    private class PortCheckerServerThread implements Runnable {
        private int mPort;
        private PortServerResponse mServerResponse;

        PortCheckerServerThread(int port, PortServerResponse serverResponse) {
            mPort = port;
            mServerResponse = serverResponse;
        }

        @Override
        public void run() {
            try {
                ServerSocket serverSocket = new ServerSocket(mPort);

                KLog.i(String.format(Locale.US, "listening on %d port ...", mPort));

                Socket clientSocket = serverSocket.accept();

                serverSocket.close();

                mServerResponse.responseAccepted(clientSocket.getInetAddress(), clientSocket.getPort(), mPort, System.currentTimeMillis());
                clientSocket.close();
            } catch (IOException e) {
                KLog.e(e);
            }
        }
    }
}
