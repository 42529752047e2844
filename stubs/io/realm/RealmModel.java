// Stand-in for Realm's RealmModel (io.realm, in-memory replacement; the real library needs native
// code): the type of every stored model object.
package io.realm;

public interface RealmModel {
}
