/*
 * Stand-in for the AWS SDK's Region (aws-android-sdk-core), see Regions.
 */
package com.amazonaws.regions;

public final class Region {
    private final Regions region;

    private Region(Regions region) {
        this.region = region;
    }

    public static Region getRegion(String regionName) {
        return new Region(Regions.fromName(regionName));
    }

    public String getName() {
        return region.getName();
    }
}
