/* Stand-in for Fabric's Kit (crash reporting service, not rebuilt): one service handed to Fabric.with. */
package io.fabric.sdk.android;

public abstract class Kit {
}
