/*
 * Checked exception carrying only a message, thrown for invalid analysis request input.
 */
package com.zennorex.workspace.lib.analysis;

public class AnalysisException extends Exception {

    public AnalysisException(String msg) {
        super(msg);
    }
}
