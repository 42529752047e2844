/*
 * One app as sent to and returned by App-Insight: its bundle id, platform, hash, version and
 * binary URL, plus the insight sources. Gson maps each field by its SerializedName key and the
 * platform enum to "android" or "ios".
 */
package com.zennorex.active.shield.engine.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AppWithInsight {

    public enum PlatformEnum {
        @SerializedName("android")
        ANDROID,
        @SerializedName("ios")
        IOS
    }

    @SerializedName("bundle_id")
    private String bundleId;
    @SerializedName("platform")
    private PlatformEnum platform;
    @SerializedName("sha256")
    private String sha256;
    @SerializedName("version")
    private String version;
    @SerializedName("binary_url")
    private String binaryUrl;
    @SerializedName("sources")
    private List<InsightSource> sources = null;

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public void setPlatform(PlatformEnum platform) {
        this.platform = platform;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setBinaryUrl(String binaryUrl) {
        this.binaryUrl = binaryUrl;
    }

    /**
     * Creates the list on first use and returns this, so several sources can be added in one
     * chained call.
     */
    public AppWithInsight addSourcesItem(InsightSource item) {
        if (sources == null) sources = new ArrayList<>();
        sources.add(item);
        return this;
    }

    /** Never null, so a server answer without sources reads as none. */
    public List<InsightSource> getSources() {
        // The fallback is a new, detached list on every call, so items added to it are lost; use
        // addSourcesItem to add sources.
        return sources == null ? new ArrayList<InsightSource>() : sources;
    }
}
