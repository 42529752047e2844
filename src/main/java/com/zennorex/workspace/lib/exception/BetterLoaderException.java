package com.zennorex.workspace.lib.exception;

/**
 * A failure of a BetterURLLoader request that is neither an I/O nor a JSON error.
 */
public class BetterLoaderException extends Exception {

    public BetterLoaderException(String msg) {
        super(msg);
    }
}
