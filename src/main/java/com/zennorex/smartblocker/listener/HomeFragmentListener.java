/*
 * Lets the home screen ask its host to start, stop or fetch threat scans, with results going to a
 * FetchThreatsListener.
 */
package com.zennorex.smartblocker.listener;

public interface HomeFragmentListener {
    public void startScanThreats(FetchThreatsListener listener);

    public void stopScanThreats(FetchThreatsListener listener);

    public void fetchLatestThreats(FetchThreatsListener listener);
}
