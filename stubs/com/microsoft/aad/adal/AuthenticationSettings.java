/* Stand-in for ADAL's AuthenticationSettings. */
package com.microsoft.aad.adal;

public enum AuthenticationSettings {
    INSTANCE;

    public void setUseBroker(boolean useBroker) {
    }
}
