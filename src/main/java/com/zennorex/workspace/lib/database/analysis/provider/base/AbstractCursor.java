package com.zennorex.workspace.lib.database.analysis.provider.base;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Base of the generated cursor wrappers: reads columns of the wrapped cursor's current row by
 * name, giving null for SQL NULL.
 */
public abstract class AbstractCursor extends CursorWrapper {

    public AbstractCursor(Cursor cursor) {
        super(cursor);
    }

    public abstract long getId();

    public String getStringOrNull(String colName) {
        int index = getColumnIndexOrThrow(colName);
        return isNull(index) ? null : getString(index);
    }

    public Integer getIntegerOrNull(String colName) {
        int index = getColumnIndexOrThrow(colName);
        return isNull(index) ? null : getInt(index);
    }

    public Long getLongOrNull(String colName) {
        int index = getColumnIndexOrThrow(colName);
        return isNull(index) ? null : getLong(index);
    }
}
