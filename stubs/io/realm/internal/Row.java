// Stand-in for Realm's Row (io.realm, in-memory replacement; the real library needs native code).
// Objects are stored whole here, so a row carries nothing.
package io.realm.internal;

public interface Row {
}
