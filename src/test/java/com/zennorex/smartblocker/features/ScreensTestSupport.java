package com.zennorex.smartblocker.features;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import android.content.Intent;

import com.zennorex.active.shield.engine.BetterMTD;
import com.zennorex.smartblocker.features.main.MainActivity;
import com.zennorex.smartblocker.service.Database;
import com.zennorex.smartblocker.service.Preferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import butterknife.internal.DebouncingOnClickListener;

import localserver.LocalServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers of the screens: the local server, and a wait that runs the main looper.
 * Preferences.getServerDomain always gives an https:// address, so the local server is reached
 * through a TLS front on 127.0.0.1 whose certificate the app's connections trust.
 */
public final class ScreensTestSupport {

    private static String url;

    /** Points the app at the local server, as enrolment leaves it: "https://127.0.0.1:port". */
    public static void enrol() throws Exception {
        Preferences.setASServerAddress(serverUrl());
    }

    static synchronized String serverUrl() throws Exception {
        if (url != null) return url;
        final LocalServer server = LocalServer.start(0);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=127.0.0.1");
        long now = System.currentTimeMillis();
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - 86400000L), new Date(now + 86400000L), name, keys.getPublic())
                        .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")))
                        .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
        char[] password = "test".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("server", keys.getPrivate(), password, new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

        final ServerSocket front = serverContext.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                Socket tls = front.accept();
                Socket plain = new Socket(InetAddress.getLoopbackAddress(), server.port());
                daemon(() -> pump(tls.getInputStream(), plain.getOutputStream(), tls, plain));
                daemon(() -> pump(plain.getInputStream(), tls.getOutputStream(), tls, plain));
            }
        });
        return url = "https://127.0.0.1:" + front.getLocalPort();
    }

    private interface Job {
        void run() throws IOException;
    }

    private static void daemon(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (IOException e) {
                // the connection ended
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static void pump(InputStream in, OutputStream out, Socket a, Socket b) throws IOException {
        try {
            in.transferTo(out);
        } finally {
            a.close();
            b.close();
        }
    }

    /** Adds blocked addresses to the history and returns how many rows it holds then. */
    public static long addHistory(String... addresses) throws InterruptedException {
        for (String address : addresses) Database.getInstance().addToHistory(address);
        final AtomicLong count = new AtomicLong(-1);
        Database.getInstance().getHistoryCount(new Database.DBListener() {
            @Override
            public void onCompleted(boolean success, Object result) {
                count.set((Long) result);
            }

            @Override
            public void onLoadRules(String[] ips, String[] domains) {
            }
        });
        waitUntil(() -> count.get() >= 0);
        return count.get();
    }

    /** Opens the main screen as the launcher or a notification does. */
    public static MainActivity openMain(Intent intent) throws Exception {
        // ButterKnife ignores clicks until a posted runnable lets them through again; a test that
        // ended before it ran leaves them ignored in the tests after it
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
        // as in a new process, the engine starts afresh: an earlier test's holds that test's context
        BetterMTD.getInstance(RuntimeEnvironment.getApplication()).release();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitUntil(() -> true);
        return activity;
    }

    /** Runs the main looper, its clock going on, until the condition holds, for about 20 s at most. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
