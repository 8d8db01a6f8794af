/*
 * Drives one claim through a ProcessManager in a fixed order. The definition must be deployed
 * before it can be looked up by name, and the instance must be launched before its task can show
 * up on a worklist. After the task is worked, the instance is read again by uid, so the printed
 * state, milestone, time line, duration and cost come from that fresh read.
 */
import garmeria.bpm.ActionEvent;
import garmeria.bpm.Activity;
import garmeria.bpm.ActivityInstance;
import garmeria.bpm.ProcessManager;
import garmeria.bpm.TaskInstance;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/**
 * Uses the engine as the rest of the Garmeria platform does: deploys examples/expense.json to the
 * repository "demo", launches a claim, works the HR task from the group's worklist, and prints the result.
 * Run it with: bash scripts/java.sh examples/Example.java
 */
public class Example {

  public static void main(String[] args) throws Exception {
    ProcessManager pm = new ProcessManager("demo");
    pm.deployActivity(new String(Files.readAllBytes(Paths.get("examples/expense.json")), "UTF-8"));
    Activity activity = pm.getActivityByName("Expense Claim");
    System.out.println("Deployed " + activity.getName() + " version " + activity.getVersion());

    // The instance starts with a single variable, amount = 80.
    ActivityInstance ai = pm.launch(activity, "HR1", Collections.<String, Object>singletonMap("amount", 80), "Claim of HR1");
    System.out.println("Launched " + ai.getName());

    List<TaskInstance> worklist = pm.getUncompletedTaskInstancesByGroup("HR");
    System.out.println("Worklist of HR: " + worklist.size() + " task(s)");
    for (TaskInstance ti : worklist) {
      // The HR worklist can hold tasks of other instances, so only tasks whose instance uid
      // matches the one just launched are worked.
      if (!ti.getAi().getUid().equals(ai.getUid())) {
        continue;
      }
      System.out.println("  " + ti.getTask().getName() + " of " + ti.getAi().getName() + ", amount " + ti.getValue("amount"));
      // Each matching task is started, its amount raised from 80 to 250, and then completed, in
      // that order.
      ti.start();
      ti.setValue("amount", 250);
      ti.complete();
    }

    ai = pm.getActivityInstance(ai.getUid());
    System.out.println("Instance " + ai.getName() + ": completed=" + ai.isCompleted() + ", amount=" + ai.getValue("amount"));
    System.out.println("Current milestone: " + pm.getCurrentMilestone(ai));
    System.out.println("Time line:");
    for (ActionEvent ae : pm.getTimeLine(ai)) {
      System.out.println("  " + ae.getEventDate() + "  " + ae.name + " (" + ae.getType() + ") by " + ae.getActor()
          + ", cost " + ae.getActualCost() + ", milestone " + ae.getMilestone());
    }
    System.out.println("Estimated duration " + pm.getEstimatedDuration(ai) + " ms, actual cost " + pm.getActualCost(ai));
    pm.dispose();
    // System.exit ends the JVM even if non-daemon threads are still alive after dispose.
    System.exit(0);
  }
}
