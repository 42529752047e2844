/*
 * Subclasses call the protected add and orderBy methods to build a WHERE clause, its arguments and
 * an ORDER BY clause, and sel(), args() and order() then hand these to a query on uri(). Each "?"
 * is appended together with its argument, so placeholders and arguments stay in the same order.
 */
package com.zennorex.workspace.lib.database.analysis.provider.base;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base of the generated selections: each add call appends one condition, ANDed with the ones
 * before it, and its values become selection arguments. Enums are compared by ordinal (that is
 * how they are stored), booleans as 1/0 and dates as milliseconds.
 */
public abstract class AbstractSelection<T extends AbstractSelection<?>> {
    private final StringBuilder mSelection = new StringBuilder();
    private final List<String> mSelectionArgs = new ArrayList<>();
    private final StringBuilder mOrderBy = new StringBuilder();

    protected abstract Uri baseUri();

    public Uri uri() {
        return baseUri();
    }

    /**
     * The WHERE clause, or null when no condition was added.
     */
    public String sel() {
        return mSelection.length() == 0 ? null : mSelection.toString();
    }

    public String[] args() {
        // Gives null rather than an empty array when no condition carried a value, for example
        // after only addEquals(col, null), which adds IS NULL and no argument.
        return mSelectionArgs.isEmpty() ? null : mSelectionArgs.toArray(new String[0]);
    }

    /**
     * The ORDER BY clause, or null when no ordering was set.
     */
    public String order() {
        return mOrderBy.length() == 0 ? null : mOrderBy.toString();
    }

    private static String valueOf(Object value) {
        if (value instanceof Enum) return String.valueOf(((Enum<?>) value).ordinal());
        if (value instanceof Boolean) return (Boolean) value ? "1" : "0";
        if (value instanceof Date) return String.valueOf(((Date) value).getTime());
        return String.valueOf(value);
    }

    private void start() {
        // Only conditions after the first get the joiner: addEquals("a", {1}) and then
        // addGreaterThan("b", 2) give "a=?", and then "a=? AND b>?".
        if (mSelection.length() > 0) mSelection.append(" AND ");
    }

    private void addEquality(String column, Object[] value, boolean not) {
        start();
        mSelection.append(column);
        // A null array or a single null value becomes IS NULL or IS NOT NULL with no argument,
        // because "= NULL" matches no row in SQL.
        if (value == null || (value.length == 1 && value[0] == null)) {
            mSelection.append(not ? " IS NOT NULL" : " IS NULL");
        } else if (value.length > 1) {
            mSelection.append(not ? " NOT IN (" : " IN (");
            for (int i = 0; i < value.length; i++) {
                mSelection.append(i == 0 ? "?" : ",?");
                mSelectionArgs.add(valueOf(value[i]));
            }
            mSelection.append(")");
        } else {
            // A single non-null value gives "col=?" or "col<>?". An empty array also reaches this
            // branch and throws ArrayIndexOutOfBoundsException on value[0].
            mSelection.append(not ? "<>?" : "=?");
            mSelectionArgs.add(valueOf(value[0]));
        }
    }

    protected void addEquals(String column, Object[] value) {
        addEquality(column, value, false);
    }

    protected void addNotEquals(String column, Object[] value) {
        addEquality(column, value, true);
    }

    /**
     * One LIKE per value, ORed together; prefix and suffix are the wildcards put around each.
     */
    private void addLike(String column, String[] values, String prefix, String suffix) {
        start();
        // The parentheses keep the ORs together when further conditions are ANDed, as in "a=? AND
        // (b LIKE ? OR b LIKE ?)".
        mSelection.append("(");
        for (int i = 0; i < values.length; i++) {
            mSelection.append(i == 0 ? "" : " OR ").append(column).append(" LIKE ?");
            // The wildcards are put into the bound argument and not into the SQL, so
            // addContains(col, {"ab"}) binds "%ab%".
            mSelectionArgs.add(prefix + values[i] + suffix);
        }
        mSelection.append(")");
    }

    protected void addLike(String column, String[] values) {
        addLike(column, values, "", "");
    }

    protected void addContains(String column, String[] values) {
        addLike(column, values, "%", "%");
    }

    protected void addStartsWith(String column, String[] values) {
        addLike(column, values, "", "%");
    }

    protected void addEndsWith(String column, String[] values) {
        addLike(column, values, "%", "");
    }

    private void addComparison(String column, String operator, Object value) {
        start();
        mSelection.append(column).append(operator).append("?");
        mSelectionArgs.add(valueOf(value));
    }

    protected void addGreaterThan(String column, Object value) {
        addComparison(column, ">", value);
    }

    protected void addGreaterThanOrEquals(String column, Object value) {
        addComparison(column, ">=", value);
    }

    protected void addLessThan(String column, Object value) {
        addComparison(column, "<", value);
    }

    protected void addLessThanOrEquals(String column, Object value) {
        addComparison(column, "<=", value);
    }

    protected void orderBy(String column, boolean desc) {
        // Each further call adds a secondary sort key after a comma: ("name", false) and then
        // ("time", true) give "name, time DESC".
        if (mOrderBy.length() > 0) mOrderBy.append(", ");
        mOrderBy.append(column).append(desc ? " DESC" : "");
    }

    /**
     * Boxes each long into an Object so that arrays of ids can be passed to addEquals and
     * addNotEquals, which take Object[].
     */
    protected Object[] toObjectArray(long... array) {
        Object[] res = new Object[array.length];
        for (int i = 0; i < array.length; i++) {
            res[i] = array[i];
        }
        return res;
    }
}
