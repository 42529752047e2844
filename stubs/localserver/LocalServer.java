/*
 * Stand-in for the project's servers: one local HTTP server program on 127.0.0.1 that answers
 * for the company (AS) API, the rules API, App-Insight and the malware definitions, the workspace
 * analysis API and heartbeat, the benchmark pages and DoH. Each area registers its own routes
 * (the *Routes classes beside this file). Run it with `java localserver.LocalServer [port]`, or
 * start it in-process with LocalServer.start(port); port 0 takes a free one. The same routes are
 * also served over HTTPS on a port of its own (secureUrl()), with one self-signed certificate for
 * 127.0.0.1 made once per process (certificate(), serverTls()); a device that is to reach them
 * trusts that certificate as it would a CA its administrator installed (clientTls()).
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class LocalServer {

    /** One area of the servers: registers its paths on the server. */
    public interface Routes {
        void register(LocalServer server);
    }

    /** Common name of the certificate; it is also a DNS name in it, beside the IP 127.0.0.1. */
    public static final String CERTIFICATE_NAME = "localserver.test";

    private static X509Certificate certificate;
    private static SSLContext serverTls, clientTls;

    private final HttpServer http;
    private final HttpsServer https;

    private LocalServer(HttpServer http, HttpsServer https) {
        this.http = http;
        this.https = https;
    }

    public static LocalServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverTls()));
        https.setExecutor(Executors.newCachedThreadPool());
        LocalServer server = new LocalServer(http, https);
        Routes[] areas = {
            new CompanyRoutes(),
            new WorkspaceRoutes(),
            new RulesRoutes(),
            new DnsRoutes(),
            new EngineRoutes(),
        };
        for (Routes area : areas) {
            area.register(server);
        }
        http.start();
        https.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Base URL with a trailing slash, for example http://127.0.0.1:8080/ */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Base URL of the HTTPS listener with a trailing slash, for example https://127.0.0.1:8443/ */
    public String secureUrl() {
        return "https://127.0.0.1:" + https.getAddress().getPort() + "/";
    }

    /** Registers the handler on the HTTP and the HTTPS listener. */
    public void handle(String pathPrefix, HttpHandler handler) {
        http.createContext(pathPrefix, handler);
        https.createContext(pathPrefix, handler);
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    /** The self-signed certificate of every TLS listener of this process. */
    public static synchronized X509Certificate certificate() {
        if (certificate == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(256);
                KeyPair keys = generator.generateKeyPair();
                X500Name name = new X500Name("CN=" + CERTIFICATE_NAME);
                long now = System.currentTimeMillis();
                JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                        new Date(now - 86400000L), new Date(now + 3650L * 86400000L), name, keys.getPublic());
                builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                        new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, CERTIFICATE_NAME)}));
                X509Certificate made = new JcaX509CertificateConverter().getCertificate(
                        builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
                KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(null, null);
                store.setKeyEntry("localserver", keys.getPrivate(), new char[0], new X509Certificate[]{made});
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(store, new char[0]);
                serverTls = SSLContext.getInstance("TLS");
                serverTls.init(kmf.getKeyManagers(), null, null);
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(store);
                clientTls = SSLContext.getInstance("TLS");
                clientTls.init(null, tmf.getTrustManagers(), null);
                certificate = made;
            } catch (Exception e) {
                throw new IllegalStateException("local server certificate", e);
            }
        }
        return certificate;
    }

    /** TLS of a listener: the certificate and its key. */
    public static synchronized SSLContext serverTls() {
        certificate();
        return serverTls;
    }

    /** TLS of a client that trusts the certificate, and only it. */
    public static synchronized SSLContext clientTls() {
        certificate();
        return clientTls;
    }

    /** The certificate's public-key pin, in the "sha256/<base64>" form of okhttp and the engine. */
    public static String pin() {
        try {
            return "sha256/" + Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(certificate().getPublicKey().getEncoded()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    public static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void sendJson(HttpExchange exchange, int code, String json) throws IOException {
        send(exchange, code, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        LocalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("local server on " + server.url() + " and " + server.secureUrl());
    }
}
