// Stand-in for the host platform; the class comment says what it replaces.
package com.g1.dcg.stage.script;

import java.util.Map;

/**
 * Stand-in for the host platform's dataflow API: compiles a script against a binding of variables.
 */
public interface ScriptFactory {
    Script newScript(String scriptText, Map<String, Object> binding) throws ScriptException;
}
