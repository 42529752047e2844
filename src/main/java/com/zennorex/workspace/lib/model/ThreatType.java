/*
 * Enumerates three threat categories: network, device and application.
 */
package com.zennorex.workspace.lib.model;

public enum ThreatType {
    NETWORK,
    DEVICE,
    APPLICATION
}
