package com.zennorex.workspace.lib.network;

/**
 * One address of the local network as MapLocalNetwork found it; isAlive is 1 when it answered.
 */
public class Host {
    public String hostname;
    public String ipAddress;
    public int isAlive;
    public String hardwareAddress;
}
