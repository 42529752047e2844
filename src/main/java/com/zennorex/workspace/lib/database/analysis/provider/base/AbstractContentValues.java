package com.zennorex.workspace.lib.database.analysis.provider.base;

import android.content.ContentValues;
import android.net.Uri;

/**
 * Base of the generated content-values wrappers: collects the column values of one row.
 */
public abstract class AbstractContentValues {
    protected final ContentValues mContentValues = new ContentValues();

    /**
     * URI of the table the values are written to.
     */
    public abstract Uri uri();

    public ContentValues values() {
        return mContentValues;
    }
}
