/*
 * Builds ConnectionInfo records from the kernel's /proc/net/tcp and /proc/net/tcp6 tables. parse()
 * reads each file whole, skips its header line and hands each row to the matching reader. A row
 * that throws is logged and skipped, so one bad line does not drop the rest. IPv4 rows come first
 * in the result, and only they carry a timestamp.
 */
package com.zennorex.workspace.lib.network.monitor;

import com.zennorex.workspace.lib.utils.FileUtils;
import com.socks.library.KLog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ReadTcpConnectionInfo {
    private static final String TAG = ReadTcpConnectionInfo.class.getSimpleName();
    private static final String PROC_FILE_IPV4 = "/proc/net/tcp";
    private static final String PROC_FILE_IPV6 = "/proc/net/tcp6";

    public ArrayList<ConnectionInfo> parse() throws IOException {
        ArrayList<ConnectionInfo> lInfos = new ArrayList<ConnectionInfo>();

        // A null result from reading skips that table instead of failing the whole parse.
        String ipv4Table = FileUtils.readFileToString(new File(PROC_FILE_IPV4));

        if (ipv4Table != null) {
            String[] lLines = ipv4Table.split("\n");
            if (lLines.length > 1) {
                for (int i = 1; i < lLines.length; i++) {
                    ConnectionInfo lInfo = null;
                    try {
                        lInfo = readV4Info(lLines[i]);
                        if (lInfo != null && lInfo.getUid() != null) {
                            lInfos.add(lInfo);
                        }
                    } catch (Exception e) {
                        KLog.e(TAG, "", e);
                    }
                }
            }
        }

        String ipv6Table = FileUtils.readFileToString(new File(PROC_FILE_IPV6));

        if (ipv6Table != null) {
            String[] lLines = ipv6Table.split("\n");
            if (lLines.length > 1) {
                for (int i = 1; i < lLines.length; i++) {
                    ConnectionInfo lInfo = null;
                    try {
                        lInfo = readV6Info(lLines[i]);
                        if (lInfo != null && lInfo.getUid() != null) {
                            lInfos.add(lInfo);
                        }
                    } catch (Exception e) {
                        KLog.e(TAG, "", e);
                    }
                }
            }
        }
        return lInfos;
    }

    /**
     * Turns one row of the IPv4 table into a record stamped with the current time.
     */
    private static ConnectionInfo readV4Info(String pLine) {
        Date lTimeStamp = Calendar.getInstance(Locale.US).getTime();

        String[] lLocalIPAndPort = null;
        String[] lRemoteIPAndPort = null;

        String lLocalIP = null;
        String lLocalPort = null;

        String lRemoteIP = null;
        String lRemotePort = null;

        // Rows begin with padding spaces, so element 0 is empty and fields shift by one. Index 2
        // is the local address:port, index 3 the remote address:port, and index 8 the uid.
        String[] lParts = pLine.split("\\s+");

        String lUid = lParts[8];

        // Addresses are eight hex digits holding the 32-bit value in little-endian byte order, so
        // the conversion reads byte pairs from the end. For example, 0100007F becomes 7F,00,00,01,
        // which is 127.0.0.1.
        lLocalIPAndPort = lParts[2].split(":");
        lLocalIP = lLocalIPAndPort[0];
        lLocalPort = lLocalIPAndPort[1];

        lRemoteIPAndPort = lParts[3].split(":");
        lRemoteIP = lRemoteIPAndPort[0];
        lRemotePort = lRemoteIPAndPort[1];

        //Convert local IP
        lLocalIP = Integer.parseInt(lLocalIP.substring(6, 8), 16) + "." + Integer.parseInt(lLocalIP.substring(4, 6), 16)
                + "." + Integer.parseInt(lLocalIP.substring(2, 4), 16) + "." + Integer.parseInt(lLocalIP.substring(0, 2), 16);

        //convert remote IP
        lRemoteIP = Integer.parseInt(lRemoteIP.substring(6, 8), 16) + "." + Integer.parseInt(lRemoteIP.substring(4, 6), 16)
                + "." + Integer.parseInt(lRemoteIP.substring(2, 4), 16) + "." + Integer.parseInt(lRemoteIP.substring(0, 2), 16);

        ConnectionInfo lInfo = new ConnectionInfo(lUid);

        lInfo.setLocalIpAddress(lLocalIP);
        // Ports are plain big hex numbers, so 0050 parses to 80.
        lInfo.setLocalPort(Integer.parseInt(lLocalPort, 16));
        lInfo.setRemoteIpAddress(lRemoteIP);
        lInfo.setRemotePort(Integer.parseInt(lRemotePort, 16));
        lInfo.timeStamp = lTimeStamp;

        return lInfo;
    }

    /**
     * Turns one row of the IPv6 table into a record without a timestamp. IPv4-mapped remotes come
     * out in dotted form, and other remotes in IPv6 text.
     */
    private static ConnectionInfo readV6Info(String pLine) throws UnknownHostException {

        String[] lLocalIPAndPort = null;
        String[] lRemoteIPAndPort = null;

        String lLocalIP = null;
        String lLocalPort = null;

        String lRemoteIP = null;
        String lRemotePort = null;


        String[] lParts = pLine.split("\\s+");

        String lUid = lParts[8];

        lLocalIPAndPort = lParts[2].split(":");
        // The local address is kept as the raw 32-hex-digit string with no conversion.
        lLocalIP = lLocalIPAndPort[0];
        lLocalPort = lLocalIPAndPort[1];

        lRemoteIPAndPort = lParts[3].split(":");
        // Characters 24 to 32 are the last 32-bit word, which holds the IPv4 address of an
        // IPv4-mapped (::ffff:a.b.c.d) remote.
        lRemoteIP = lRemoteIPAndPort[0].substring(24, 32);
        lRemotePort = lRemoteIPAndPort[1];

        // Convert IP
        lRemoteIP = Integer.parseInt(lRemoteIP.substring(6, 8), 16) + "." + Integer.parseInt(lRemoteIP.substring(4, 6), 16)
                + "." + Integer.parseInt(lRemoteIP.substring(2, 4), 16) + "." + Integer.parseInt(lRemoteIP.substring(0, 2), 16);
        // This prefix is the mapped form as the kernel prints it: two zero words, then 0000FFFF
        // with its bytes reversed. Any other prefix replaces the dotted result computed above.
        if (!lRemoteIPAndPort[0].startsWith("0000000000000000FFFF0000")) {
            // A native IPv6 address: all four 32-bit words, each with its bytes reversed as above
            byte[] lAddress = new byte[16];
            for (int i = 0; i < 16; i++) {
                // Byte i comes from word i/4 at reversed position. For i = 5 that is word 1 at
                // byte slot 2, giving offset 8 + 4 = 12.
                int lOffset = (i / 4) * 8 + (3 - i % 4) * 2;
                lAddress[i] = (byte) Integer.parseInt(lRemoteIPAndPort[0].substring(lOffset, lOffset + 2), 16);
            }
            // With 16 bytes getByAddress yields an IPv6 address, and getHostAddress gives its
            // colon-separated text.
            lRemoteIP = InetAddress.getByAddress(lAddress).getHostAddress();
        }

        ConnectionInfo lInfo = new ConnectionInfo(lUid);

        lInfo.setLocalIpAddress(lLocalIP);
        lInfo.setLocalPort(Integer.parseInt(lLocalPort, 16));
        lInfo.setRemoteIpAddress(lRemoteIP);

        // Unlike readV4Info, no timeStamp is set, so these records print an empty time field.
        lInfo.setRemotePort(Integer.parseInt(lRemotePort, 16));
        return lInfo;
    }
}
