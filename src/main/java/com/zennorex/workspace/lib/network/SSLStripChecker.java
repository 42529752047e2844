/*
 * Fetches a test page over plain HTTP with a 10-second timeout and inspects its links.
 */
package com.zennorex.workspace.lib.network;

import com.socks.library.KLog;

import java.io.IOException;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SSLStripChecker {
    private static final String TAG = "SSLStripChecker";

    public boolean check() {
        boolean hasSSLStrip = false;

        try {
            org.jsoup.nodes.Document doc = Jsoup.parse(new URL("http://pinning-test.example"), 10000);
            Elements links = doc.select("a");

            // A flag is raised only when exactly two links are present and at least one href
            // starts with "http:". A failed fetch is logged and reported as false.
            if (links.size() == 2) {
                for (Element link : links) {
                    // as we are under the threat of modification, we have to check 2 popular URI
                    hasSSLStrip |= link.attr("href").startsWith("http:");
                }
            }
        } catch (IOException e) {
            KLog.e(TAG, "can't check ssl strip", e);
        }

        return hasSSLStrip;
    }
}
