/*
 * Tests tasks: automatic assignment by each algorithm, swimlane reuse of an earlier actor, the
 * copying of variables with mandatory and onValidate checks, worklist queries, and paged task
 * summaries. Most tests build a one-task activity with TestSupport.taskActivity. launchWorkItems
 * fills the repository with four task instances that the worklist and summary tests both query.
 * summaryNames turns summaries into sortable strings and checks them against the matching count
 * query.
 */
package garmeria.bpm;

import static org.junit.Assert.*;

import garmeria.bpm.workflow.ActivityTaskSearchOptions;
import garmeria.bpm.workflow.TaskInstanceSummary;
import garmeria.bpm.workflow.TokenState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TaskTest extends TestSupport {

  /**
   * Sets the algorithm on each Task before deployment, so the deployed definition carries it.
   */
  private ActivityInstance launchTask(String name, int algorithm, String actor, String group) throws Exception {
    Activity a = taskActivity(name, actor, group);
    for (BaseAction ba : pm.getChildBaseActionsDeeply(a)) {
      if (ba instanceof Task) ((Task) ba).setAutoAssignAlgorithm(algorithm);
    }
    pm.deployActivity(a);
    return pm.launch(pm.getActivityByName(name), "HR1");
  }

  private String actorOf(ActivityInstance ai) throws Exception {
    // The activities here hold one task each, so the first uncompleted task instance is the one
    // the launch created.
    return pm.getUncompletedTaskInstancesByActivityInstance(ai).get(0).getActor();
  }

  @Test
  public void j4AssignmentByEachAlgorithm() throws Exception {
    // With AUTO_ASSIGN_NONE, the actor and group given in the definition are kept as they are.
    ActivityInstance fixed = launchTask("Fixed", Task.AUTO_ASSIGN_NONE, "CEO", "MGT");
    assertEquals("CEO", actorOf(fixed));
    assertEquals("MGT", pm.getUncompletedTaskInstancesByActivityInstance(fixed).get(0).getGroup());

    pm.deployActivity(taskActivity("Robin", null, "HR"));
    Activity robin = pm.getActivityByName("Robin");
    // Here the algorithm is set on the activity object fetched after deployment, and the launches
    // below use that same object.
    for (BaseAction ba : pm.getChildBaseActionsDeeply(robin)) {
      if (ba instanceof Task) ((Task) ba).setAutoAssignAlgorithm(Task.AUTO_ASSIGN_ROUND_ROBIN);
    }
    List<String> robinActors = new ArrayList<String>();
    for (int i = 0; i < 6; i++) {
      robinActors.add(actorOf(pm.launch(robin, "HR1")));
      Thread.sleep(2);
    }
    // Members of HR are given the task in turn, and the sixth launch wraps back to HR1 after five
    // members.
    assertEquals(Arrays.asList("HR1", "HR2", "HR3", "HR4", "HR5", "HR1"), robinActors);

    // Gives DEV1 an open task, so least-work assignment in group DEV must choose DEV2.
    launchTask("Busy", Task.AUTO_ASSIGN_NONE, "DEV1", null);
    assertEquals("DEV2", actorOf(launchTask("Least", Task.AUTO_ASSIGN_LEAST_WORK, null, "DEV")));
    // The custom algorithm is only checked to pick some member of MGT.
    assertTrue(Arrays.asList("MGR1", "MGR2", "MGR3").contains(actorOf(launchTask("Custom", Task.AUTO_ASSIGN_CUSTOM_ALGO, null, "MGT"))));
  }

  @Test
  public void j4SwimlaneReusesTheActorOfItsLastCompletedTask() throws Exception {
    Activity a = activity("Lane");
    Task first = node(new Task(), "first", false, false);
    first.setActor("HR3");
    first.setSwimlane("clerk");
    Task second = node(new Task(), "second", false, false);
    second.setActor("HR1");
    second.setSwimlane("clerk");
    flow(a, new Start(), first);
    flow(a, first, second);
    flow(a, second, new End());
    pm.deployActivity(a);
    ActivityInstance ai = pm.launch(pm.getActivityByName("Lane"), "HR1");
    pm.getUncompletedTaskInstancesByActivityInstance(ai).get(0).complete();
    TaskInstance next = pm.getUncompletedTaskInstancesByActivityInstance(ai).get(0);
    assertEquals("second", next.getTask().getName());
    assertEquals("HR3", next.getActor());
  }

  @Test
  public void j4StartAndCompleteCopyReadWriteVariablesCheckMandatoryAndValidate() throws Exception {
    Activity a = taskActivity("Vars", "HR1", null);
    Variable amount = new Variable("amount", Variable.TYPE_INTEGER);
    Variable note = new Variable("note", Variable.TYPE_STRING);
    a.addVariable(amount);
    a.addVariable(note);
    for (BaseAction ba : pm.getChildBaseActionsDeeply(a)) {
      if (ba instanceof Task) {
        Task t = (Task) ba;
        // amount may be written back and is mandatory; note is read-only; onValidate throws on a
        // negative amount.
        t.setVariableAsReadWrite(amount);
        t.setVariableAsReadOnly(note);
        t.setVariableAsMandatory(amount);
        t.setOnValidate("function validate(token, ti) { if (ti.getValue('amount') < 0) throw 'negative amount'; }");
      }
    }
    pm.deployActivity(a);
    ActivityInstance ai = pm.launch(pm.getActivityByName("Vars"), "HR1", Collections.<String, Object>singletonMap("note", "old"));
    TaskInstance ti = pm.getUncompletedTaskInstancesByActor("HR1").get(0);
    // Starting a task instance stores a start date and moves its token to STATE_EXECUTED.
    ti.start();
    assertNotNull(pm.getTaskInstanceByUid(ti.getUid()).getDateStarted());
    assertEquals(Token.STATE_EXECUTED, ti.getToken().getState());
    try {
      ti.complete();
      fail("a mandatory variable without a value");
    } catch (Exception e) {
      assertTrue(e.getMessage().contains("mandatory"));
    }
    // With -1, the mandatory check passes, so the error now comes from the onValidate script's
    // thrown text.
    ti.setValue("amount", -1);
    try {
      ti.complete();
      fail("onValidate refuses");
    } catch (Exception e) {
      assertTrue(e.getMessage().contains("negative amount"));
    }
    ti.setValue("amount", 7);
    // A fresh copy loaded by uid, with amount removed, shows that the mandatory check also fails
    // when the task instance lacks the variable altogether.
    TaskInstance without = pm.getTaskInstanceByUid(ti.getUid());
    without.removeVariable(without.getVariable("amount"));
    try {
      without.complete();
      fail("a mandatory variable that the task instance lacks");
    } catch (Exception e) {
      assertTrue(e.getMessage().contains("mandatory"));
    }
    // note is read-only, so the "new" value is not copied back and the activity instance keeps
    // "old", while the read-write amount 7 is copied back.
    ti.setValue("note", "new");
    ti.complete();
    ActivityInstance done = pm.getActivityInstance(ai.getUid());
    assertTrue(done.isCompleted());
    assertEquals(7, done.getValue("amount"));
    assertEquals("old", done.getValue("note"));
    assertTrue(pm.getUncompletedTaskInstances().isEmpty());
  }

  /**
   * Each row is actor, group, initiating record and activity instance name; a null actor leaves
   * the task to the group alone.
   */
  private void launchWorkItems() throws Exception {
    Activity a = taskActivity("Work", null, null);
    a.addVariable(new Variable("Initiating Record", Variable.TYPE_GARMERIA_NODE_REF));
    pm.deployActivity(a);
    Activity work = pm.getActivityByName("Work");
    // The first flow added is Start to Task, so its target is the deployed task. Changing that
    // task's actor and group before each launch changes the assignment of that launch.
    Task task = (Task) pm.getBaseActionByUidFromActivity(work, work.getFlows().get(0).getTo().getUid());
    String[][] items = { { "HR1", null, "rec-1", "Alpha one" }, { null, "HR", "rec-1", "Beta one" },
        { "HR2", "HR", "rec-2", "Alpha two" }, { null, "DEV", "rec-2", "Beta two" } };
    for (String[] item : items) {
      task.setActor(item[0]);
      task.setGroup(item[1]);
      pm.launch(work, "HR1", Collections.<String, Object>singletonMap("Initiating Record", item[2]), item[3]);
    }
  }

  @Test
  public void j5Worklists() throws Exception {
    launchWorkItems();
    assertEquals(4, pm.getUncompletedTaskInstances().size());
    TaskInstance hr1 = pm.getUncompletedTaskInstancesByActor("HR1").get(0);
    assertEquals("Alpha one", hr1.getAi().getName());
    assertEquals(hr1.getUid(), pm.getTaskInstanceByUid(hr1.getUid()).getUid());
    assertEquals(1, pm.getCountOfUncompletedTaskInstancesByActor("HR1"));
    // For group HR, the first result of getUncompletedTaskInstancesByGroup is the actorless "Beta
    // one", while getUncompletedTaskInstancesByGroup2 returns "Alpha two", whose actor is HR2. The
    // QA case below shows ByGroup2 leaving out a task whose actor is blank.
    assertEquals("Beta one", pm.getUncompletedTaskInstancesByGroup("HR").get(0).getAi().getName());
    assertEquals("Alpha two", pm.getUncompletedTaskInstancesByGroup2("HR").get(0).getAi().getName());
    assertEquals(1, pm.getUncompletedTaskInstancesByActivityInstance(hr1.getAi()).size());
    // Two items point at rec-1: HR1's "Alpha one" and the HR group's "Beta one".
    assertEquals(2, pm.getUncompletedTaskInstancesByRecord("rec-1").size());
    assertEquals("Alpha two", pm.getUncompletedTaskInstancesByActorFromRecord("HR2", "rec-2").get(0).getAi().getName());
    // HR2's only task belongs to rec-2, so the actor-and-record query for rec-1 is empty.
    assertTrue(pm.getUncompletedTaskInstancesByActorFromRecord("HR2", "rec-1").isEmpty());
    assertEquals("Beta two", pm.getUncompletedTaskInstancesByGroupFromRecord("DEV", "rec-2").get(0).getAi().getName());
    hr1.complete();
    assertEquals(0, pm.getCountOfUncompletedTaskInstancesByActor("HR1"));
    pm.deployActivity(taskActivity("Blank", "", "QA"));
    pm.launch(pm.getActivityByName("Blank"), "HR1");
    assertEquals(1, pm.getUncompletedTaskInstancesByGroup("QA").size());
    assertTrue(pm.getUncompletedTaskInstancesByGroup2("QA").isEmpty());
  }

  /**
   * Sorting makes the comparison independent of query order. The size check ties list and count
   * together: with count 4, start 2 and limit 3, the list must hold min(4 − 2, 3) = 2 entries.
   */
  private List<String> summaryNames(ActivityTaskSearchOptions options) throws Exception {
    List<String> names = new ArrayList<String>();
    for (TaskInstanceSummary s : pm.getTaskInstancesSummary(null, options)) {
      assertEquals("Work", s.getActivityName());
      assertEquals("Work task", s.getTaskInstanceName());
      names.add(s.getActivityInstanceName() + ":" + s.getState().getDisplayMessage());
    }
    Collections.sort(names);
    assertEquals(names.size(), Math.min(pm.getTaskInstancesSummaryCount(null, options) - options.getStart(), options.getLimit()));
    return names;
  }

  @Test
  public void j6TaskSummariesBySearchOptions() throws Exception {
    launchWorkItems();
    // Starting HR2's task makes its state display "Started", while the others stay "Not Started".
    pm.getUncompletedTaskInstancesByActor("HR2").get(0).start();
    ActivityTaskSearchOptions options = new ActivityTaskSearchOptions();
    options.setLimit(10);
    options.setUncompleted(true);
    assertEquals(4, summaryNames(options).size());
    options.setActor("HR2");
    assertEquals(Arrays.asList("Alpha two:Started"), summaryNames(options));
    options.setActor(null);
    // A group search over HR and DEV returns only the actorless Beta items, and leaves out "Alpha
    // two" although its group is HR.
    options.setGroupSearch(true);
    options.setGroups(Arrays.asList("HR", "DEV"));
    assertEquals(Arrays.asList("Beta one:Not Started", "Beta two:Not Started"), summaryNames(options));
    options.setSearch("two");
    assertEquals(Arrays.asList("Beta two:Not Started"), summaryNames(options));
    // An empty group list with group search on matches nothing instead of everything.
    options.setGroups(new ArrayList<String>());
    assertEquals(0, summaryNames(options).size());
    options.setGroupSearch(false);
    options.setSearch("Alpha");
    options.setNodeId("rec-2");
    assertEquals(Arrays.asList("Alpha two:Started"), summaryNames(options));
    options.setSearch(null);
    options.setNodeId(null);
    // Paging skips two of the four rows; the count query ignores start and limit and still reports
    // 4.
    options.setLimit(3);
    options.setStart(2);
    assertEquals(2, summaryNames(options).size());
    assertEquals(4, pm.getTaskInstancesSummaryCount(null, options));
  }
}
