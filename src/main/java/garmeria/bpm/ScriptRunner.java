/*
 * Runs a named JavaScript function through the javax.script engine registered as "JavaScript".
 * Each call looks up an engine from one shared manager, exposes a console when the arguments allow
 * it, evaluates the script so its functions are defined, then invokes the named function with the
 * same arguments and returns its result. Errors are logged and rethrown.
 */
package garmeria.bpm;

import java.io.Reader;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.apache.log4j.Logger;

/**
 * ScriptRunner - Useful utility for execution "untrusted" scripts inside
 * and open sandbox.
 *
 */
public class ScriptRunner {

    private static Logger log = Logger.getLogger(ScriptRunner.class);

    /**
     * Created with this class's class loader so engine factories are found through it; shared by
     * every call.
     */
    private static transient ScriptEngineManager manager = new ScriptEngineManager(ScriptRunner.class.getClassLoader());

    public static final Object execute(String script, String functionName,
                                       Object... args)
            throws Exception {
        ScriptEngine engine = manager.getEngineByName("JavaScript");
        injectConsole(engine, functionName, args);
        try {
            engine.eval(script);
            // The engine has to implement Invocable; otherwise the cast throws, and that is logged
            // and rethrown like a script error.
            Invocable inv = (Invocable) engine;
            return (inv.invokeFunction(functionName, args));
        } catch (Exception e) {
            log.error(e);
            throw e;
        }
    }

    public static final Object execute(Reader reader, String functionName,
                                       Object... args)
            throws Exception {
        ScriptEngine engine = manager.getEngineByName("JavaScript");
        injectConsole(engine, functionName, args);
        try {
            engine.eval(reader);
            Invocable inv = (Invocable) engine;
            return (inv.invokeFunction(functionName, args));
        } catch (Exception e) {
            log.error(e);
            throw e;
        }
    }

    /**
     * Binds the process manager's console as "console" when the first argument is a Token or the
     * second a TaskInstance, tagging it with the function name; otherwise no console is bound.
     */
    private static void injectConsole(ScriptEngine engine, String functionName,
                                      Object... args) throws Exception {

        // Inject the console object to allow for scripts access to a simple logger
        if (args.length > 0 && args[0] instanceof Token) {
            ProcessManager pm = ((Token) args[0]).getPm();
            Console console = pm.getConsole();
            console.setSource(functionName);
            engine.put("console", console);
        } else if (args.length > 1 && args[1] instanceof TaskInstance) {
            ProcessManager pm = ((TaskInstance) args[1]).getToken().getPm();
            Console console = pm.getConsole();
            console.setSource(functionName);
            engine.put("console", console);
        }
    }
}
