/*
 * Holds the settings for an upload (user, device, tenant, bucket and five credential values:
 * account ID, identity pool, two role names and region) and lets them travel between Android
 * components as a Parcelable. Instances are made only through Builder, whose chained setters fill
 * fields that the private constructor then copies. writeToParcel and CREATOR must agree on order.
 * Both handle device, user, tenant and bucket, then account, identity pool, unauthenticated role,
 * authenticated role and region. Inserting or reordering a field in one without the other shifts
 * every later value into the wrong slot.
 */
package com.zennorex.active.shield.engine.upload;

import android.os.Parcel;
import android.os.Parcelable;

public class APKUploader implements Parcelable {

    private String userID;
    private String deviceID;
    private String tenant;
    private String identityPool;
    private String unAuthenticatedRole;
    private String authenticatedRole;
    private String accountId;
    private String bucket;
    private String region;


    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getIdentityPool() {
        return identityPool;
    }

    public void setIdentityPool(String identityPool) {
        this.identityPool = identityPool;
    }

    public String getUnAuthenticatedRole() {
        return unAuthenticatedRole;
    }

    public void setUnAuthenticatedRole(String unAuthenticatedRole) {
        this.unAuthenticatedRole = unAuthenticatedRole;
    }

    public String getAuthenticatedRole() {
        return authenticatedRole;
    }

    public void setAuthenticatedRole(String authenticatedRole) {
        this.authenticatedRole = authenticatedRole;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * Copies all nine Builder fields. A field left unset on the builder stays null here, and
     * writeString/readString carry null through a Parcel unchanged.
     */
    private APKUploader(Builder builder){
        this.userID = builder.userID;
        this.deviceID = builder.deviceID;
        this.tenant = builder.tenant;
        this.bucket = builder.bucket;
        this.accountId = builder.accountId;
        this.identityPool = builder.identityPool;
        this.unAuthenticatedRole = builder.unAuthenticatedRole;
        this.authenticatedRole = builder.authenticatedRole;
        this.region = builder.region;
    }

    /**
     * Returns 0 because only strings are written, no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Device ID goes first and user ID second, the reverse of the field declarations.
        // createFromParcel reads in this same order.
        dest.writeString(deviceID);
        dest.writeString(userID);
        dest.writeString(tenant);
        dest.writeString(bucket);
        dest.writeString(accountId);
        dest.writeString(identityPool);
        dest.writeString(unAuthenticatedRole);
        dest.writeString(authenticatedRole);
        dest.writeString(region);
    }

    public static final Creator CREATOR =
            new Creator() {

                @Override
                public APKUploader createFromParcel(Parcel source) {

                    Builder builder = new Builder();

                    builder.withDevice(source.readString());
                    builder.withUser(source.readString());
                    builder.withTenant(source.readString());
                    builder.bucket(source.readString());
                    // Java evaluates arguments left to right, so the five reads land as accountId,
                    // identityPool, unAuthenticatedRole, authenticatedRole and region, matching
                    // the last five writes in writeToParcel.
                    builder.s3Credentials(source.readString(), source.readString(),source.readString(),
                            source.readString(),source.readString());

                    return  builder.build();
                }

                public APKUploader[] newArray(int size) {
                    return new APKUploader[size];
                }
            };

    /**
     * Each setter returns the same builder instance. build accepts any subset of values set and
     * leaves the rest null.
     */
    public static class Builder {

        private String userID;
        private String deviceID;
        private String tenant;
        private String identityPool;
        private String unAuthenticatedRole;
        private String authenticatedRole;
        private String accountId;
        private String bucket;
        private String region;

        public Builder withUser(String user){
            this.userID = user;
            return this;
        }

        public Builder withDevice(String device){
            this.deviceID = device;
            return this;
        }

        public Builder withTenant(String tenant){
            this.tenant = tenant;
            return this;
        }

        public Builder bucket(String bucket){
            this.bucket = bucket;
            return this;
        }

        /**
         * Sets the five credential values together, in the same order as the S3Uploader
         * constructor arguments that follow its Context.
         */
        public Builder s3Credentials(String accountId, String identityPool,
                                     String unAuthenticatedRole, String authenticatedRole, String region){
            this.accountId = accountId;
            this.identityPool = identityPool;
            this. unAuthenticatedRole = unAuthenticatedRole;
            this.authenticatedRole = authenticatedRole;
            this.region = region;
            return this;
        }

        public APKUploader build(){
            return new APKUploader(this);
        }
    }
}
