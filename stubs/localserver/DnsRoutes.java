/*
 * Stand-in for the secure DNS resolvers the DNS engine's links talk to: DoH at /dns-query
 * (application/dns-message, a POST body or a GET "dns" parameter in base64url) and DoT (TLS, each
 * message behind a 2-byte big-endian length) on a port of its own, dotPort(), with the local
 * server's self-signed certificate for 127.0.0.1. Both answer A and AAAA questions from the zone
 * file dns.zone beside this file; a name not in it gets NXDOMAIN.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class DnsRoutes implements LocalServer.Routes {

    private static final int TYPE_A = 1, TYPE_AAAA = 28, RCODE_NXDOMAIN = 3;

    private static Map<String, List<byte[][]>> zone;
    private static ServerSocket dotSocket;

    @Override
    public void register(LocalServer server) {
        server.handle("/dns-query", this::doh);
        try {
            startDoT();
        } catch (Exception e) {
            throw new IllegalStateException("DoT resolver", e);
        }
    }

    /** The DoT resolver's port on 127.0.0.1. */
    public static synchronized int dotPort() {
        return dotSocket.getLocalPort();
    }

    private void doh(HttpExchange exchange) throws IOException {
        byte[] query = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            query = exchange.getRequestBody().readAllBytes();
        } else if (exchange.getRequestURI().getRawQuery() != null) {
            for (String param : exchange.getRequestURI().getRawQuery().split("&")) {
                if (param.startsWith("dns=")) {
                    query = Base64.getUrlDecoder().decode(URLDecoder.decode(param.substring(4), "UTF-8"));
                }
            }
        }
        byte[] reply = query == null ? null : answer(query);
        if (reply == null) {
            LocalServer.send(exchange, 400, "text/plain", "bad DNS query".getBytes(StandardCharsets.UTF_8));
        } else {
            LocalServer.send(exchange, 200, "application/dns-message", reply);
        }
    }

    // ---- DoT ----

    /** One TLS listener per process, on a free port; it serves every local server. */
    private static synchronized void startDoT() throws Exception {
        if (dotSocket != null) {
            return;
        }
        dotSocket = LocalServer.serverTls().getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());

        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket client = dotSocket.accept();
                    Thread connection = new Thread(() -> serveDoT(client), "dot-connection");
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "dot-listener");
        acceptor.setDaemon(true);
        acceptor.start();
        System.out.println("DoT resolver on 127.0.0.1:" + dotSocket.getLocalPort());
    }

    /** Answers length-prefixed queries until the client closes or sends one that can't be read. */
    private static void serveDoT(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] query = new byte[in.readUnsignedShort()];
                in.readFully(query);
                byte[] reply = answer(query);
                if (reply == null) {
                    return;
                }
                out.writeShort(reply.length);
                out.write(reply);
                out.flush();
            }
        } catch (EOFException e) {
            // the client closed the connection
        } catch (IOException e) {
            System.err.println("DoT connection: " + e);
        }
    }

    // ---- DNS messages ----

    /** The reply to a one-question query, or null when the query can't be read. */
    static byte[] answer(byte[] query) {
        if (query.length < 12 || ((query[4] & 0xff) << 8 | (query[5] & 0xff)) != 1) {
            return null;
        }
        StringBuilder qname = new StringBuilder();
        int at = 12;
        while (at < query.length && query[at] != 0) {
            int length = query[at] & 0xff;
            if (length > 63 || at + 1 + length >= query.length) {
                return null;
            }
            qname.append(new String(query, at + 1, length, StandardCharsets.US_ASCII)).append('.');
            at += 1 + length;
        }
        int questionEnd = at + 5;
        if (questionEnd > query.length) {
            return null;
        }
        int qtype = (query[at + 1] & 0xff) << 8 | (query[at + 2] & 0xff);

        List<byte[][]> records = zone().get(qname.toString().toLowerCase(Locale.ROOT));
        List<byte[]> answers = new ArrayList<>();
        if (records != null) {
            for (byte[][] record : records) {
                if (((record[0][0] & 0xff) << 8 | (record[0][1] & 0xff)) == qtype) {
                    answers.add(record[1]);
                }
            }
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(query[0]);
        reply.write(query[1]);
        // a response (QR), recursion desired as asked, recursion available, NXDOMAIN if unknown
        reply.write(0x80 | (query[2] & 0x01));
        reply.write(0x80 | (records == null ? RCODE_NXDOMAIN : 0));
        writeShort(reply, 1);
        writeShort(reply, answers.size());
        writeShort(reply, 0);
        writeShort(reply, 0);
        reply.write(query, 12, questionEnd - 12);
        for (byte[] address : answers) {
            writeShort(reply, 0xc00c); // the name: a pointer to the question's
            writeShort(reply, qtype);
            writeShort(reply, 1); // class IN
            writeShort(reply, 0);
            writeShort(reply, 300); // TTL
            writeShort(reply, address.length);
            reply.write(address, 0, address.length);
        }
        return reply.toByteArray();
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value >> 8);
        out.write(value & 0xff);
    }

    /** name (lower case, ending in ".") to its records, each {type, address}. */
    private static synchronized Map<String, List<byte[][]>> zone() {
        if (zone == null) {
            Map<String, List<byte[][]>> records = new HashMap<>();
            File file = new File(System.getProperty("localserver.dir", "stubs/localserver"), "dns.zone");
            try {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    String[] fields = line.trim().split("\\s+");
                    if (fields.length < 3 || fields[0].startsWith("#")) {
                        continue;
                    }
                    String name = fields[0].toLowerCase(Locale.ROOT);
                    int type = fields[1].equalsIgnoreCase("AAAA") ? TYPE_AAAA : TYPE_A;
                    byte[] address = InetAddress.getByName(fields[2]).getAddress();
                    records.computeIfAbsent(name.endsWith(".") ? name : name + ".", k -> new ArrayList<>())
                            .add(new byte[][]{{(byte) (type >> 8), (byte) type}, address});
                }
            } catch (IOException e) {
                throw new IllegalStateException("zone file " + file, e);
            }
            zone = records;
        }
        return zone;
    }
}
