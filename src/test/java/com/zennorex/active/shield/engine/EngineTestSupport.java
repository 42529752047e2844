/*
 * Helpers shared by the engine tests: they install fake packages into Robolectric's package
 * manager, map threat lists to package or type names, poll the main looper until a condition
 * holds, and give the Wi-Fi shadow a gateway address. Recorder stands in for the engine's listener
 * and keeps the last list of each kind it is given.
 */
package com.zennorex.active.shield.engine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.zennorex.active.shield.engine.threat.AppThreat;
import com.zennorex.active.shield.engine.threat.DeviceThreat;
import com.zennorex.active.shield.engine.threat.NetworkThreat;
import com.zennorex.active.shield.engine.threat.Threat;
import com.zennorex.active.shield.engine.threat.Alert;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Made-up packages, a listener that keeps what it gets, and waiting on the engine's threads. */
final class EngineTestSupport {

    private EngineTestSupport() {
    }

    /** Installs a package with an APK file of its own (so its SHA-256 is its own). */
    static void install(Context context, String packageName, String installer, int flags) throws IOException {
        // Each package gets its own file content and its own certificate bytes, so file hashes and
        // signatures differ from one package to the next.
        File apk = new File(context.getCacheDir(), packageName + ".apk");
        Files.write(apk.toPath(), ("apk " + packageName).getBytes(StandardCharsets.UTF_8));
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = 3;
        info.firstInstallTime = 1000L;
        info.signatures = new Signature[]{new Signature(("cert " + packageName).getBytes(StandardCharsets.UTF_8))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        PackageManager pm = context.getPackageManager();
        shadowOf(pm).installPackage(info);
        // sourceDir is set on the copy the package manager holds, pointing it at the file written
        // above.
        shadowOf(pm).getInternalMutablePackageInfo(packageName).applicationInfo.sourceDir = apk.getPath();
        // A null installer leaves the package with no installer recorded.
        pm.setInstallerPackageName(packageName, installer);
    }

    static List<String> packages(List<? extends Threat> threats) {
        List<String> names = new ArrayList<>();
        for (Threat threat : threats) {
            // Casts each entry to AppThreat, so a device or network threat in the list throws
            // ClassCastException.
            names.add(((AppThreat) threat).getApp().getPackageName());
        }
        return names;
    }

    static List<String> types(List<? extends Threat> threats) {
        List<String> names = new ArrayList<>();
        for (Threat threat : threats) {
            // The enum constant's name, for example ROOT.
            names.add(threat.getThreatType().name());
        }
        return names;
    }

    /** Runs the main looper (advancing the clock of the timed checks) until done is true. */
    static void await(Callable<Boolean> done) throws Exception {
        // Capped at 30 s of real time; each round moves the main looper's clock 100 ms, so delayed
        // posts come due far sooner than in real time.
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The ARP check reads this machine's /proc/net/arp; its first entry serves as the Wi-Fi gateway. */
    static void useGatewayOfTheArpTable(Context app) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            // Skips the header line of the table.
            reader.readLine();
            String line = reader.readLine();
            DhcpInfo dhcp = new DhcpInfo();
            // The first column of the first entry is its IP; an empty table falls back to 0.0.0.0.
            byte[] gateway = InetAddress.getByName(line == null ? "0.0.0.0" : line.split(" +")[0]).getAddress();
            dhcp.gateway = ByteBuffer.wrap(gateway).order(ByteOrder.LITTLE_ENDIAN).getInt();
            dhcp.netmask = ByteBuffer.wrap(new byte[]{(byte) 255, (byte) 255, (byte) 255, 0}).order(ByteOrder.LITTLE_ENDIAN).getInt();
            shadowOf((WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        }
    }

    /**
     * The fields are volatile so the test thread sees callbacks the engine makes on other threads;
     * each list field holds only the latest list delivered.
     */
    static final class Recorder implements BetterMTD.ThreatResult {
        volatile ArrayList<AppThreat> apps;
        volatile ArrayList<NetworkThreat> network;
        volatile ArrayList<DeviceThreat> device;
        volatile int parameters;

        @Override
        public void threatParametersUpdated() {
            // Counts how many times the parameters were reported as updated.
            parameters++;
        }

        @Override
        public void systemAlerts(Alert alert) {
        }

        @Override
        public void appThreats(ArrayList<AppThreat> list) {
            apps = list;
        }

        @Override
        public void appInstallationStatusChanged(String packageName, boolean installed) {
        }

        @Override
        public void networkThreats(ArrayList<NetworkThreat> list) {
            network = list;
        }

        @Override
        public void deviceThreats(ArrayList<DeviceThreat> list) {
            device = list;
        }
    }
}
