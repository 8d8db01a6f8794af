/*
 * Tests the instance filter and the activity ACL store of the process manager. Three instances are
 * launched: one left open, one completed by finishing its task, and one aborted. Each filter case
 * then compares the sorted instance names it gets back.
 */
package garmeria.bpm;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class FilterTest extends TestSupport {

  /**
   * Sorting makes each comparison independent of the order the query returns.
   */
  private List<String> names(List<ActivityInstance> ais) {
    List<String> names = new ArrayList<String>();
    for (ActivityInstance ai : ais) {
      names.add(ai.getName());
    }
    Collections.sort(names);
    return names;
  }

  @Test
  public void j12SearchInstancesByFilter() throws Exception {
    pm.deployActivity(taskActivity("Leave", "HR1", null));
    pm.deployActivity(taskActivity("Claim_1", "HR1", null));
    // before and after lie two seconds on either side of all the launches, so date bounds can take
    // in all or none of them.
    Date before = new Date(System.currentTimeMillis() - 2000);
    ActivityInstance open = pm.launch(pm.getActivityByName("Leave"), "Anna", "leave of anna");
    ActivityInstance done = pm.launch(pm.getActivityByName("Leave"), "Bert", "leave of bert");
    ActivityInstance aborted = pm.launch(pm.getActivityByName("Claim_1"), "anna", "claim of anna");
    pm.getUncompletedTaskInstancesByActivityInstance(done).get(0).complete();
    pm.abort(pm.getActivityInstance(aborted.getUid()), "HR1");
    Date after = new Date(System.currentTimeMillis() + 2000);

    assertEquals(3, pm.getActivityInstanceByFilter(new ActivityInstanceFilter()).size());
    assertEquals(names(pm.getAllActivityInstances()), names(pm.getActivityInstanceByFilter(new ActivityInstanceFilter())));
    ActivityInstanceFilter f = new ActivityInstanceFilter(null, "Leave", null, null);
    assertEquals(List.of("leave of anna", "leave of bert"), names(pm.getActivityInstanceByFilter(f)));
    // In the filter, * and ? act as wildcards, so C*?1 matches Claim_1. The % in the next case is
    // not a wildcard, so Claim% matches nothing.
    f = new ActivityInstanceFilter(null, "C*?1", null, null);
    assertEquals(List.of("claim of anna"), names(pm.getActivityInstanceByFilter(f)));
    f = new ActivityInstanceFilter(null, "Claim%", null, null);
    assertTrue(pm.getActivityInstanceByFilter(f).isEmpty());
    // The launcher pattern AN* matches anna, and LEAVE OF ???? below matches leave of anna, so
    // matching ignores case.
    f = new ActivityInstanceFilter(null, "Claim_1", null, "AN*");
    assertEquals(List.of("claim of anna"), names(pm.getActivityInstanceByFilter(f)));
    f = new ActivityInstanceFilter(open.getUid(), null, "LEAVE OF ????", null);
    assertEquals(List.of("leave of anna"), names(pm.getActivityInstanceByFilter(f)));
    // ?nna matches both the launcher Anna and the launcher anna inside the time window, hence 2.
    f = new ActivityInstanceFilter(null, null, null, "?nna", before, after, null, null, false, false, false);
    assertEquals(2, pm.getActivityInstanceByFilter(f).size());
    f = new ActivityInstanceFilter(null, null, null, null, after, null, null, null, false, false, false);
    assertTrue(pm.getActivityInstanceByFilter(f).isEmpty());
    // This combination of flag and upper date bound expects only the completed instance.
    f = new ActivityInstanceFilter(null, null, null, null, null, null, null, after, false, true, false);
    assertEquals(List.of("leave of bert"), names(pm.getActivityInstanceByFilter(f)));
    // This flag expects only the aborted instance; adding expired leaves none.
    f = new ActivityInstanceFilter(null, null, null, null, null, null, null, null, true, false, false);
    assertEquals(List.of("claim of anna"), names(pm.getActivityInstanceByFilter(f)));
    f.setExpired(true);
    assertTrue(pm.getActivityInstanceByFilter(f).isEmpty());
  }

  @Test
  public void j13ActivityAcl() throws Exception {
    ActivityAcl acl = new ActivityAcl();
    acl.setActivityUid("activity-1");
    acl.setAcl("acl-1");
    // Saving the same ACL object twice updates its row, so one row remains and it holds the second
    // value.
    pm.saveActivityAcl(acl);
    acl.setAcl("acl-2");
    pm.saveActivityAcl(acl);
    assertEquals("acl-2", pm.getActivityAcl("activity-1").getAcl());
    assertEquals(1, count(pm, "select count(*) from activity_acl"));
    pm.deleteActivityAcl(acl);
    // After delete, getActivityAcl still returns an object, with a null acl, rather than null.
    assertNull(pm.getActivityAcl("activity-1").getAcl());
  }
}
