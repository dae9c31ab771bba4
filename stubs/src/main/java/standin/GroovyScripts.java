// Stand-in for the host platform; the class comment says what it replaces.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.groovy.control.CompilationFailedException;

import com.g1.dcg.stage.script.Script;
import com.g1.dcg.stage.script.ScriptException;
import com.g1.dcg.stage.script.ScriptFactory;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

/**
 * Stand-in for the host platform's script engine: runs a condition text as Groovy, with the
 * binding's variables (data, options) read when the script runs. Compiled classes are cached by
 * their text.
 */
public class GroovyScripts implements ScriptFactory {

    private final GroovyShell shell = new GroovyShell();
    private final Map<String, Class<? extends groovy.lang.Script>> compiled = new ConcurrentHashMap<>();

    @Override
    public Script newScript(String scriptText, Map<String, Object> binding) throws ScriptException {
        Class<? extends groovy.lang.Script> type;
        try {
            type = compiled.computeIfAbsent(scriptText, text -> shell.parse(text).getClass());
        } catch (CompilationFailedException e) {
            throw new ScriptException("Script does not compile", e);
        }
        return () -> {
            try {
                groovy.lang.Script script = type.getDeclaredConstructor().newInstance();
                script.setBinding(new Binding(binding));
                return script.run();
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new ScriptException("Script failed", e);
            }
        };
    }
}
