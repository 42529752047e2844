package com.zennorex.workspace.lib.network.monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.zennorex.workspace.lib.WorkspaceApplication;
import com.zennorex.workspace.lib.utils.HttpLoggingInterceptor;
import com.zennorex.workspace.lib.network.malicious.MaliciousIPs;
import com.zennorex.workspace.lib.network.malicious.MaliciousNetworkSQLiteHelper;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.slf4j.LoggerFactory;

/** The malicious-IP list comes from the server, and a live connection to a listed address is found. */
@RunWith(RobolectricTestRunner.class)
public class MaliciousIpsTest {

    /**
     * Counts the table rows whose ip column equals the address, passed as a bound argument.
     */
    private static long listed(SQLiteDatabase db, String ip) {
        return DatabaseUtils.queryNumEntries(db, MaliciousNetworkSQLiteHelper.MAL_TABLE, "ip=?", new String[]{ip});
    }

    @Test
    public void listIsUpdatedAndAConnectionToAListedAddressFound() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WorkspaceApplication.init(context.getPackageName(), null, null, null, null, LoggerFactory.getLogger("workspace"),
                HttpLoggingInterceptor.Level.BODY, null);
        LocalServer server = LocalServer.start(0);
        try (ServerSocket listedHost = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.66"));
             Socket connection = new Socket(listedHost.getInetAddress(), listedHost.getLocalPort());
             Socket accepted = listedHost.accept()) {
            SQLiteDatabase db = new MaliciousNetworkSQLiteHelper(context).getReadableDatabase();
            MaliciousIPs bundled = new MaliciousIPs(context, null);
            bundled.download();
            bundled.updateDB();
            assertEquals(0, listed(db, "127.0.0.77"));
            MaliciousIPs fromServer = new MaliciousIPs(context, server.url() + "workspace/malicious_ips.csv");
            fromServer.download();
            fromServer.updateDB();
            assertEquals(1, listed(db, "127.0.0.77"));
            assertEquals(0, listed(db, "198.51.100.23"));
            // a file that can't be read keeps the rows there are
            File csv = new File(context.getFilesDir(), "mal_ip_csv");
            csv.delete();
            Files.createSymbolicLink(csv.toPath(), Paths.get("/proc/self/mem"));
            // updateDB runs here without a download, so it reads the file in place; the failed
            // read leaves the table as it was.
            fromServer.updateDB();
            assertEquals(1, listed(db, "127.0.0.77"));

            ArrayList<String> remote = new ArrayList<>();
            for (ConnectionInfo info : new ReadTcpConnectionInfo().parse()) {
                // Only the client socket has the listening port as its remote port; the accepted
                // side's remote port is the client's ephemeral port.
                if (info.getRemotePort() == listedHost.getLocalPort()) remote.add(info.getRemoteIpAddress());
            }
            assertTrue(remote.contains("127.0.0.66"));
            // a native IPv6 connection reads as its whole address
            try (ServerSocket host6 = new ServerSocket(0, 1, InetAddress.getByName("::1"));
                 Socket connection6 = new Socket(host6.getInetAddress(), host6.getLocalPort());
                 Socket accepted6 = host6.accept()) {
                ArrayList<InetAddress> remote6 = new ArrayList<>();
                for (ConnectionInfo info : new ReadTcpConnectionInfo().parse()) {
                    // Addresses are compared as InetAddress, so any text form of ::1 matches.
                    if (info.getRemotePort() == host6.getLocalPort()) remote6.add(InetAddress.getByName(info.getRemoteIpAddress()));
                }
                assertTrue(remote6.contains(InetAddress.getByName("::1")));
            }
            remote.add("192.0.2.1");
            String[] ips = remote.toArray(new String[0]);
            CheckMaliciousIps check = new CheckMaliciousIps(context, server.url());
            // checkLocally returns only those inputs that are listed in the SQLite table filled
            // above.
            assertArrayEquals(new String[]{"127.0.0.66"}, check.checkLocally(ips));
            HashMap<String, Boolean> verdicts = check.checkWithServer(ips);
            assertTrue(verdicts.get("127.0.0.66"));
            assertFalse(verdicts.get("192.0.2.1"));
            // Closes the database that the check opened.
            check.closeDB();
        } finally {
            server.stop();
        }
    }
}
