// Stand-in for Realm's OsObjectSchemaInfo (io.realm, in-memory replacement; the real library
// needs native code): the name of a model class and its stored columns.
package io.realm.internal;

import java.util.Arrays;
import java.util.List;

public class OsObjectSchemaInfo {
    private final String className;
    private final List<String> columns;

    public OsObjectSchemaInfo(String className, String... columns) {
        this.className = className;
        this.columns = Arrays.asList(columns);
    }

    public String getClassName() {
        return className;
    }

    public List<String> getColumns() {
        return columns;
    }
}
