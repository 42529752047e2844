/*
 * Stand-in for the AWS SDK's Region (aws-android-sdk-core), see Regions.
 */
package com.amazonaws.regions;

public final class Region {

    private Region() {
    }

    /** Throws IllegalArgumentException for a name that is no region. */
    public static Region getRegion(String regionName) {
        Regions.fromName(regionName);
        return new Region();
    }
}
