/* Stand-in for ADAL's AuthenticationSettings. */
package com.microsoft.aad.adal;

public enum AuthenticationSettings {
    INSTANCE;

    private boolean useBroker;

    public void setUseBroker(boolean useBroker) {
        this.useBroker = useBroker;
    }

    public boolean getUseBroker() {
        return useBroker;
    }
}
