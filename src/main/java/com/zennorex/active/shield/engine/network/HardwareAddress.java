/*
 * Reads the Linux ARP table at /proc/net/arp in three ways: as a MAC lookup for one IP, as parsed
 * ArpEntry rows, or as raw text. It also tests whether two addresses fall in the same subnet under
 * a netmask. Each reader opens the file afresh, so its result reflects the table at the time of
 * the call.
 */
package com.zennorex.active.shield.engine.network;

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

    private static final String TAG = "HardwareAddress";
    private static final String REQ = "select vendor from oui where mac=?";

    private static final String IP_ADDRESS_PATTERN =
            "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";


    private final static int BUF = 8 * 1024;
    /**
     * Matches an ARP line made of the IP, HW type 0x1, flags 0x2, the MAC (captured), mask "*" and
     * the device. Only rows with exactly that type and those flags are found. The %s is filled
     * with the IP.
     */
    private final static String MAC_RE = "^%s\\s+0x1\\s+0x2\\s+([:0-9a-fA-F]+)\\s+\\*\\s+\\w+$";

    public static String getHardwareAddress(final String ip) {
        // The placeholder is returned unchanged when ip is null, when no row matches, or when the
        // file cannot be read.
        String hw = NetInfo.NOMAC;
        BufferedReader bufferedReader = null;

        try {

            if (ip != null) {
                final Pattern p = Pattern.compile(String.format(MAC_RE, ip.replace(".", "\\.")));
                String line;
                bufferedReader = new BufferedReader(new FileReader("/proc/net/arp"), BUF);

                while ((line = bufferedReader.readLine()) != null) {
                    final Matcher m = p.matcher(line);
                    // The first matching row wins.
                    if (m.matches()) {
                        hw = m.group(1);
                        break;
                    }
                }
            } else {
                Log.e(TAG, "ip is null");
            }
        } catch (IOException e) {
            Log.e(TAG, "Can't open/read file ARP: " + e.getMessage());
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return hw;
    }

    public static ArrayList<ArpEntry> GetARPEntries() {
        ArrayList<ArpEntry> arpList = new ArrayList<>();
        BufferedReader br = null;
        try {
            String line;
            br = new BufferedReader(new FileReader("/proc/net/arp"), BUF);
            int count = 0;
            while ((line = br.readLine()) != null) {
                // Row 0 is the column header line of the file, so it is skipped.
                if (count > 0) {
                    // Splitting on runs of spaces gives the columns IP, HW type, Flags, HW
                    // address, Mask and Device, so indexes 0, 3, 4 and 5 are taken.
                    String[] result = line.split(" +");
                    ArpEntry arpEntry = new ArpEntry();
                    arpEntry.setIp(result[0]);
                    arpEntry.setMacAddress(result[3]);
                    arpEntry.setMask(result[4]);
                    arpEntry.setNetworkInterface(result[5]);
                    arpList.add(arpEntry);
                }
                count++;
            }
        } catch (IOException e) {
            Log.e(TAG, "Can't open/read file ARP: " + e.getMessage());
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return arpList;
    }

    /**
     * Returns the file text with "\n" after each line. On an IOException it returns whatever was
     * read so far, which may be "".
     */
    public static String getArpTable() {
        final StringBuilder builder = new StringBuilder();
        try {
            final BufferedReader br = new BufferedReader(new FileReader(new File("/proc/net/arp")));
            String line;
            while ((line = br.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
            br.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    public static boolean IsSameSubnetNetwork(String firstIp, String secondIp, String netmask) {

        byte[] a;
        byte[] b;
        byte[] n;
        try {
            a = InetAddress.getByName(firstIp).getAddress();
            b = InetAddress.getByName(secondIp).getAddress();
            n = InetAddress.getByName(netmask).getAddress();
        } catch (UnknownHostException e) {
            return false;
        }

        for(int i = 0; i < a.length; i++) {
            if ((a[i] & n[i]) != (b[i] & n[i])) {
                return false;
            }
        }
        return true;
    }
}
