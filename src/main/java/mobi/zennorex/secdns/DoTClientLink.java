/*
 * Keeps one DNS-over-TLS connection per link on a thread the constructor starts. The thread
 * connects, verifies the host name, reports Connected, then reads length-prefixed replies in a
 * loop and hands each to native code until the link is disposed or a read fails. It then reports
 * Disconnected and closes the socket. sendRequest runs on the caller's thread, writes to the
 * socket the reader thread opened, and works only while the state is Connected.
 */
package mobi.zennorex.secdns;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class DoTClientLink extends ClientLinkProvider.ClientLink {

    /**
     * Replies are read into one reused buffer of this size; a reply that declares a longer length
     * ends the connection.
     */
    private static final int kReadBufferLength = 16 * 1024;
    /**
     * A connection that waits this long for reply bytes times out, and the thread then closes it.
     */
    private static final int kReadTimeoutMillis = 20 * 1000;

    private SSLSocket _socket = null;
    private Thread _thread = null;

    DoTClientLink(String hostName, int port, ClientLinkProvider.ClientLinkCallback callback) {
        super(hostName, port, callback);

        _thread = new Thread(new Runnable() {
            public void run() {
                try {
                    SSLSocketFactory socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                    _socket = (SSLSocket) socketFactory.createSocket(_hostName, _port);
                    _socket.setUseClientMode(true);
                    _socket.setSoTimeout(kReadTimeoutMillis);
                    _socket.setTcpNoDelay(true);

                    // force socket handshake and session validation now.
                    SSLSession session = _socket.getSession();
                    // The default factory does not check host names for raw sockets, so the name
                    // is checked here against the handshake session; a mismatch ends the thread as
                    // Disconnected.
                    if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(_hostName, session)) {
                        throw new SSLPeerUnverifiedException("Certificate does not match host name: " + _hostName);
                    }
                    setState(ClientLinkProvider.kBMSSecDNSClientLinkStateConnected);

                    byte[] readBuffer = new byte[kReadBufferLength];

                    while (!_disposed) {
                        if (!readDataOfLength(2, readBuffer)) {
                            throw new SocketTimeoutException();
                        }
                        // Big-endian two-byte length; the bytes 0x01 0x2c give 256 + 44 = 300.
                        int length = ((readBuffer[0]&0xff) << 8) + (readBuffer[1]&0xff);
                        if (length > kReadBufferLength) {
                            throw new ArrayIndexOutOfBoundsException(
                                    "Incoming DNS message is larger than read buffer. len = " + length);
                        }
                        if (!readDataOfLength(length, readBuffer)) {
                            throw new SocketTimeoutException();
                        }
                        // Skips delivery if dispose happened during the read; the next read
                        // overwrites the same buffer.
                        if (!_disposed) {
                            _callback.replyCallback(DoTClientLink.this, readBuffer, length);
                        }
                    }
                } catch (Throwable ex) {
                    Logger.getLogger(DoTClientLink.class.getName()).log(Level.SEVERE, null, ex);
                    // possible exceptions: SSLException, SocketTimeoutException, etc.
                } finally {
                    // Runs on every exit path, so native code hears Disconnected unless the link
                    // was already disposed.
                    setState(ClientLinkProvider.kBMSSecDNSClientLinkStateDisconnected);
                    if (null != _socket) {
                        try {
                            _socket.close();
                        } catch (Throwable ex) { }
                        _socket = null;
                    }
                }
            }
        });
        _thread.start();
    }

    /**
     * Reads exactly len bytes into the start of readBuffer; returns false at end of stream, or
     * when dispose stops the loop with bytes still missing.
     */
    private boolean readDataOfLength(int len, byte[] readBuffer) throws IOException {
        int bytesRemaining = len;
        while (!_disposed && bytesRemaining > 0) {
            int bytesRead = _socket.getInputStream().read(readBuffer, len - bytesRemaining, bytesRemaining);
            if (bytesRead < 0) {
                return false;
            }
            bytesRemaining -= bytesRead;
        }
        return (bytesRemaining == 0);
    }


    // DNS requests must be prefixed with a two byte length
    public int sendRequest(byte[] dnsRequest) {
        // Requests made before the handshake finishes or after the reader thread ends return -1.
        if (ClientLinkProvider.kBMSSecDNSClientLinkStateConnected != this._state) {
            return -1;
        }
        // Copied to a local because the reader thread sets _socket to null when it exits.
        SSLSocket socket = _socket;
        if (null == socket) {
            return -1;
        }
        try {
            byte[] header = new byte[2];
            // Two-byte big-endian length prefix; a 300-byte query gets 0x01 0x2c.
            header[0] = (byte)(dnsRequest.length >> 8);
            header[1] = (byte)(dnsRequest.length & 0x00ff);

            // Prefix and message are combined so a single write call sends them together.
            byte[] fullRequest = new byte[header.length + dnsRequest.length];
            System.arraycopy(header, 0, fullRequest, 0, header.length);
            System.arraycopy(dnsRequest, 0, fullRequest, header.length, dnsRequest.length);

            socket.getOutputStream().write(fullRequest);
            socket.getOutputStream().flush();

            // Returns the message length, excluding the two prefix bytes.
            return dnsRequest.length;   // number of bytes actually sent to socket
        } catch (Throwable ex) {
            return -1;
        }
    }
}
