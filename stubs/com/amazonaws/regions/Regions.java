/*
 * Stand-in for the AWS SDK's Regions (aws-android-sdk-core): the region names the uploads use.
 * The S3/Cognito/TransferUtility stand-in keeps uploads on this machine, so no region is reached.
 */
package com.amazonaws.regions;

public enum Regions {
    US_EAST_1("us-east-1"), US_EAST_2("us-east-2"), US_WEST_1("us-west-1"), US_WEST_2("us-west-2"),
    EU_WEST_1("eu-west-1"), EU_CENTRAL_1("eu-central-1"), AP_SOUTH_1("ap-south-1"),
    AP_SOUTHEAST_1("ap-southeast-1"), AP_NORTHEAST_1("ap-northeast-1");

    private final String name;

    Regions(String name) {
        this.name = name;
    }

    /** Throws IllegalArgumentException for a name that is no region. */
    public static Regions fromName(String regionName) {
        for (Regions region : values()) {
            if (region.name.equals(regionName)) return region;
        }
        throw new IllegalArgumentException("Cannot create enum from " + regionName + " value!");
    }
}
