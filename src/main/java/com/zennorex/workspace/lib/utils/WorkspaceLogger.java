package com.zennorex.workspace.lib.utils;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The slf4j loggers write through slf4j-jdk14 to java.util.logging; this sends what reaches its
 * root logger (info and up, unless a level is set) to one log file.
 */
public class WorkspaceLogger {

    private static Handler sFileHandler;

    /**
     * Appends to the given file, which replaces any file set before; null stops file logging.
     */
    public static synchronized void ConfigureLogger(File loggingDirectory) {
        Logger root = Logger.getLogger("");
        if (sFileHandler != null) {
            root.removeHandler(sFileHandler);
            sFileHandler.close();
            sFileHandler = null;
        }
        if (loggingDirectory == null) {
            return;
        }
        try {
            File parent = loggingDirectory.getAbsoluteFile().getParentFile();
            if (parent != null) parent.mkdirs();
            FileHandler handler = new FileHandler(loggingDirectory.getAbsolutePath().replace("%", "%%"), true);
            handler.setFormatter(new SimpleFormatter());
            root.addHandler(handler);
            sFileHandler = handler;
        } catch (IOException e) {
            root.log(Level.WARNING, "can't log to " + loggingDirectory, e);
        }
    }
}
