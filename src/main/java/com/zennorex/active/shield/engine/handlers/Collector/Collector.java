/*
 * Common contract for components that return a list of threats.
 */
package com.zennorex.active.shield.engine.handlers.Collector;

import com.zennorex.active.shield.engine.threat.Threat;

import java.util.ArrayList;

public interface Collector {
    ArrayList<? extends Threat> collectThreats();
}
