/* Stand-in for ADAL's token cache. */
package com.microsoft.aad.adal;

public interface ITokenCacheStore {
    void removeAll();
}
