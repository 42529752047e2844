/*
 * Turns a URL into lookup strings built from its host, path and query, repeated for each shorter
 * host suffix. Both methods parse the URL and canonicalize it with WHATWG rules, then loop. Each
 * pass adds the full host-path-query string, the same string without the query, and the bare host.
 * When a query exists it also adds the host plus the first path segment. Then the next host is
 * rebuilt from the parsed host with one more leading label dropped. The set version collapses
 * duplicates. The list version keeps generation order, adds trailing-slash variants and may repeat
 * entries.
 */
package com.belbefen.poseidon.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.netpreserve.urlcanon.Canonicalizer;
import org.netpreserve.urlcanon.ParsedUrl;

public class URLUtils {

    public static Set<String> GeneratePossibilitiesOriginal(String url) {
        ParsedUrl parsedUrl = ParsedUrl.parseUrl(url);
        Canonicalizer.WHATWG.canonicalize(parsedUrl);
        String host = parsedUrl.getHost().toString();
        String path = parsedUrl.getPath().toString();
        String query = parsedUrl.getQuery().toString();
        Set<String> candidates = new HashSet<>();
        // Incremented at the start of each pass, so after a pass it equals the number of leading
        // labels the next host omits from the original host.
        int labelsToDrop = 0;
        while (true) {
            labelsToDrop++;
            String fullPath = host + path;
            boolean queryAvailable = !TextUtils.isEmpty(query);
            if (queryAvailable) {
                fullPath = fullPath + "?" + query;
            }
            candidates.add(fullPath);
            if (queryAvailable) {
                candidates.add(host + path);
            }
            candidates.add(host);
            String[] segments = path.split("/", -1);
            String firstSegment;
            // A canonical path starts with "/", so split gives ["", "x", "y"] (["", ""] for the root
            // path) and element 1 is the first segment.
            if (segments.length > 1) {
                firstSegment = segments[1];
            } else {
                firstSegment = segments[0];
            }
            if (queryAvailable) {
                candidates.add(host + "/" + firstSegment);
            }
            // The loop stops once at most one dot remains: "b.example.com" continues and
            // "example.com" stops. A dot-free host such as "localhost" stops after one pass,
            // because indexOf gives -1 and substring(0) is the whole host.
            if (!host.substring(host.indexOf(".") + 1).contains(".")) {
                break;
            } else {
                // Drop the leading labels of the original host, one more per pass
                String[] hostLabels = parsedUrl.getHost().toString().split("\\.");
                StringBuilder newHostBuilder = new StringBuilder();
                for (int index = labelsToDrop; index < hostLabels.length; index++) {
                    newHostBuilder.append(hostLabels[index]);
                    if (index != hostLabels.length - 1) {
                        newHostBuilder.append(".");
                    }
                }
                host = newHostBuilder.toString();
            }
        }
        return candidates;
    }

    /**
     * Runs the same passes as GeneratePossibilitiesOriginal but collects into a list. For path "/"
     * without a query, "a.com/" is added twice, once as the full path and once as host plus slash.
     */
    public static ArrayList<String> GeneratePossibilities(String url) {
        ParsedUrl parsedUrl = ParsedUrl.parseUrl(url);
        Canonicalizer.WHATWG.canonicalize(parsedUrl);
        String host = parsedUrl.getHost().toString();
        String path = parsedUrl.getPath().toString();
        String query = parsedUrl.getQuery().toString();
        ArrayList<String> candidates = new ArrayList<>();
        int labelsToDrop = 0;
        while (true) {
            labelsToDrop++;
            String fullPath = host + path;
            boolean queryAvailable = !TextUtils.isEmpty(query);
            if (queryAvailable) {
                fullPath = fullPath + "?" + query;
            }
            candidates.add(fullPath);
            // Adds the other trailing-slash form of the full string, so "a.com/x" also yields
            // "a.com/x/" and "a.com/x/" also yields "a.com/x".
            if (!fullPath.endsWith("/")) {
                candidates.add(fullPath + "/");
            } else {
                candidates.add(fullPath.substring(0, fullPath.length() - 1));
            }
            if (queryAvailable) {
                candidates.add(host + path);
            }
            candidates.add(host);
            candidates.add(host + "/");
            String[] segments = path.split("/", -1);
            String firstSegment;
            if (segments.length > 1) {
                firstSegment = segments[1];
            } else {
                firstSegment = segments[0];
            }
            // For the root path the first segment is empty, so these add "a.com/" and "a.com//".
            if (queryAvailable) {
                candidates.add(host + "/" + firstSegment);
                candidates.add(host + "/" + firstSegment + "/");
            }
            if (!host.substring(host.indexOf(".") + 1).contains(".")) {
                break;
            } else {
                // Drop the leading labels of the original host, one more per pass
                String[] hostLabels = parsedUrl.getHost().toString().split("\\.");
                StringBuilder newHostBuilder = new StringBuilder();
                for (int index = labelsToDrop; index < hostLabels.length; index++) {
                    newHostBuilder.append(hostLabels[index]);
                    if (index != hostLabels.length - 1) {
                        newHostBuilder.append(".");
                    }
                }
                host = newHostBuilder.toString();
            }
        }
        return candidates;
    }
}
