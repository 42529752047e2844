/*
 * Builds a VPNPolicy from stored preferences and the blocked rules held in the database.
 * loadVPNPolicy starts a rules query, and when the database reports the rules, getVPNPolicy
 * assembles the policy and hands it to the listener. Blocked IPs are not passed as strings but
 * written by prepareBlockedIPFile to a private binary file whose path goes into the policy.
 */
package com.zennorex.smartblocker.utils;

import android.content.Context;

import com.zennorex.smartblocker.features.activeshield.ASAPI;
import com.zennorex.smartblocker.service.Database;
import com.zennorex.smartblocker.service.Preferences;
import com.belbefen.poseidon.traffic.endpoint.policy.VPNPolicy;
import com.socks.library.KLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class VPNUtils {
    public static void loadVPNPolicy(Context context, VPNPolicyLoadListner listener) {
        // Only onLoadRules delivers a policy; onCompleted is ignored, so the listener is not
        // called if the database never reports rules.
        Database.getInstance().getAllRules(new Database.DBListener() {
            @Override
            public void onCompleted(boolean success, Object data) {
            }

            @Override
            public void onLoadRules(String[] blockedIps, String[] blockedURLS) {
                listener.onLoad(getVPNPolicy(context, blockedIps, blockedURLS));
            }
        });
    }

    private static VPNPolicy getVPNPolicy(Context context, String[] blockedIps, String[] blockedURLS) {
        String dnsServer = Preferences.getDNSHttpsServer();
        String deviceUDID = Preferences.getDeviceUDID();
        String userId = Preferences.getASUserId();
        String companyId = Preferences.getASWorkspaceCompanyId();

        // Both ids must be non-null to be appended; e.g. "/dns-query" with cid 7 and udid abc
        // becomes "/dns-query?cid=7&udid=abc", while a URL already holding "?" gets
        // "&cid=7&udid=abc" instead.
        if (companyId != null && deviceUDID != null) {
            String params = "cid=" + companyId + "&udid=" + deviceUDID;
            if (dnsServer.contains("?")) {
                dnsServer = dnsServer + "&" + params;
            } else {
                dnsServer = dnsServer + "?" + params;
            }
        }

        VPNPolicy vpnPolicy = new VPNPolicy();
        vpnPolicy.setDnsEntries(new String[]{"8.8.8.8"});
        vpnPolicy.setBlockedURLS(blockedURLS);
        vpnPolicy.setBlockedIpsFile(prepareBlockedIPFile(context, blockedIps));
        vpnPolicy.setAccount(userId);
        vpnPolicy.setDeviceId(deviceUDID);
        vpnPolicy.setAllowedToSendTraffic(false);
        vpnPolicy.setDecryptSSLTraffic(false);
        vpnPolicy.setUserId(userId);
        vpnPolicy.setSecureDNSAddress(dnsServer);
        vpnPolicy.setAllowedToSendTraffic(false);
        vpnPolicy.setSendTrafficImmediately(false);
        vpnPolicy.setTrafficEndpointUrl(ASAPI.shared().getTenantUrl());
        vpnPolicy.setDebugLevel(VPNPolicy.DebugLevel.DEBUG_MAX);

        vpnPolicy.setByPassSSLDecryptionForDomains(DEFAULT_BY_PASS_DECRYPTION_DOMAINS);
        return vpnPolicy;
    }

    private static final String[] DEFAULT_BY_PASS_DECRYPTION_DOMAINS = {
            "vendor-one.example",
            "vendor-two.example",
            "twitter.com",
            "twimg.com",
            "facebook.com",
            "vendor-three.example",
            "sonymobile.com",
            "samsung.com",
            "googleapis.com"
    };

    public static long ipToLong(String ipAddress) {
        long result = 0;
        String[] ipAddressInArray = ipAddress.split("\\.");
        for (int i = 3; i >= 0; i--) {
            long ip = Long.parseLong(ipAddressInArray[3 - i]);
            result |= ip << (i * 8);
        }
        return result;
    }

    private static final String IP_FILE = "ip_file";

    private static String prepareBlockedIPFile(Context context, String[] ips) {
        long[] ipValues = new long[ips.length];
        for (int i = 0; i < ips.length; i++) {
            ipValues[i] = VPNUtils.ipToLong(ips[i]);
        }
        // Sorting the longs orders the addresses by unsigned 32-bit value, since each is
        // non-negative.
        Arrays.sort(ipValues);
        // Each address is written as 4 little-endian bytes of its low 32 bits, replacing any
        // earlier file; an IOException is only logged.
        try (FileOutputStream fos = new FileOutputStream(context.getFileStreamPath(IP_FILE))) {
            for (long ip : ipValues) {
                fos.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) ip).array());
            }
        } catch (IOException e) {
            KLog.e(e);
        }

        String file = null;
        // Returns the file's absolute path if it exists after writing, otherwise null.
        if (context.getFileStreamPath(IP_FILE).exists()) {
            file = context.getFileStreamPath(IP_FILE).getAbsolutePath();
        }
        return file;
    }

    public interface VPNPolicyLoadListner {
        public void onLoad(VPNPolicy policy);
    }
}
