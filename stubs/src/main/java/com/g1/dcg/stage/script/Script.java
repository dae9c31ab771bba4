// Stand-in for the host platform; the class comment says what it replaces.
package com.g1.dcg.stage.script;

/**
 * Stand-in for the host platform's dataflow API: a compiled condition script.
 */
public interface Script {
    Object run() throws ScriptException;
}
