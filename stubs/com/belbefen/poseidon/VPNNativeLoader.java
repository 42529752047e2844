/*
 * Stand-in for the loader of the native DNS/VPN engine (a native library that can't be had here).
 * The real engine reads the tunnel, answers DNS through the links of
 * mobi.zennorex.secdns.ClientLinkProvider (linkCreate/linkSendRequest, replies through its natives
 * invokeStateCallback/invokeReplyCallback) and hands each answered query to
 * ClientLinkProvider.dnsReplyLog as one log line. Nothing is loaded: Java can give those natives
 * no body, so the hand-over of a link's reply to the engine is where this stand-in ends.
 */
package com.belbefen.poseidon;

public final class VPNNativeLoader {

    private VPNNativeLoader() {
    }

    /** Where System.loadLibrary of the engine would be: there is no library to load. */
    public static void load() {
    }
}
