// Stand-in for Realm's RealmObject (io.realm, in-memory replacement; the real library needs
// native code): the base class of the model classes.
package io.realm;

public abstract class RealmObject implements RealmModel {
}
