package garmeria.bpm;

import java.io.Reader;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;

/**
 * OpenScriptRunner - Useful utility for execution "untrusted" scripts inside
 * and open sandbox. This implementation will execute any script passed to it.
 */
public class OpenScriptRunner {

    private static Logger log = Logger.getLogger(OpenScriptRunner.class);

    /**
     * Evaluates the script, then calls functionName with args and returns its result. Each call
     * builds a fresh context and scope, so nothing carries over between scripts; no timeout
     * applies here.
     */
    public static final Object execute(String script, String functionName,
                                       Object... args)
            throws Exception {
        // Define a "print" function that writes to standard output
        String fullScript = " function print(msg) { java.lang.System.out.print(msg) }; " + script;

        // Create and enter a Context. The Context stores information
        // about the execution environment of a script.
        Context cx = new ContextFactory().enterContext();
        try {
            // Initialize the standard objects (Object, Function, etc.)
            // This must be done before scripts can be executed. Returns
            // a scope object that we use in later calls.
            Scriptable prototype = cx.initStandardObjects();

            // create a new top level scope object from the global scope
            Scriptable topLevel = new ImporterTopLevel(cx);
            // ImporterTopLevel as parent scope gives the script importPackage and importClass.
            prototype.setParentScope(topLevel);
            Scriptable scope = cx.newObject(prototype);

            // Set the prototype of the object
            scope.setPrototype(prototype);

            // put the console object in
            if (args.length > 0 && args[0] instanceof Token) {
                ProcessManager pm = ((Token) args[0]).getPm();
                Console console = pm.getConsole();
                console.setSource(functionName);
                scope.put("console", scope, Context.toObject(console, scope));
            } else if (args.length > 1 && args[1] instanceof TaskInstance) {
                ProcessManager pm = ((TaskInstance) args[1]).getToken().getPm();
                Console console = pm.getConsole();
                console.setSource(functionName);
                scope.put("console", scope, Context.toObject(console, scope));
            }

            // Now evaluate the script string in the given scope
            Object result = cx.evaluateString(scope, fullScript,
                    "<OpenScriptRunner>", 1, null);
            Object fObj = scope.get(functionName, scope);
            // A script that lacks the function fails here, after its top-level code has already
            // run.
            if (!(fObj instanceof Function)) {
                throw new Exception(functionName + " is not a function");
            }
            Function f = (Function) fObj;
            result = f.call(cx, scope, scope, args);
            // Unwrapping lets callers cast the result directly, e.g. Flow casts it to Boolean.
            if (result instanceof NativeJavaObject) {
                // unwrap the wrapped java object
                result = ((NativeJavaObject) result).unwrap();
            }
            return result;
        } finally {
            Context.exit();
        }
    }

    public static final Object execute(Reader reader, String functionName,
                                       Object... args)
            throws Exception {
        String script = IOUtils.toString(reader);
        return execute(script, functionName, args);
    }
}
