/*
 * Fetches a fixed HTTPS page and compares the SHA-1 of its body with a known digest to tell
 * whether the content was altered in transit.
 */
package com.zennorex.workspace.lib.network;

import com.zennorex.workspace.lib.exception.BetterLoaderException;
import com.zennorex.workspace.lib.utils.BetterURLLoader;
import com.socks.library.KLog;

import java.io.IOException;
import java.net.HttpURLConnection;

public class ContentManipulation {

    public final static String ORIGINAL_RESPONSE_SHA1 = "cf80a4f45e04fe4e1d0bed9c6ac9e355c06cba0c";
    public final static String RAN_CONTENT = "1158549.4158549";

    public static boolean check() throws IOException, BetterLoaderException {
        String serverUrl = "https://benchmark4.threatcheck.example/s2.htm";
        boolean manipulated = false;

        BetterURLLoader.BetterURLLoaderResponse response =
                BetterURLLoader.Load(serverUrl, null);

        if (response.responseCode == HttpURLConnection.HTTP_OK && response.response != null) {

            String serverResponseSigned = BetterURLLoader.sha1(response.response);
            KLog.d("network response (sha1) --> " + serverResponseSigned);
            // Flags manipulation only when the digest differs but the body still contains
            // RAN_CONTENT. A non-200 status, an unrelated page or an unchanged body all give
            // false.
            if (!serverResponseSigned.equals(ORIGINAL_RESPONSE_SHA1) && response.response.contains(RAN_CONTENT))
                manipulated = true;
        }

        return manipulated;
    }
}
