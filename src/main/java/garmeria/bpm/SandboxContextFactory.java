/*
 * Builds Rhino contexts that run in interpreted mode. In these contexts every class, instance
 * member and static member a script reaches is first checked against the SandboxShutter, and a
 * refused member simply looks absent. Each top-level call records its start time, and the
 * instruction observer compares elapsed wall-clock time with timeOutMs, throwing once the limit is
 * passed.
 */
package garmeria.bpm;

import java.lang.reflect.Method;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;

/**
 * SandboxContextFactory - A Rhino ContextFactory whose contexts show scripts only
 * the classes, fields and methods that a SandboxShutter allows, and stop a script
 * that runs longer than the time-out.
 */
public class SandboxContextFactory extends ContextFactory {

  private final SandboxShutter shutter;
  private final long timeOutMs;

  public SandboxContextFactory(SandboxShutter shutter, long timeOutMs) {
    this.shutter = shutter;
    this.timeOutMs = timeOutMs;
  }

  private static class SandboxContext extends Context {
    private long startTime;

    private SandboxContext(ContextFactory factory) {
      super(factory);
    }
  }

  @Override
  protected Context makeContext() {
    SandboxContext cx = new SandboxContext(this);
    // the interpreter counts instructions, so that a long script can be stopped
    cx.setOptimizationLevel(-1);
    // The observer runs about every 10000 instructions, so an overlong script is stopped at the
    // next check rather than at the exact moment the time-out passes.
    cx.setInstructionObserverThreshold(10000);
    // Names are loaded without initializing the class, through this class's loader, and a name
    // that cannot be found is refused instead of raising an error.
    cx.setClassShutter(className -> {
      try {
        return shutter.allowClassAccess(Class.forName(className, false, SandboxContextFactory.class.getClassLoader()));
      } catch (ClassNotFoundException e) {
        return false;
      }
    });
    cx.setWrapFactory(new SandboxWrapFactory());
    return cx;
  }

  /**
   * The clock restarts at each top-level call, so the time-out limits each call into script code,
   * not the whole life of the context.
   */
  @Override
  protected Object doTopCall(Callable callable, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
    ((SandboxContext) cx).startTime = System.currentTimeMillis();
    return super.doTopCall(callable, cx, scope, thisObj, args);
  }

  @Override
  protected void observeInstructionCount(Context cx, int instructionCount) {
    if (System.currentTimeMillis() - ((SandboxContext) cx).startTime > timeOutMs) {
      throw new RuntimeException("BPM: Script ran longer than " + timeOutMs + " ms and was stopped.");
    }
  }

  /**
   * A name counts as a method if any public method, inherited ones included, carries it, whatever
   * its parameters. Otherwise the name is checked as a field.
   */
  private static boolean isMethod(Class<?> type, String name) {
    for (Method m : type.getMethods()) {
      if (m.getName().equals(name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Java objects and classes wrapped through this factory get subclasses that ask the shutter
   * before each member lookup.
   */
  private class SandboxWrapFactory extends WrapFactory {
    @Override
    public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, Class<?> staticType) {
      return new SandboxNativeJavaObject(scope, javaObject, staticType);
    }

    @Override
    public Scriptable wrapJavaClass(Context cx, Scriptable scope, Class<?> javaClass) {
      return new SandboxNativeJavaClass(scope, javaClass);
    }
  }

  private class SandboxNativeJavaObject extends NativeJavaObject {
    private static final long serialVersionUID = 1L;

    private SandboxNativeJavaObject(Scriptable scope, Object javaObject, Class<?> staticType) {
      super(scope, javaObject, staticType);
    }

    @Override
    public Object get(String name, Scriptable start) {
      // The shutter sees the runtime class, not the declared static type, so a subtype's members
      // are judged against the subtype.
      Class<?> type = javaObject.getClass();
      boolean allowed = isMethod(type, name) ? shutter.allowMethodAccess(type, javaObject, name)
          : shutter.allowFieldAccess(type, javaObject, name);
      // A refused member returns NOT_FOUND, which a script reads as undefined rather than as an
      // error.
      return allowed ? super.get(name, start) : NOT_FOUND;
    }
  }

  private class SandboxNativeJavaClass extends NativeJavaClass {
    private static final long serialVersionUID = 1L;

    private SandboxNativeJavaClass(Scriptable scope, Class<?> javaClass) {
      super(scope, javaClass);
    }

    @Override
    public Object get(String name, Scriptable start) {
      // Static members are judged against the wrapped class itself.
      Class<?> type = getClassObject();
      boolean allowed = isMethod(type, name) ? shutter.allowStaticMethodAccess(type, name)
          : shutter.allowStaticFieldAccess(type, name);
      return allowed ? super.get(name, start) : NOT_FOUND;
    }
  }

}
