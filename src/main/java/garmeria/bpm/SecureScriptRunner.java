/*
 * Runs one named JavaScript function under Rhino, with a time-out for each call and a filter that
 * decides which Java classes, fields and methods the script may reach. The Reader overload reads
 * the whole script and passes it to the String overload. That overload adds a print helper and
 * builds a context factory from the filter and time-out. It then builds a scope, adds a console
 * when the arguments carry a Token or TaskInstance, evaluates the script and calls the function. A
 * Java object returned by the function is unwrapped, and the context is exited in a finally block.
 */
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

public class SecureScriptRunner
{
  private static Logger log = Logger.getLogger(SecureScriptRunner.class);
  
  /**
   * Returns what the named function returns, with a NativeJavaObject unwrapped; args go to the
   * function unchanged and in order, and their first two slots also decide whether a console is
   * exposed. Throws if evaluation fails or if functionName is not bound to a function after the
   * script runs.
   */
  public static Object execute(String script, long timeOutMs, String functionName, Object... args) throws Exception
  {
    script = " function print(msg) { java.lang.System.out.print(msg) }; " + script;
    
    // a factory of its own for each call, with this call's time-out
    ContextFactory factory = new SandboxContextFactory(new SandboxShutter()
            {
              // Rules are checked in order and the first match decides; names are compared as
              // fully qualified strings.
              public boolean allowClassAccess(final Class<?> type) 
              {
                log.debug("class access: class=" + type.getName());
                
                // don't allow low-level stuff
                if (type.getName().equals("java.lang.SecurityManager")) return false;
                if (type.getName().equals("java.lang.Runtime")) return false;
                // startsWith also covers every class whose name begins with java.lang.Process,
                // such as java.lang.ProcessBuilder.
                if (type.getName().startsWith("java.lang.Process")) return false;
                if (type.getName().equals("java.lang.Thread")) return false;
                if (type.getName().equals("java.lang.ThreadLocal")) return false;
                if (type.getName().equals("java.lang.Runnable")) return false;
                if (type.getName().equals("java.net.Socket")) return false;
                
                // don't allow GARMERIA internals
                if (type.getName().equals("garmeria.bpm.ScriptRunner")) return false;
                if (type.getName().equals("garmeria.bpm.OpenScriptRunner")) return false;
                if (type.getName().equals("garmeria.bpm.SecureScriptRunner")) return false;
                if (type.getName().equals("garmeria.ScriptRunner")) return false;
                if (type.getName().equals("garmeria.OpenScriptRunner")) return false;
                if (type.getName().equals("garmeria.SecureScriptRunner")) return false;
                if (type.getName().equals("garmeria.Repositories")) return false;
                if (type.getName().equals("garmeria.config.ConfigClient")) return false;
                if (type.getName().equals("garmeria.scheduler.NotificationJobScheduler")) return false;
                
                // don't allow file and resource access
                if (type.getName().startsWith("java.io.File")) return false;
                if (type.getName().equals("java.io.RandomAccessFile")) return false;
                if (type.getName().startsWith("java.nio.file.")) return false;
                
                // don't allow reflection
                if (type.getName().startsWith("java.lang.Class")) return false;
                if (type.getName().startsWith("java.lang.reflect")) return false;
                
                // don't allow sql classes except for java.sql.Timestamp and java.sql.Time
                if ((!type.getName().startsWith("java.sql")) && (!type.getName().startsWith("javax.sql")))
                {
                  // not a sql class, checked further below
                }
                else if ((type.getName().equals("java.sql.Timestamp")) || (type.getName().equals("java.sql.Time")))
                {
                  return true;
                }
                else
                {
                  return false;
                }
                if (type.getName().startsWith("com.mysql.")) return false;
                if (type.getName().startsWith("org.postgresql.")) return false;
                
                // don't allow low-level java.net.* access
                if (type.getName().startsWith("java.net."))
                {
                  if (type.getName().equals("java.net.Socket")) return false;
                  if (type.getName().equals("java.net.ServerSocket")) return false;
                  if (type.getName().equals("java.net.URLClassLoader")) return false;
                  if (type.getName().equals("java.net.MulticastSocket")) return false;
                }
                
                // Any name not matched above is allowed, so a class added to the classpath is
                // reachable unless a rule for it is added here.
                return true;
              }

              public boolean allowFieldAccess(final Class<?> type, final Object instance, final String fieldName) 
              {
                log.debug("field access: class=" + type.getName() + ", field=" + fieldName);
                
                // don't touch hidden GARMERIA Config.
                if (type.getName().equals("garmeria.bpm.Config")) return false;

                return true;
              }

              // Each branch compares the exact class name, so it applies only to that name. Config
              // works the other way round: getGarmeriaIdentityManagerSession is its only allowed
              // method and every other name returns false.
              public boolean allowMethodAccess(final Class<?> type, final Object instance, final String methodName) 
              {
                log.debug("method access: class=" + type.getName() + ", method=" + methodName);
                
                if (type.getName().equals("garmeria.Repository"))
                {
                  // don't touch hidden methods
                  if (methodName.equals("getConnection")) return false;
                  if (methodName.equals("getProperty")) return false;
                }
                else if (type.getName().equals("garmeria.bpm.ProcessManager"))
                {
                  // don't touch hidden methods
                  if (methodName.equals("getIm")) return false;
                }
                else if (type.getName().equals("garmeria.Session"))
                {
                  // don't touch hidden methods
                  if (methodName.equals("getConnection")) return false;
                }
                else if (type.getName().equals("garmeria.bpm.Config"))
                {
                  // don't touch hidden methods except for getGarmeriaIdentityManagerSession()
                  if (methodName.equals("getGarmeriaIdentityManagerSession")) return true;
                  else return false;
                }
                return true;
              }
              
              public boolean allowStaticFieldAccess(final Class<?> type, final String fieldName)
              {
                log.debug("static field access: class=" + type.getName() + ", field=" + fieldName);
                
                // don't allow access to System except for System.out and System.err
                if (type.getName().equals("java.lang.System"))
                {
                  // Example: System.out and System.err pass, while System.in or any other static
                  // field of System returns false; static fields of other classes all pass.
                  if ((!fieldName.equals("out")) && (!fieldName.equals("err")))
                  {
                    return false;
                  }
                }
                return true;
              }

              @Override
              public boolean allowStaticMethodAccess(final Class<?> type, final String methodName) 
              {
                log.debug("static method access: class=" + type.getName() + ", method=" + methodName);
                
                // Every static method of System is refused. For Thread, Class and ProcessManager
                // only the one named method is refused, and the rest fall through to true.
                if (type.getName().equals("java.lang.System"))
                {
                  return false;
                }
                else if (type.getName().equals("java.lang.Thread"))
                {
                  if (methodName.equals("sleep")) return false;
                }
                else if (type.getName().equals("java.lang.Class"))
                {
                  if (methodName.equals("forName")) return false;
                }
                else if (type.getName().equals("garmeria.bpm.ProcessManager"))
                {
                  if (methodName.equals("getAllConfigs")) return false;
                }
                
                
                return true;
              }
            }, timeOutMs);

    // enter context
    Context cx = factory.enterContext();
    
    try
    {
      // The standard objects supply the JavaScript built-ins. The importer top level set as their
      // parent lets the script name Java packages and classes, subject to the class filter.
      Scriptable prototype = cx.initStandardObjects();

      // standard core Java classes can be referred to using the package name
      Scriptable topLevel = new ImporterTopLevel(cx);
      prototype.setParentScope(topLevel);

      // new global scope object
      Scriptable scope = cx.newObject(prototype);
      // A fresh object with the standard scope as prototype becomes the global scope, so the
      // script's top-level declarations, including the function to call, land here.
      scope.setPrototype(prototype);
      
      // add a bpm console if an argument is a Token or TaskInstance
      if (args.length > 0 && args[0] instanceof Token)
      {
        // A Token in the first slot takes precedence; the second slot is checked for a
        // TaskInstance only when the first is not a Token. The console's source is set to
        // functionName before the console is put into scope. When neither slot matches, no console
        // global exists, and a script that uses it fails with a reference error.
        log.info("In Token");
        ProcessManager pm = ((Token)args[0]).getPm();
        Console console = pm.getConsole();
        console.setSource(functionName);
        scope.put("console", scope, Context.toObject(console, scope));
      }
      else if (args.length > 1 && args[1] instanceof TaskInstance)
      {
        log.info("In TaskInstance");
        ProcessManager pm = ((TaskInstance)args[1]).getToken().getPm();
        Console console = pm.getConsole();
        console.setSource(functionName);
        scope.put("console", scope, Context.toObject(console, scope));
      }
      log.info("Done scope");

      // put script into scope
      cx.evaluateString(scope, script, "<" + SecureScriptRunner.class.getSimpleName() + ">", 1, null);

      // invoke function
      Object result = null;
      // When the name is unbound, get returns Scriptable.NOT_FOUND, which is not a Function and
      // leads to the exception below.
      Object fObj = scope.get(functionName, scope);
      if (!(fObj instanceof Function))
      {
        throw new Exception(functionName + " is not a function");
      }
      else
      {
        Function f = (Function) fObj;
        // The global scope serves as both the scope and the this object of the call.
        result = f.call(cx, scope, scope, args);
      }
      // Java objects come back wrapped; unwrapping gives callers the underlying object, while
      // JavaScript values pass through as they are.
      if (result instanceof NativeJavaObject)
      {
        // process the native return type
        result = ((NativeJavaObject)result).unwrap();
      }
      
      log.info("return result");
      return result;
    }
    finally
    {
      // wrap up context
      Context.exit();
    }
  }
  
  /**
   * Reads the entire Reader into memory before delegating; the Reader is left open.
   */
  public static final Object execute(Reader reader, long timeOutMs, String functionName, Object... args) throws Exception
  {
    // read script into string
    String script = IOUtils.toString(reader);
    
    return execute(script, timeOutMs, functionName, args);
  }
}
