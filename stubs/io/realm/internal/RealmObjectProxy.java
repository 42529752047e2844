// Stand-in for Realm's RealmObjectProxy (io.realm, in-memory replacement; the real library needs
// native code): the mark of a proxy class, whose superclass is the model class.
package io.realm.internal;

import io.realm.RealmModel;

public interface RealmObjectProxy {

    /** A detached copy and the depth at which it was made (createDetachedCopy's cache). */
    class CacheData<E extends RealmModel> {
        public int minDepth;
        public final E object;

        public CacheData(int minDepth, E object) {
            this.minDepth = minDepth;
            this.object = object;
        }
    }
}
