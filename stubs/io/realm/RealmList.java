// Stand-in for Realm's RealmList (io.realm, in-memory replacement; the real library needs native
// code): a list field of a model; stored objects get their own copy of it.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
