/*
 * Three threat areas; each text equals its constant name, so valueOf parses toString output.
 */
package com.zennorex.active.shield.engine.threat;

public enum ThreatCategory {
    NETWORK("NETWORK"),
    DEVICE("DEVICE"),
    APPLICATION("APPLICATION");

    private final String text;

    ThreatCategory(final String text) {

        this.text = text;
    }

    @Override
    public String toString() {

        return text;
    }
}
