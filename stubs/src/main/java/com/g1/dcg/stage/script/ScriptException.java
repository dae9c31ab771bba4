// Stand-in for the host platform; the class comment says what it replaces.
package com.g1.dcg.stage.script;

/**
 * Stand-in for the host platform's dataflow API: a script that does not compile or fails.
 */
public class ScriptException extends Exception {
    private static final long serialVersionUID = 1L;

    public ScriptException(String message, Throwable cause) {
        super(message, cause);
    }
}
