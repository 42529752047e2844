// Stand-in for Realm's BaseRealm (io.realm, in-memory replacement; the real library needs native
// code): the per-thread context a mediator sets while it builds a proxy; the proxies here read none.
package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.Row;

import java.util.List;

public abstract class BaseRealm {

    static final ThreadLocal<RealmObjectContext> objectContext =
            ThreadLocal.withInitial(RealmObjectContext::new);

    static final class RealmObjectContext {

        void set(BaseRealm realm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue,
                 List<String> excludeFields) {
        }

        void clear() {
        }
    }
}
