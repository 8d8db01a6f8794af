/*
 * Tests running instances: automatic nodes that run through on launch, abort, monitoring figures,
 * transactions and the launch overloads. append builds a script that adds text to the string
 * variable trace, so the order of script calls can be read back from one value. automatic() chains
 * an action with every event script, a decision whose guarded branch leads to a fork, two parallel
 * actions, a join, a merge and a sub-activity.
 */
package garmeria.bpm;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RunTest extends TestSupport {

  static String append(String text) {
    // The text goes inside a single-quoted script literal, so it must not contain a single quote.
    return "function execute(token, x) { token.setValue('trace', token.getValue('trace') + '" + text + "'); }";
  }

  /** Start, Action (every event script), Decision, Fork/Join, Merge, a sub-activity, End; or Final. */
  static Activity automatic() throws Exception {
    Activity a = activity("Automatic");
    a.addVariable(new Variable("trace", Variable.TYPE_STRING));
    a.addVariable(new Variable("amount", Variable.TYPE_INTEGER));
    Action action = node(new Action(), "action", true, true);
    action.setOnEnter(append("enter;"));
    action.setOnStart(append("start;"));
    action.setOnExecute(append("execute;"));
    action.setOnComplete(append("complete;"));
    action.setOnExit(append("exit;"));
    Decision decision = new Decision();
    Fork fork = new Fork();
    Join join = new Join();
    Action left = node(new Action(), "left", true, true);
    left.setOnExecute(append("left;"));
    Action right = node(new Action(), "right", true, true);
    Activity sub = activity("Sub");
    Action inner = node(new Action(), "inner", true, true);
    inner.setOnExecute(append("inner;"));
    flow(sub, new Start(), inner);
    flow(sub, inner, new End());
    flow(a, new Start(), action);
    flow(a, action, decision).setOnTake(append("take;"));
    flow(a, decision, new Final());
    // The guard passes only for amount above 10; otherwise only the unguarded flow to Final can be
    // taken.
    flow(a, decision, fork).setGuard("function matches(token, flow) { return token.getValue('amount') > 10; }");
    flow(a, fork, left);
    flow(a, fork, right);
    flow(a, left, join);
    flow(a, right, join);
    Merge merge = new Merge();
    flow(a, join, merge);
    flow(a, merge, sub);
    flow(a, sub, new End());
    return a;
  }

  @Test
  public void j3LaunchRunsTheAutomaticNodesToTheEnd() throws Exception {
    pm.deployActivity(automatic());
    Activity a = pm.getActivityByName("Automatic");
    Map<String, Object> values = new HashMap<String, Object>();
    values.put("trace", "");
    values.put("amount", 50);
    // With amount 50 the whole graph runs during launch, so the instance is already completed when
    // launch returns.
    ActivityInstance ai = pm.launch(a, "HR1", values, "big one");
    assertTrue(ai.isCompleted());
    // The trace fixes the order: the five action events, the flow's take script, the left branch,
    // then the sub-activity's inner action. right has no script, so it adds nothing.
    assertEquals("enter;start;execute;complete;exit;take;left;inner;", ai.getValue("trace"));
    // Reading the instance through another process manager shows the name and state were stored,
    // not just held in memory.
    ActivityInstance stored = newPm("demo2").getActivityInstance(ai.getUid());
    assertEquals("big one", stored.getName());
    assertTrue(stored.isCompleted());
    assertEquals(Token.STATE_COMPLETED, stored.getRootToken().getState());

    // the unguarded flow to Final when the guard fails: the token stops there
    values.put("amount", 5);
    ActivityInstance small = pm.launch(a, "HR1", values);
    assertFalse(small.isCompleted());
    assertEquals("enter;start;execute;complete;exit;take;", small.getValue("trace"));
    // Without a name, the instance is named after the activity followed by a dash.
    assertTrue(small.getName().startsWith("Automatic - "));

    // an error in the branch of an Action or a Fork reaches the caller: a round robin task for a group without actors
    for (BaseAction branching : new BaseAction[] { node(new Action(), "branching", true, true), new Fork() }) {
      Activity broken = activity("Broken");
      Task task = node(new Task(), "task", false, false);
      task.setGroup("NOBODY");
      task.setAutoAssignAlgorithm(Task.AUTO_ASSIGN_ROUND_ROBIN);
      flow(broken, new Start(), branching);
      flow(broken, branching, task);
      pm.deployActivity(broken);
      try {
        pm.launch(pm.getActivityByName("Broken"), "HR1");
        fail(branching.getName() + " hid the error of its branch");
      } catch (NullPointerException e) {
      }
    }
  }

  @Test
  public void j10AbortRemovesOpenTasksAndWaitsAndRefusesCompletedInstances() throws Exception {
    Activity a = activity("Abortable");
    Fork fork = new Fork();
    Task task = node(new Task(), "task", false, false);
    task.setActor("HR1");
    // An empty escalation rule is enough to tie escalation data to the task, which the count after
    // abort checks is removed.
    task.addEscalationRule(new EscalationRule());
    Wait wait = new Wait();
    flow(a, new Start(), fork);
    flow(a, fork, task);
    flow(a, fork, wait);
    pm.deployActivity(a);
    ActivityInstance ai = pm.launch(pm.getActivityByName("Abortable"), "HR1");
    TaskInstance ti = pm.getUncompletedTaskInstancesByActivityInstance(ai).get(0);
    assertEquals(1, pm.getUncompletedWaitInstancesByActivityInstance(ai).size());

    // abort is given a freshly read instance and the aborting actor, which is stored as
    // aborted_by.
    pm.abort(pm.getActivityInstance(ai.getUid()), "MGR1");
    assertTrue(pm.getActivityInstance(ai.getUid()).isAborted());
    assertEquals(1, count(pm, "select count(*) from activity_instance where aborted = 1 and aborted_by = 'MGR1'"));
    assertTrue(pm.getUncompletedTaskInstancesByActivityInstance(ai).isEmpty());
    assertTrue(pm.getUncompletedWaitInstancesByActivityInstance(ai).isEmpty());
    assertEquals(0, count(pm, "select count(*) from escalation_instance where task_instance_uid = ?", ti.getUid()));
    // Starting a task of an aborted instance does not throw, and its token stays in STATE_ENTERED.
    ti.start();
    assertEquals(Token.STATE_ENTERED, ti.getToken().getState());

    pm.deployActivity(taskActivity("Quick", null, null));
    ActivityInstance done = pm.launch(pm.getActivityByName("Quick"), "HR1");
    pm.getUncompletedTaskInstancesByActivityInstance(done).get(0).complete();
    try {
      // Aborting an instance that has already completed throws with this exact message.
      pm.abort(pm.getActivityInstance(done.getUid()), "MGR1");
      fail();
    } catch (Exception e) {
      assertEquals("Activity Instance has been completed.", e.getMessage());
    }
  }

  @Test
  public void j11MonitoringOfAnInstanceWithATask() throws Exception {
    Activity a = taskActivity("Monitored", "HR1", null);
    for (BaseAction ba : pm.getChildBaseActionsDeeply(a)) {
      // Start, Task and End each get cost 10 and an estimate of 1000 ms. Three nodes make an
      // estimated cost of 30 and an estimated duration of 3000.
      ba.setEstimatedCost(10);
      ba.setEstimatedDuration(1000);
      ba.setMilestone(ba.getClass().getSimpleName());
    }
    a.setEstimatedDuration(5000); // the process's own estimate is not counted
    pm.deployActivity(a);
    Activity deployed = pm.getActivityByName("Monitored");
    ActivityInstance ai = pm.launch(deployed, "HR1");
    TaskInstance ti = pm.getUncompletedTaskInstancesByActor("HR1").get(0);
    boolean inProgress = false;
    for (ActionEvent ae : pm.getActionEventsInProgress(ai)) {
      inProgress |= ae.getAction() instanceof Task;
    }
    assertTrue(inProgress);
    assertEquals("Start", pm.getCurrentMilestone(ai));
    assertEquals(1, pm.getUncompletedActivityInstances().size());
    assertEquals(ai.getRootToken().getUid(), pm.getTokenByUid(ai.getRootToken().getUid()).getUid());

    ti.start();
    // The 20 ms sleep between start and complete gives the task event an actual duration of at
    // least 20.
    Thread.sleep(20);
    ti.complete();
    // The timeline holds one event per node: Start, the task and End.
    List<ActionEvent> timeline = pm.getTimeLine(ai);
    assertEquals(3, timeline.size());
    assertEquals("START", timeline.get(0).name);
    assertEquals("Monitored task", timeline.get(1).name);
    assertEquals("END", timeline.get(2).name);
    assertEquals("End", pm.getCurrentMilestone(ai));
    long duration = 0;
    for (ActionEvent ae : timeline) {
      duration += ae.getActualDuration();
    }
    // The instance's actual duration is the sum of its events' actual durations.
    assertEquals(duration, pm.getActualDuration(ai));
    assertTrue(timeline.get(1).getActualDuration() >= 20);
    assertEquals(30, pm.getEstimatedCost(ai));
    // The actual cost matches the estimate: three nodes at 10 each.
    assertEquals(30, pm.getActualCost(ai));
    assertEquals(3000, pm.getEstimatedDuration(ai));
    assertTrue(pm.getUncompletedActivityInstances().isEmpty());
    assertEquals(1, pm.getAllActivityInstances().size());
    assertEquals(1, pm.getActivityInstancesByActivity(deployed).size());
    // This query form takes a raw SQL condition on activity_instance columns.
    assertEquals(1, pm.getActivityInstancesByFilter("completed = 1 and launched_by = 'HR1'").size());
  }

  @Test
  public void j14RolledBackTransactionLeavesNothingCommittedKeepsAll() throws Exception {
    // other has its own connection, so it sees only committed data.
    ProcessManager other = newPm("demo2");
    pm.beginTransaction();
    pm.deployActivity(taskActivity("One", null, null));
    pm.deployActivity(taskActivity("Two", null, null));
    assertEquals(0, other.getAllActivityNames().size());
    ActivityInstance ai = pm.launch(pm.getActivityByName("One"), "HR1");
    // The rollback also discards the launch, so the activity behind the instance cannot be found
    // either.
    pm.rollbackTransaction();
    assertEquals(0, pm.getAllActivityNames().size());
    // the same ProcessManager reads what the database holds
    assertNull(pm.getActivityByUid(ai.getActivity().getUid()));

    pm.beginTransaction();
    pm.deployActivity(taskActivity("One", null, null));
    pm.deployActivity(taskActivity("Two", null, null));
    pm.commitTransaction();
    assertEquals(2, other.getAllActivityNames().size());

    pm.deployActivity(taskActivity("Three", null, null));
    assertEquals(3, other.getAllActivityNames().size());
    // Undeploying a name that does not exist does not throw, and the deploy after it still
    // commits.
    pm.undeployActivity("Missing", 1);
    pm.deployActivity(taskActivity("Four", null, null));
    assertEquals(4, other.getAllActivityNames().size());
    other.dispose();
  }

  @Test
  public void j3AllLaunchFormsNameAndFillTheInstance() throws Exception {
    pm.deployActivity(taskActivity("Forms", "HR1", null));
    Activity a = pm.getActivityByName("Forms");
    // The variable is added only to the object read back, without redeploying, yet launch still
    // takes a value for it.
    a.addVariable(new Variable("v", Variable.TYPE_STRING));
    assertEquals("named", pm.launch(a, "HR1", "named").getName());
    assertEquals("x", pm.launch(a, "HR1", Collections.<String, Object>singletonMap("v", "x"), "n").getValue("v"));
    // Both launches leave an open task for HR1.
    assertEquals(2, pm.getUncompletedTaskInstancesByActor("HR1").size());
  }
}
