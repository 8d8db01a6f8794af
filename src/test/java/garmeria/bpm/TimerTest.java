/*
 * Tests the wait and escalation timers, each run once by hand, and then the scheduler that runs
 * both. launchWait deploys Start, Wait, End through the activity's JSON and launches it. One
 * WaitTimerTask run must complete exactly the waits that are due and whose onEvaluate agrees.
 * launchEscalatingTask attaches rules given as string triplets. One EscalationTimerTask run
 * reassigns due tasks and records the events. The JobScheduler test polls the database until both
 * timers have acted.
 */
package garmeria.bpm;

import static org.junit.Assert.*;

import garmeria.bpm.scheduler.EscalationTimerTask;
import garmeria.bpm.scheduler.JobScheduler;
import garmeria.bpm.scheduler.WaitTimerTask;

import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.Test;

public class TimerTest extends TestSupport {

  private ActivityInstance launchWait(String name, Date fixedDate, int leadTime, String dynamicDate, String onEvaluate) throws Exception {
    Activity a = activity(name);
    Wait wait = new Wait();
    wait.setFixedDate(fixedDate);
    wait.setLeadTime(leadTime);
    wait.setUseDynamicDate(dynamicDate != null);
    wait.setDynamicDate(dynamicDate);
    wait.setOnEvaluate(onEvaluate);
    flow(a, new Start(), wait);
    flow(a, wait, new End());
    // Deploying the JSON string rather than the object makes the Wait settings pass through their
    // JSON form.
    pm.deployActivity(a.toJSONString());
    return pm.launch(pm.getActivityByName(name), "HR1");
  }

  private boolean completed(ActivityInstance ai) throws Exception {
    return pm.getActivityInstance(ai.getUid()).isCompleted();
  }

  @Test
  public void j7WaitTimerCompletesTheDueWaits() throws Exception {
    long now = System.currentTimeMillis();
    ActivityInstance past = launchWait("Past", new Date(now - 1000), 0, null, null);
    // the JSON of a Wait keeps its fixed date to the day
    ActivityInstance future = launchWait("Future", new Date(now + 2 * 86400000L), 0, null, null);
    // Completes on the first run: the date two days ahead, less three days of lead time, lies a
    // day in the past.
    ActivityInstance lead = launchWait("Lead", new Date(now + 2 * 86400000L), 3 * 86400000, null, null);
    // The dynamic script returns the epoch, so the wait is due at once; the next one returns an
    // hour ahead and is not due.
    ActivityInstance dynamic = launchWait("Dynamic", null, 0, "function execute(token, wait) { return new java.util.Date(0); }", null);
    ActivityInstance later = launchWait("Later", null, 0,
        "function execute(token, wait) { return new java.util.Date(new java.util.Date().getTime() + 3600000); }", null);
    // These three are all past due; onEvaluate decides. A thrown error or false keeps the wait
    // open, and only true completes it.
    ActivityInstance refused = launchWait("Refused", new Date(now - 1000), 0, null, "function execute(token, wait) { throw 'not yet'; }");
    ActivityInstance passed = launchWait("Passed", new Date(now - 1000), 0, null, "function execute(token, wait) { return true; }");
    ActivityInstance held = launchWait("Held", new Date(now - 1000), 0, null, "function execute(token, wait) { return false; }");
    assertEquals(8, pm.getUncompletedWaitInstances().size());

    new WaitTimerTask(pm).run();
    assertTrue(completed(past));
    assertFalse(completed(future));
    assertTrue(completed(lead));
    assertTrue(completed(dynamic));
    assertFalse(completed(later));
    assertFalse(completed(refused));
    assertTrue(completed(passed));
    assertFalse(completed(held));
    // The four left open are Future, Later, Refused and Held.
    assertEquals(4, pm.getUncompletedWaitInstances().size());

    // Completing a wait by hand moves the token on to End, even though the timer did not consider
    // it due.
    for (WaitInstance wi : pm.getUncompletedWaitInstancesByActivityInstance(future)) {
      wi.complete();
    }
    assertTrue(completed(future));
  }

