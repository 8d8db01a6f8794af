/*
 * Tests deploying, reading back and undeploying activity definitions on the process manager from
 * TestSupport. everyNodeType builds one definition with every node type, five variable types, a
 * sub-activity, flow scripts, a guard and an escalation rule. The first test deploys it both as
 * objects and as JSON to check versioning and undeploy. The second checks that a stored copy
 * survives a JSON round trip field by field.
 */
package garmeria.bpm;

import static org.junit.Assert.*;

import java.io.File;
import java.math.BigDecimal;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class DefinitionTest extends TestSupport {

  /** A definition that holds every node type, a sub-activity, variables and an escalation rule. */
  static Activity everyNodeType() throws Exception {
    Activity a = activity("Every node");
    Variable amount = new Variable("amount", Variable.TYPE_INTEGER);
    amount.setValue(5);
    a.addVariable(amount);
    // amount is read-write on the activity, and read-write and mandatory on the task. The
    // round-trip test reads it back as the task's mandatory variable.
    a.setVariableAsReadWrite(amount);
    Variable due = new Variable("due", Variable.TYPE_DATE);
    // The wait's fixed date below gets this same value, and both are compared after the round
    // trip.
    due.setValue(new Date(86400000L * 20000));
    a.addVariable(due);
    Variable rate = new Variable("rate", Variable.TYPE_DECIMAL);
    rate.setValue(new BigDecimal("12.50"));
    a.addVariable(rate);
    Variable link = new Variable("link", Variable.TYPE_URL);
    link.setValue(new URL("http://127.0.0.1/doc"));
    a.addVariable(link);
    Variable file = new Variable("file", Variable.TYPE_FILE);
    file.setValue(new File("/tmp/doc"));
    a.addVariable(file);
    Start start = new Start();
    Action action = node(new Action(), "action", true, true);
    action.setOnEnter("function execute(token, action) { }");
    Decision decision = new Decision();
    Fork fork = new Fork();
    Join join = new Join();
    Merge merge = new Merge();
    Task task = node(new Task(), "task", false, false);
    task.setGroup("HR");
    task.setSwimlane("lane");
    task.setOnValidate("function validate(token, ti) { }");
    task.setVariableAsReadWrite(amount);
    task.setVariableAsMandatory(amount);
    EscalationRule rule = new EscalationRule();
    rule.setDuration(1000);
    rule.setTargetActor("MGR1");
    rule.setTargetGroup("MGT");
    rule.setOnEscalate("function execute(ei, ti) { }");
    task.addEscalationRule(rule);
    Wait wait = new Wait();
    // estimated durations beyond the int range
    a.setEstimatedDuration(3000000000L);
    action.setEstimatedDuration(3000000000L);
    task.setEstimatedDuration(3000000000L);
    wait.setEstimatedDuration(3000000000L);
    wait.setFixedDate(new Date(86400000L * 20000));
    wait.setLeadTime(10);
    Activity sub = activity("sub");
    Action subAction = node(new Action(), "sub action", true, true);
    // The sub-activity gets its own Start and End, and the parent then flows into it like any
    // other node.
    flow(sub, new Start(), subAction);
    flow(sub, subAction, new End());
    flow(a, start, action);
    flow(a, action, decision).setOnTake("function execute(token, flow) { }");
    // The decision gets one guarded and one unguarded flow, so the round-trip test expects exactly
    // one guard among the top-level flows.
    flow(a, decision, fork).setGuard("function matches(token, flow) { return true; }");
    flow(a, decision, new Final());
    flow(a, fork, task);
    flow(a, fork, wait);
    flow(a, task, join);
    flow(a, wait, join);
    flow(a, join, merge);
    flow(a, merge, sub);
    flow(a, sub, new End());
    return a;
  }

  @Test
  public void j1DeployFromJsonAndObjectsThenUndeploy() throws Exception {
    Activity a = everyNodeType();
    // Deploying the same name three times, once from objects and twice from the same JSON, adds
    // versions 1 to 3 instead of replacing. Each deploy also stores its own sub-activity, hence
    // three 'sub' rows.
    pm.deployActivity(a);
    String json = a.toJSONString();
    pm.deployActivity(json);
    pm.deployActivity(json);
    assertEquals(3, pm.getActivitiesByName("Every node").size());
    Activity latest = pm.getActivityByName("Every node");
    assertEquals(3, latest.getVersion());
    // The latest version gets a new uid instead of reusing the uid of the object deployed first.
    assertFalse(latest.getUid().equals(a.getUid()));
    assertEquals(3, count(pm, "select count(*) from activity where name = 'sub' and is_sub = 1"));
    // getAllActivityNames lists each name once, however many versions exist.
    assertEquals(Arrays.asList("Every node"), pm.getAllActivityNames());

    String v3 = latest.getUid();
    // Redeploying an object read back from the store adds version 4, while the uid that object had
    // still finds version 3.
    pm.deployActivity(latest);
    assertEquals(4, count(pm, "select max(version) from activity where name = 'Every node'"));
    assertEquals(3, pm.getActivityByUid(v3).getVersion());
    pm.undeployActivity("Every node", 4);
    pm.undeployActivity("Every node", 3);
    assertNull(pm.getActivityByNameAndVersion("Every node", 3));
    // With versions 4 and 3 undeployed, the lookup by name falls back to the highest remaining
    // version, 2.
    assertEquals(2, pm.getActivityByName("Every node").getVersion());

    // a removed flow leaves its actions in the activity while other flows connect them
    Activity edited = taskActivity("Edited", "HR1", null);
    Action extra = node(new Action(), "extra", true, true);
    // The instance below gets one open task, and completing that task completes the instance, so
    // the leftover extra action does not hold the run up.
    edited.removeFlow(flow(edited, edited.getFlows().get(0).getTo(), extra));
    pm.deployActivity(edited);
    assertEquals(1, pm.getUncompletedTaskInstancesByActivityInstance(pm.launch(pm.getActivityByName("Edited"), "HR1")).size());
    pm.getUncompletedTaskInstancesByActor("HR1").get(0).complete();
    assertEquals(1, count(pm, "select count(*) from activity_instance where completed = 1"));
  }

  @Test
  public void j2ReadDefinitionsBackAndJsonRoundTrip() throws Exception {
    pm.deployActivity(everyNodeType());
    pm.deployActivity(taskActivity("Other", "HR1", null));
    Activity stored = pm.getActivityByNameAndVersion("Every node", 1);
    assertEquals(stored.getUid(), pm.getActivityByUid(stored.getUid()).getUid());
    assertEquals(Arrays.asList("Every node", "Other"), pm.getAllActivityNames());
    assertEquals(2, pm.getAllActivities().size());

    // fromJSON of toJSONString must give a copy whose own JSON is identical, which checks every
    // serialized field at once.
    Activity copy = ProcessManager.fromJSON(ProcessManager.toJSONString(stored));
    assertEquals(ProcessManager.toJSONString(stored), copy.toJSONString());
    Set<String> types = new HashSet<String>();
    // getChildBaseActionsDeeply descends into the sub-activity, so its Start and End are visited
    // too, and the sub-activity itself shows up as type Activity.
    for (BaseAction ba : pm.getChildBaseActionsDeeply(copy)) {
      types.add(ba.getClass().getSimpleName());
    }
    assertEquals(new HashSet<String>(Arrays.asList("Start", "Action", "Decision", "Fork", "Join", "Merge", "Task", "Wait",
        "Activity", "End", "Final")), types);
    Task task = null;
    Wait wait = null;
    for (BaseAction ba : pm.getChildBaseActionsDeeply(copy)) {
      if (ba instanceof Task) task = (Task) ba;
      if (ba instanceof Wait) wait = (Wait) ba;
    }
    assertEquals("MGR1", task.getEscalationRules().get(0).getTargetActor());
    assertEquals(1000, task.getEscalationRules().get(0).getDuration());
    assertEquals("amount", task.getMandatoryVariables().iterator().next().getName());
    // The value 5 set before deploy comes back from storage.
    assertEquals(5, copy.getVariable("amount").getValue());
    assertEquals(new Date(86400000L * 20000), wait.getFixedDate());
    assertEquals(10, wait.getLeadTime());
    assertEquals(new Date(86400000L * 20000), copy.getVariable("due").getValue());
    assertEquals(new BigDecimal("12.50"), copy.getVariable("rate").getValue());
    // The URL is checked by its string form.
    assertEquals("http://127.0.0.1/doc", copy.getVariable("link").valueAsString());
    assertEquals(new File("/tmp/doc"), copy.getVariable("file").getValue());
    Variable amount = copy.getVariable("amount");
    // valueFromString turns the text 12 into a value of the variable's integer type, and setValue
    // must accept it.
    amount.setValue(amount.valueFromString("12"));
    int guarded = 0;
    for (Flow f : copy.getFlows()) {
      if (f.getGuard() != null) guarded++;
    }
    assertEquals(1, guarded);
  }
}
