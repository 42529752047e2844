/*
 * Severity levels; each text equals its constant name, so valueOf reads toString output back.
 */
package com.zennorex.active.shield.engine.threat;

public enum ThreatSeverity {

    LOW("LOW"), MEDIUM("MEDIUM"), HIGH("HIGH");



    private final String text;

    ThreatSeverity(final String text) {

        this.text = text;
    }

    @Override
    public String toString() {

        return text;
    }


}