  /**
   * targets is read in triplets: duration in ms, target actor, target group, for example "0",
   * "CEO", "MGT". The same onEscalate script is put on every rule.
   */
  private TaskInstance launchEscalatingTask(String name, String actor, String onEscalate, String... targets) throws Exception {
    Activity a = taskActivity(name, actor, "HR");
    a.addVariable(new Variable("note", Variable.TYPE_STRING));
    for (BaseAction ba : pm.getChildBaseActionsDeeply(a)) {
      if (ba instanceof Task) {
        for (int i = 0; i < targets.length; i += 3) {
          EscalationRule rule = new EscalationRule();
          rule.setDuration(Integer.parseInt(targets[i]));
          rule.setTargetActor(targets[i + 1]);
          rule.setTargetGroup(targets[i + 2]);
          rule.setOnEscalate(onEscalate);
          ((Task) ba).addEscalationRule(rule);
        }
      }
    }
    pm.deployActivity(a);
    ActivityInstance ai = pm.launch(pm.getActivityByName(name), "HR1");
    return pm.getUncompletedTaskInstancesByActivityInstance(ai).get(0);
  }

  @Test
  public void j8EscalationTimerGivesDueTasksToTheTarget() throws Exception {
    TaskInstance toActor = launchEscalatingTask("ToActor", "HR1",
        "function execute(ei, ti) { ti.setValue('note', ti.getActor() + '/' + ti.getGroup()); ti.save(); }",
        "0", "MGR1", "$CURRENT", "3600000", "CEO", "MGT");
    TaskInstance toGroup = launchEscalatingTask("ToGroup", "HR2", null, "0", "$CURRENT", "MGT");
    TaskInstance done = launchEscalatingTask("Done", "HR3", null, "0", "CEO", "MGT");
    done.complete();
    // Each rule makes an escalation instance at launch: two for ToActor and one each for ToGroup
    // and Done, including the task completed above.
    assertEquals(4, count(pm, "select count(*) from escalation_instance"));

    new EscalationTimerTask(pm).run();
    TaskInstance escalated = pm.getTaskInstanceByUid(toActor.getUid());
    assertEquals("MGR1", escalated.getActor());
    assertEquals("HR", escalated.getGroup());
    // onEscalate sees the new actor MGR1 and the group kept by $CURRENT, and saves the note
    // itself.
    assertEquals("MGR1/HR", escalated.getValue("note"));
    // The one-hour rule is not yet due and stays unexecuted.
    assertEquals(1, pm.getUnexecutedEscalationInstancesByTaskInstance(toActor).size());
    assertEquals("HR2", pm.getTaskInstanceByUid(toGroup.getUid()).getActor());
    assertEquals("MGT", pm.getTaskInstanceByUid(toGroup.getUid()).getGroup());
    // The completed task has no escalation instance left after the run, and below only ToActor and
    // ToGroup record an ESCALATED event.
    assertEquals(0, pm.getEscalationInstanceByTask(done).size());
    assertEquals(2, count(pm, "select count(*) from action_event where event = 'ESCALATED'"));
    assertEquals(1, count(pm, "select count(*) from action_event where event = 'ESCALATED' and actor = 'MGR1'"));
  }

  @Test
  public void j9JobSchedulerRunsBothTimers() throws Exception {
    ActivityInstance waiting = launchWait("Waiting", new Date(System.currentTimeMillis() - 1000), 0, null, null);
    TaskInstance task = launchEscalatingTask("Escalating", "HR1", null, "0", "CEO", "MGT");
    // The due wait and the zero-duration rule give both scheduled timers something to do.
    ScheduledExecutorService scheduler = JobScheduler.start();
    try {
      long deadline = System.currentTimeMillis() + 20000;
      // Polls every 200 ms for up to 20 s until the wait's instance is completed and the task
      // belongs to CEO.
      while (System.currentTimeMillis() < deadline
          && (count(pm, "select count(*) from activity_instance where uid = ? and completed = 1", waiting.getUid()) == 0
          || count(pm, "select count(*) from task_instance where uid = ? and actor = 'CEO'", task.getUid()) == 0)) {
        Thread.sleep(200);
      }
    } finally {
      // Stops the scheduler threads even when polling throws, so they do not keep running into
      // later tests.
      scheduler.shutdownNow();
    }
    assertEquals(1, count(pm, "select count(*) from activity_instance where uid = ? and completed = 1", waiting.getUid()));
    assertEquals(1, count(pm, "select count(*) from task_instance where uid = ? and actor = 'CEO'", task.getUid()));
  }
}
