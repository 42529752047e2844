package com.zennorex.active.shield.engine.api;

import com.google.gson.annotations.SerializedName;

/**
 * One source of insight on an app. result is JSON text whose shape depends on the source.
 */
public class InsightSource {

    public enum NameEnum {
        @SerializedName("googleplayprocessor")
        GOOGLEPLAYPROCESSOR,
        @SerializedName("virustotal")
        VIRUSTOTAL,
        @SerializedName("deepthinker")
        DEEPTHINKER
    }

    @SerializedName("name")
    private NameEnum name;
    @SerializedName("read_only")
    private Boolean readOnly;
    @SerializedName("result")
    private String result;

    public NameEnum getName() {
        return name;
    }

    public void setName(NameEnum name) {
        this.name = name;
    }

    public void setReadOnly(Boolean readOnly) {
        this.readOnly = readOnly;
    }

    public String getResult() {
        return result;
    }
}
