/* Stand-in for the AirWatch SDK's exception (the AirWatch agent, a device service, is not rebuilt). */
package com.airwatch.sdk;

public class AirWatchSDKException extends Exception {
    public AirWatchSDKException(String message) {
        super(message);
    }
}
