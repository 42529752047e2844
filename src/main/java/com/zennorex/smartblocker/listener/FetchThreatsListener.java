/*
 * Callback pair for a threat fetch that receives a list of threats when it completes or when it is
 * cancelled.
 */
package com.zennorex.smartblocker.listener;

import com.zennorex.active.shield.engine.threat.Threat;

import java.util.List;

public interface FetchThreatsListener {
    public void fetchThreatsCompleted(List<Threat> threatList);

    public void fetchThreatsCancelled(List<Threat> threatList);
}
