/*
 * Tests the script runners, both inside a running process and when called directly. The run helper
 * deploys and launches a process whose Action carries the given onEnter and onExecute scripts.
 * With the sandbox on, the tests check which Java calls the secure runner rejects and that endless
 * loops stop at the set time-out. With the default settings, a file check succeeds. A console call
 * in a script must reach the Hazelcast console topic only when it is at or above the log level.
 */
package garmeria.bpm;

import static org.junit.Assert.*;

import garmeria.console.ConsoleMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.Message;
import com.hazelcast.core.MessageListener;

public class ScriptTest extends TestSupport {

  /** Start, an Action whose event handlers run the scripts, a guarded Decision, End. */
  private ActivityInstance run(ProcessManager pm, String onEnter, String onExecute) throws Exception {
    Activity a = activity("Scripted");
    a.addVariable(new Variable("trace", Variable.TYPE_STRING));
    a.addVariable(new Variable("leak", Variable.TYPE_STRING));
    Action action = node(new Action(), "action", true, true);
    action.setOnEnter(onEnter);
    action.setOnExecute(onExecute);
    Decision decision = new Decision();
    flow(a, new Start(), action);
    flow(a, action, decision);
    // The guard lets the token reach End only when trace equals 'set', so a completed instance
    // shows that onEnter ran before the Decision.
    flow(a, decision, new End()).setGuard("function matches(token, flow) { return token.getValue('trace') == 'set'; }");
    pm.deployActivity(a);
    return pm.launch(pm.getActivityByName("Scripted"), "HR1");
  }

  /**
   * Wraps the expression in an execute function with a 1000 ms limit and returns the exception's
   * message; the test fails if the expression runs without throwing.
   */
  private static String refused(Token token, String expression) {
    try {
      SecureScriptRunner.execute("function execute(token, x) { return " + expression + "; }", 1000, "execute", token, "x");
    } catch (Exception e) {
      return e.getMessage();
    }
    fail(expression + " ran in the secure sandbox");
    return null;
  }

  @Test
  public void j15SecureSandboxRefusesWhatTheShutterRefusesAndStopsLongScripts() throws Exception {
    // A second ProcessManager under repo id "secure", with the sandbox on and a 1000 ms script
    // time-out, read from a generated properties file.
    ProcessManager secure = newPm("secure", "repo.script.sandbox", "true", "repo.script.timeout", "1000");
    ActivityInstance ai = run(secure, "function execute(token, action) { token.setValue('trace', 'set'); }",
        "function execute(token, action) { new java.io.File('/tmp').exists(); token.setValue('leak', 'yes'); }");
    assertTrue(ai.isCompleted());
    assertEquals("set", ai.getValue("trace"));
    // The File call in onExecute is rejected, so the later setValue never runs, yet the instance
    // still completes.
    assertNull(ai.getValue("leak"));

    Token token = ai.getRootToken();
    // Printing and reading the service id through the token are allowed, and the service id equals
    // the repo id given to newPm.
    assertEquals("secure", SecureScriptRunner.execute("function execute(token, x) { java.lang.System.out.print(''); "
        + "return token.getAi().getPm().getServiceId(); }", 1000, "execute", token, "x"));
    refused(token, "java.lang.System.exit(3)");
    refused(token, "java.lang.Runtime.getRuntime()");
    refused(token, "new java.io.File('/tmp')");
    refused(token, "new java.lang.ProcessBuilder('true')");
    refused(token, "java.nio.file.Files.exists(java.nio.file.Paths.get('/tmp'))");
    // The config and getIm are rejected even when reached through the token chain that the line
    // above is allowed to use.
    refused(token, "token.getAi().getPm().getConfig().jdbcUrl.length");
    refused(token, "token.getAi().getPm().getIm()");
    long start = System.currentTimeMillis();
    assertTrue(refused(token, "(function() { while (true) {} })()").contains("longer than 1000 ms"));
    // The wall-clock check shows the loop was stopped near its limit rather than after running
    // long.
    assertTrue(System.currentTimeMillis() - start < 10000);
    // each call keeps its own time-out; a function may take no arguments
    try {
      SecureScriptRunner.execute("function execute() { while (true) {} }", 300, "execute");
      fail("an endless script ran");
    } catch (Exception e) {
      assertTrue(e.getMessage().contains("longer than 300 ms"));
    }
    secure.dispose();
  }

  @Test
  public void j15OpenSandboxAndScriptRunner() throws Exception {
    // The default demo repository has no sandbox override, so the File check succeeds and leak
    // becomes "yes".
    ActivityInstance ai = run(pm, "function execute(token, action) { token.setValue('trace', 'set'); }",
        "function execute(token, action) { if (new java.io.File('.').exists()) token.setValue('leak', 'yes'); }");
    assertTrue(ai.isCompleted());
    assertEquals("yes", ai.getValue("leak"));
    // Arguments after the function name are passed to the script function in order, and a call may
    // pass none.
    assertEquals("x:y", ScriptRunner.execute("function join(a, b) { return a + ':' + b; }", "join", "x", "y"));
    assertEquals("x", ScriptRunner.execute("function same(a) { return a; }", "same", "x"));
    assertEquals("none", OpenScriptRunner.execute("function none() { return 'none'; }", "none"));
  }

  @Test
  public void j16ConsolePublishesMessagesUpToTheLogLevel() throws Exception {
    // The listener adds to this list on a Hazelcast thread while the test thread reads it, so the
    // list must be thread-safe.
    final List<ConsoleMessage> received = new CopyOnWriteArrayList<ConsoleMessage>();
    ITopic<ConsoleMessage> topic = Hazelcast.getDefaultInstance().getTopic("garmeria.console.topic");
    MessageListener<ConsoleMessage> listener = new MessageListener<ConsoleMessage>() {
      public void onMessage(Message<ConsoleMessage> message) {
        received.add(message.getMessageObject());
      }
    };
    // The listener is registered before the launch so a message published during the launch cannot
    // be missed.
    topic.addMessageListener(listener);
    try {
      run(pm, "function execute(token, action) { console.info('hello'); console.debug('hidden'); }", null);
      // Waits up to 50 × 100 ms = 5 s for the first message, then 300 ms more so that a wrongly
      // published debug message would arrive before the size check.
      for (int i = 0; i < 50 && received.isEmpty(); i++) {
        Thread.sleep(100);
      }
      Thread.sleep(300);
    } finally {
      // The default Hazelcast instance outlives this test, so the listener is removed even when
      // the run fails.
      topic.removeMessageListener(listener);
    }
    // Only console.info was published; console.debug was below the log level.
    assertEquals(1, received.size());
    ConsoleMessage m = received.get(0);
    assertEquals("demo", m.getServiceId());
    // The source is the name of the script function that made the call.
    assertEquals("execute", m.getSource());
    // The payload arrives as JSON with a type tag around the logged value.
    assertEquals("{\"@type\":\"string\",\"value\":\"hello\"}", m.getMessage());
    assertEquals(3, m.getMessageType());
  }
}
