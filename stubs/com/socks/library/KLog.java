// Stand-in for the KLog logging fork (com.socks.library, not served): each line goes to
// android.util.Log and, once init has run, is appended to KLogger.GetMainLogFile.
package com.socks.library;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Locale;

public class KLog {

    private static final String DEFAULT_TAG = "KLog";
    private static File sLogFile;
    private static String sId;

    /** The five flags of the fork's init are taken but change nothing here. */
    public static void init(Context context, String id, boolean a, boolean b, boolean c,
                            boolean d, boolean e) {
        sId = id;
        sLogFile = KLogger.GetMainLogFile(context.getApplicationContext() != null
                ? context.getApplicationContext() : context);
    }

    public static void d(Object msg) { log(Log.DEBUG, DEFAULT_TAG, text(msg)); }

    public static void d(String tagOrFormat, Object... args) { log(Log.DEBUG, tagOrFormat, args); }

    public static void i(Object msg) { log(Log.INFO, DEFAULT_TAG, text(msg)); }

    public static void i(String tagOrFormat, Object... args) { log(Log.INFO, tagOrFormat, args); }

    public static void e() { log(Log.ERROR, DEFAULT_TAG, "execute"); }

    public static void e(Object msg) { log(Log.ERROR, DEFAULT_TAG, text(msg)); }

    public static void e(String tagOrFormat, Object... args) { log(Log.ERROR, tagOrFormat, args); }

    /**
     * With "{}" or "%" in the first argument it is a format (slf4j or String.format style; a
     * format String.format refuses is logged as it stands, followed by the arguments); otherwise
     * it is the tag and the arguments are the message.
     */
    private static void log(int level, String first, Object... args) {
        if (first == null || args.length == 0) {
            log(level, DEFAULT_TAG, text(first));
        } else if (first.contains("{}")) {
            StringBuilder sb = new StringBuilder(first);
            for (Object arg : args) {
                int at = sb.indexOf("{}");
                if (at < 0) break;
                sb.replace(at, at + 2, text(arg));
            }
            log(level, DEFAULT_TAG, sb.toString());
        } else if (first.contains("%")) {
            String msg;
            try {
                msg = String.format(Locale.US, first, args);
            } catch (IllegalFormatException ife) {
                msg = first + " " + join(args);
            }
            log(level, DEFAULT_TAG, msg);
        } else {
            log(level, first, join(args));
        }
    }

    private static String join(Object[] args) {
        StringBuilder sb = new StringBuilder();
        for (Object arg : args) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(text(arg));
        }
        return sb.toString();
    }

    private static String text(Object o) {
        if (o instanceof Throwable) {
            StringWriter sw = new StringWriter();
            ((Throwable) o).printStackTrace(new PrintWriter(sw));
            return sw.toString();
        }
        return String.valueOf(o);
    }

    private static synchronized void log(int level, String tag, String msg) {
        Log.println(level, tag, msg);
        if (sLogFile == null) return;
        String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter out = new FileWriter(sLogFile, true)) {
            out.write(when + " " + "VDIWE".charAt(Math.max(0, level - 2)) + "/" + tag
                    + (sId != null ? " [" + sId + "]" : "") + ": " + msg + "\n");
        } catch (IOException ignored) {
            // a log line that can't be written is dropped
        }
    }
}
