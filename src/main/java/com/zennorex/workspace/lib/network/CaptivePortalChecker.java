/*
 * Detects a captive portal by fetching an endpoint that normally answers 204 with no body; a
 * non-empty body with any other status is treated as interception.
 */
package com.zennorex.workspace.lib.network;

import com.zennorex.workspace.lib.utils.BetterURLLoader;

import java.io.IOException;
import java.net.HttpURLConnection;

public class CaptivePortalChecker {

    private final static String CAPTIVE_PORTAL_CHECK_URL =
            "http://clients3.google.com/generate_204";

    public boolean check() {
        boolean captivePortalAPdetected = false;

        try {

            BetterURLLoader.BetterURLLoaderResponse response
                    = BetterURLLoader.Load(CAPTIVE_PORTAL_CHECK_URL, null);

            // A null response and an IOException both yield false, so failing to reach the
            // endpoint is not reported as a portal; an empty body with a non-204 status also gives
            // false.
            if(response == null)
                return captivePortalAPdetected;

            String urlContent = response.response;
            int responseCode = response.responseCode;

            if (urlContent != null && urlContent.length() > 0) {
                if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                    captivePortalAPdetected = true;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return captivePortalAPdetected;
    }
}
