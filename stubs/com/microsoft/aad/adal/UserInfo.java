/* Stand-in for ADAL's UserInfo: the signed-in account. */
package com.microsoft.aad.adal;

public class UserInfo {
    private final String displayableId;

    public UserInfo(String displayableId) {
        this.displayableId = displayableId;
    }

    public String getDisplayableId() {
        return displayableId;
    }
}
