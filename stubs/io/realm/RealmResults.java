// Stand-in for Realm's RealmResults (io.realm, in-memory replacement; the real library needs
// native code): the objects a query found, at the time it ran.
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RealmResults<E extends RealmModel> extends AbstractList<E> {
    private final Realm realm;
    private final List<E> rows;

    RealmResults(Realm realm, List<E> rows) {
        this.realm = realm;
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    /** A sorted copy; in descending order null values come last. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        if (rows.isEmpty()) return this;
        Field field = RealmStore.field(RealmStore.modelClass(rows.get(0)), fieldName);
        Comparator<E> order = Comparator.comparing(row -> (Comparable) RealmStore.get(field, row),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        List<E> sorted = new ArrayList<>(rows);
        sorted.sort(sortOrder == Sort.DESCENDING ? order.reversed() : order);
        return new RealmResults<>(realm, sorted);
    }

    /** Deletes these objects from the Realm; needs a write transaction. */
    public boolean deleteAllFromRealm() {
        for (E row : rows) {
            realm.remove(row);
        }
        boolean deleted = !rows.isEmpty();
        rows.clear();
        return deleted;
    }
}
