// Stand-in for Realm's Sort (io.realm, in-memory replacement; the real library needs native code).
package io.realm;

public enum Sort {
    DESCENDING
}
