// Stand-in for Realm's RealmQuery (io.realm, in-memory replacement; the real library needs native
// code): filters over the stored objects of one class, all of which must match.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Conditions are kept as predicates and tested only when findAll, findFirst or count scans the
 * class's objects in insertion order; findAll gives a fixed list that misses later writes, unlike
 * Realm, whose RealmResults update live.
 */
public class RealmQuery<E extends RealmModel> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<RealmModel>> filters = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return filter(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return filter(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return filter(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return filter(fieldName, v -> !same(v, value));
    }

    public RealmQuery<E> in(String fieldName, Integer[] values) {
        return filter(fieldName, v -> {
            for (Integer value : values) {
                if (same(v, value)) return true;
            }
            return false;
        });
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return filter(fieldName, v -> v != null && ((Number) v).longValue() > value);
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return filter(fieldName, v -> v != null && v.toString().contains(value));
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, matches(Integer.MAX_VALUE));
    }

    /** The first match in insertion order, or null. */
    public E findFirst() {
        List<E> first = matches(1);
        return first.isEmpty() ? null : first.get(0);
    }

    public long count() {
        return matches(Integer.MAX_VALUE).size();
    }

    private RealmQuery<E> filter(String fieldName, Predicate<Object> test) {
        Field field = RealmStore.field(clazz, fieldName);
        filters.add(row -> test.test(RealmStore.get(field, row)));
        return this;
    }

    private static boolean same(Object stored, Number value) {
        if (stored instanceof Number && value != null) {
            return ((Number) stored).longValue() == value.longValue();
        }
        return Objects.equals(stored, value);
    }

    private List<E> matches(int limit) {
        List<E> rows = new ArrayList<>();
        for (RealmModel row : realm.table(clazz)) {
            if (rows.size() >= limit) break;
            if (filters.stream().allMatch(f -> f.test(row))) rows.add(clazz.cast(row));
        }
        return rows;
    }
}
