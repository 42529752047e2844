/*
 * Reads the kernel ARP table at /proc/net/arp to look up one MAC address, to list parsed entries
 * or to return the raw text, and compares IPv4 addresses under a netmask. Each reader opens the
 * file afresh, so results reflect the table at call time. I/O errors are logged rather than
 * thrown.
 */
package com.zennorex.workspace.lib.network;

import com.zennorex.active.shield.engine.network.ArpEntry;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HardwareAddress {

    private final static String TAG = "HardwareAddress";

    /**
     * 8 KiB buffer for the BufferedReaders over the ARP file.
     */
    private static final int BUF = 8 * 1024;
    /**
     * Matches one ARP line for the IP inserted through String.format: hardware type 0x1, flags
     * 0x2, a MAC captured in group 1, mask '*' and a device name. Lines with other flags, such as
     * incomplete entries, do not match.
     */
    private static final String MAC_RE = "^%s\\s+0x1\\s+0x2\\s+([:0-9a-fA-F]+)\\s+\\*\\s+\\w+$";
    private static final String REQ = "select vendor from oui where mac=?";
    private static final String IP_ADDRESS_PATTERN =
            "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

    /**
     * Returns NetInfo.NOMAC when the IP is null, when no line matches or when the file cannot be
     * read.
     */
    public static String getHardwareAddress(String ip) {
        String hw = NetInfo.NOMAC;
        BufferedReader bufferedReader = null;

        try {
            if (ip != null) {
                // Dots are escaped so the IP matches literally; an unescaped '.' would match any
                // character.
                String regex = String.format(MAC_RE, ip.replace(".", "\\."));
                Pattern pattern = Pattern.compile(regex);
                bufferedReader = new BufferedReader(new FileReader("/proc/net/arp"), BUF);
                String line;
                Matcher matcher;
                while ((line = bufferedReader.readLine()) != null) {
                    matcher = pattern.matcher(line);
                    if (matcher.matches()) {
                        hw = matcher.group(1);
                        break;
                    }
                }
            } else {
                Log.e(TAG, "ip is null");
            }
        } catch (IOException e) {
            Log.e(TAG, "Can't open/read file ARP: " + e.getMessage());
            return hw;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
        return hw;
    }

    public static ArrayList<ArpEntry> GetARPEntries() {
        ArrayList<ArpEntry> arpList = new ArrayList<ArpEntry>();

        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader("/proc/net/arp"), BUF);
            int i = 0;
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // the first line of /proc/net/arp is the column header
                if(i > 0) {
                    // Splits columns on runs of spaces: 0 is the IP, 3 the hardware address, 4 the
                    // mask and 5 the device. The flags column is not kept, so incomplete entries
                    // are included too.
                    String[] cols = line.split(" +");
                    ArpEntry entry = new ArpEntry();
                    entry.setIp(cols[0]);
                    entry.setMacAddress(cols[3]);
                    entry.setMask(cols[4]);
                    entry.setNetworkInterface(cols[5]);
                    arpList.add(entry);
                }
                i++;
            }

        } catch (IOException e) {
            Log.e(TAG, "Can't open/read file ARP: " + e.getMessage());

        } finally {
            if(bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }

        return arpList;
    }

    /**
     * Returns the whole file including its header line, with one newline per line; on an
     * IOException it returns whatever was read so far.
     */
    public static String getArpTable()
    {
        StringBuilder arpTable = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(new File(
                    "/proc/net/arp")));
            String line;

            while ((line = br.readLine()) != null) {
                arpTable.append(line).append('\n');
            }
            br.close();


        } catch (IOException e) {
            e.printStackTrace();
        }
        return arpTable.toString();
    }

    public static boolean IsSameSubnetNetwork(String ip1, String ip2, String mask) {

        byte[] ip1Bytes;
        byte[] ip2Bytes;
        byte[] maskBytes;

        try {
            ip1Bytes = InetAddress.getByName(ip1).getAddress();
            ip2Bytes = InetAddress.getByName(ip2).getAddress();
            maskBytes = InetAddress.getByName(mask).getAddress();

            for(int i = 0; i < ip1Bytes.length; i++) {
                if((ip1Bytes[i] & maskBytes[i]) != (ip2Bytes[i] & maskBytes[i]))
                    return false;
            }

            return true;
        }
        catch (UnknownHostException e) { }

        return false;
    }
}
