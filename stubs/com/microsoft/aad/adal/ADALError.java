/* Stand-in for ADAL's error codes (the sign-in service is not rebuilt). */
package com.microsoft.aad.adal;

public enum ADALError {
    APP_PACKAGE_NAME_NOT_FOUND,
    BROKER_APP_VERIFICATION_FAILED,
    AUTH_FAILED_NO_TOKEN
}
