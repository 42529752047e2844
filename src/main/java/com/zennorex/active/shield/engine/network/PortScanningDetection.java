/*
 * Watches a set of local TCP ports and reports when enough connections arrive close together from
 * one address. start() gives each port a listener on a fixed pool sized to the port count. A
 * listener accepts one connection, closes its server socket and reports to responseAccepted, which
 * records a Hit and queues a fresh listener for that port. When the hit array is full, check()
 * sorts it by time, and if the hits span at most 30 s and share one origin, it looks up the
 * origin's MAC and calls the response callback. stop() shuts the pool and closes open server
 * sockets.
 */
package com.zennorex.active.shield.engine.network;

import com.socks.library.KLog;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class PortScanningDetection implements PortServerResponse {

    /**
     * The span test is inclusive, so hits exactly 30,000 ms apart still count.
     */
    private static final int DETECTION_DURATION = 30 * 1000; // 30 seconds

    private int[] mPorts;
    private ExecutorService mExecutor;
    private int numberOfHitsRequired;
    /**
     * Holds one slot per required hit. indexCount is the next free slot and goes back to zero each
     * time the array fills, so it never runs past the end; numberOfHitsRequired must therefore be
     * at least 1.
     */
    private Hit[] mHits;
    private int indexCount = 0;
    private PortScanningDetectionResponse mPortScanningDetectionResponse;
    /**
     * These are written on a listener thread under the responseAccepted lock but read through the
     * getters without it, hence volatile.
     */
    private volatile boolean underScanning = false;
    private volatile long lastDetectedTime = -1;
    // The server socket of the latest listener on each port, so that stop() can close it.
    private final Map<Integer, ServerSocket> mServerSockets = new HashMap<>();

    public PortScanningDetection(int[] ports, int numberOfHitsRequired, PortScanningDetectionResponse portScanningDetectionResponse) {
        mPorts = ports;
        this.numberOfHitsRequired = numberOfHitsRequired;
        // One thread per port keeps every port listening at once; an empty ports array would make
        // the pool constructor throw.
        mExecutor = Executors.newFixedThreadPool(mPorts.length);
        mHits = new Hit[numberOfHitsRequired];
        mPortScanningDetectionResponse = portScanningDetectionResponse;
    }

    public void start() {
        for(int port : mPorts) {
            PortCheckerServerThread serverThread = new PortCheckerServerThread(port, this);
            mExecutor.execute(serverThread);
        }
    }

    /**
     * Closes the listeners' server sockets, which ends those blocked in accept(). Waits 5 s for a
     * graceful shutdown, then forces it and waits 5 s more. An interrupt forces shutdown and
     * restores the interrupt flag.
     */
    public void stop() {

        // Shutting down before closing sockets under the lock means a listener that registers
        // afterwards sees isShutdown and quits, and one that registered earlier is in the map and
        // is closed here. Closing makes its blocked accept() throw an IOException, which run()
        // logs.
        mExecutor.shutdown();
        synchronized (mServerSockets) {
            for (ServerSocket serverSocket : mServerSockets.values()) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    KLog.e(e);
                }
            }
        }
        try {
            if (!mExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                mExecutor.shutdownNow();
                if (!mExecutor.awaitTermination(5, TimeUnit.SECONDS))
                    System.err.println("Pool did not terminate");
            }
        } catch (InterruptedException ie) {
            mExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public synchronized void responseAccepted(InetAddress origin, int port, int localPort, long timestamp) {
        mHits[indexCount] = new Hit(origin, port, localPort, timestamp);
        indexCount++;
        check();

        // Re-arms the port. With every pool thread busy listening, this task waits in the queue
        // until the current listener thread returns, which it does right after this call.
        PortCheckerServerThread serverThread = new PortCheckerServerThread(localPort, this);
        mExecutor.execute(serverThread);
    }

    private void check() {
        // Null slots sort to the end, so the filled slots come first, ordered oldest to newest.
        Arrays.sort(mHits, new Comparator<Hit>() {
            @Override
            public int compare(Hit o1, Hit o2) {
                if (o1 == null && o2 == null) {
                    return 0;
                }

                if (o1 == null) {
                    return 1;
                }

                if (o2 == null) {
                    return -1;
                }

                return (o1.mTimestamp >= o2.mTimestamp) ? 1 : -1;
            }
        });

        // Example: with 3 hits required and hits at 1,000, 12,000 and 25,000 ms, the third hit
        // fills the array and the span is 24,000 ms, which passes. A full batch spanning more than
        // 30 s is dropped without any report.
        if (indexCount >= numberOfHitsRequired) {
            indexCount = 0;
            long difference = Math.abs(mHits[mHits.length-1].mTimestamp - mHits[0].mTimestamp);
            if (difference <= DETECTION_DURATION) {
                int[] srcPorts = new int[mHits.length];
                long[] timestamp = new long[mHits.length];
                boolean multipleOriginAddresses = false;
                for (int x= 0; x < mHits.length; x++) {
                    srcPorts[x] = mHits[x].mPort;
                    timestamp[x] = mHits[x].mTimestamp;

                    // After the sort, comparing neighbours is enough: if every pair of neighbours
                    // matches, all hits share one address.
                    if (x > 0 &&
                            !mHits[x].mHitOriginAddress.equals(mHits[x - 1].mHitOriginAddress)) {
                        multipleOriginAddresses = true;
                    }
                }
                if (!multipleOriginAddresses) {
                    // The origin's MAC comes from the ARP file and is the all-zero placeholder if
                    // that IP has no complete row.
                    String mac = HardwareAddress.getHardwareAddress(mHits[0].mHitOriginAddress.getHostAddress());
                    underScanning = true;
                    lastDetectedTime = System.currentTimeMillis();
                    mPortScanningDetectionResponse.result(mHits[0].mHitOriginAddress, mac, mHits[0].mHitOriginPort, srcPorts, timestamp);
                }

            }
            // The next round starts with no hits, as the counter does.
            Arrays.fill(mHits, null);
        }

    }

    public boolean isUnderScanning() {
        return underScanning;
    }

    public long getLastDetectedTime() {
        return lastDetectedTime;
    }

    private class PortCheckerServerThread implements Runnable {

        private int mPort;
        private PortServerResponse mServerResponse;

        PortCheckerServerThread(int port, PortServerResponse response) {
            mPort = port;
            mServerResponse = response;
        }

        @Override
        public void run() {
            // If the port cannot be bound, for example because it is in use, the IOException is
            // logged and that port gets no listener.
            try (ServerSocket serverSocket = new ServerSocket(mPort)) {
                synchronized (mServerSockets) {
                    if (mExecutor.isShutdown()) {
                        return;
                    }
                    // The map keeps only the latest socket for each port; an earlier one for the
                    // same port has already been closed after its accept.
                    mServerSockets.put(mPort, serverSocket);
                }
                KLog.i(String.format(Locale.US,"listening on %d port ...", mPort));
                try (Socket socket = serverSocket.accept()) {
                    // The server socket is closed before reporting so the port is free when the
                    // replacement listener queued by responseAccepted binds it. The report passes
                    // the remote address and remote port along with the local port.
                    serverSocket.close();
                    mServerResponse.responseAccepted(socket.getInetAddress(), socket.getPort(), mPort, System.currentTimeMillis());
                }
            } catch (IOException e) {
                KLog.e(e);
            }
        }
    }

    public class ServerPortCheckerServerThread implements Runnable {

        private int mPort;
        private String mAddress;
        private PortServerResponse mServerResponse;

        ServerPortCheckerServerThread(String address, int port, PortServerResponse response) {
            mPort = port;
            mAddress = address;
            mServerResponse = response;
        }

        @Override
        public void run() {
            try (Socket socket = new Socket(mAddress, mPort)) {

                mServerResponse.responseAccepted(socket.getInetAddress(), socket.getPort(), mPort, System.currentTimeMillis());

            } catch (IOException e) {
                KLog.e(e);
            }
        }
    }

    /**
     * One accepted connection: mPort is the local port that was hit, and mHitOriginPort is the
     * remote side's port.
     */
    private class Hit {
        private InetAddress mHitOriginAddress;
        private int mHitOriginPort;
        private int mPort;
        private long mTimestamp = 0;
        Hit(InetAddress address, int hitOriginPort, int port, long timestamp) {
            mHitOriginAddress = address;
            mHitOriginPort = hitOriginPort;
            mPort = port;
            mTimestamp = timestamp;
        }
    }

    /**
     * Returns true when a TCP connection completes within timeout milliseconds, where 0 means no
     * limit under Socket.connect. A refusal, a timeout or any other exception gives false, and
     * try-with-resources closes the socket either way.
     */
    public static boolean isPortOpen(String ip, int portNumber, int timeout) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, portNumber), timeout);
            return true;
        }
        catch (ConnectException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
