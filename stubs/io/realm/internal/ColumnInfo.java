// Stand-in for Realm's ColumnInfo (io.realm, in-memory replacement; the real library needs native
// code): the column indices of one model class.
package io.realm.internal;

import java.util.HashMap;
import java.util.Map;

public class ColumnInfo {
    private final Map<String, Long> indices = new HashMap<>();

    /** Throws IllegalArgumentException when the schema does not hold the class. */
    public ColumnInfo(String className, OsSchemaInfo schemaInfo) {
        OsObjectSchemaInfo info = schemaInfo.getObjectSchemaInfo(className);
        if (info == null) {
            throw new IllegalArgumentException("No schema for class " + className);
        }
        for (String column : info.getColumns()) {
            indices.put(column, (long) indices.size());
        }
    }

    /** -1 for a column the class does not have. */
    public long getColumnIndex(String column) {
        Long index = indices.get(column);
        return index == null ? -1 : index;
    }
}
