// Stand-in for Realm's ColumnInfo (io.realm, in-memory replacement; the real library needs native
// code): the column indices of one model class. Objects are stored whole here, so nothing reads it.
package io.realm.internal;

public class ColumnInfo {

    public ColumnInfo(String className, OsSchemaInfo schemaInfo) {
    }
}
