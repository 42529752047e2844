// Stand-in for the KLogger class of the KLog logging fork (not served): where the log files lie.
package com.socks.library;

import android.content.Context;

import java.io.File;

public class KLogger {

    /** The folder of the log files, made when missing; the push handler uploads what it holds. */
    public static File GetLogFileDirectory(Context context) {
        File dir = new File(context.getFilesDir(), "logs");
        dir.mkdirs();
        return dir;
    }

    /** The file KLog appends its lines to. */
    public static File GetMainLogFile(Context context) {
        return new File(GetLogFileDirectory(context), "main.log");
    }
}
