/*
 * Base class for the tests: before each test it opens the "demo" ProcessManager and truncates
 * every workflow and principal table, and after each test it disposes that manager. newPm makes a
 * manager for any repo id by writing a properties file into a temporary directory and pointing the
 * garmeria.config.dir system property at it. cleanDatabase clears that property first, so a
 * manager built by one test does not redirect the next test's configuration. The static builders
 * assemble activity graphs from flows between named nodes.
 */
package garmeria.bpm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;

/**
 * Test helper: a clean database and a ProcessManager on the settings of config/demo.properties.
 */
public abstract class TestSupport {

  /**
   * Created fresh for each test by cleanDatabase and disposed by disposePm.
   */
  protected ProcessManager pm;

  /**
   * A ProcessManager for a repository whose settings are config/demo.properties with these key/value overrides.
   */
  protected static ProcessManager newPm(String repoId, String... overrides) throws Exception {
    Properties props = new Properties();
    props.load(new FileInputStream("config/demo.properties"));
    props.setProperty("repo.id", repoId);
    // Overrides come in key, value pairs. An odd count would read past the array and throw.
    for (int i = 0; i < overrides.length; i += 2) {
      props.setProperty(overrides[i], overrides[i + 1]);
    }
    File dir = Files.createTempDirectory("garmeria-config").toFile();
    // The file is named after the repo id, and the system property stays set until the next
    // cleanDatabase clears it.
    props.store(new FileOutputStream(new File(dir, repoId + ".properties")), null);
    System.setProperty("garmeria.config.dir", dir.getPath());
    return new ProcessManager(repoId);
  }

  @Before
  public void cleanDatabase() throws Exception {
    // Cleared before the manager is built so "demo" reads the default configuration even after a
    // test called newPm.
    System.clearProperty("garmeria.config.dir");
    pm = new ProcessManager("demo");
    Statement st = pm.getConnection().createStatement();
    st.execute("truncate activity, activity_instance, token, task_instance, wait_instance, escalation_instance, "
        + "action_event, activity_acl, task_last_actor, principal, group_member, principal_permission");
    st.close();
  }

  @After
  public void disposePm() {
    pm.dispose();
  }

  private static PreparedStatement prepare(Connection c, String sql, Object... params) throws Exception {
    PreparedStatement pst = c.prepareStatement(sql);
    for (int i = 0; i < params.length; i++) {
      // JDBC parameter indexes start at 1, so array element i binds to placeholder i + 1.
      pst.setObject(i + 1, params[i]);
    }
    return pst;
  }

  protected static void sql(Connection c, String sql, Object... params) throws Exception {
    PreparedStatement pst = prepare(c, sql, params);
    pst.execute();
    pst.close();
  }

  protected static long count(ProcessManager pm, String sql, Object... params) throws Exception {
    PreparedStatement pst = prepare(pm.getConnection(), sql, params);
    java.sql.ResultSet rs = pst.executeQuery();
    // The query must return at least one row; count is meant for single-value aggregates such as
    // count(*).
    rs.next();
    long n = rs.getLong(1);
    pst.close();
    return n;
  }

  protected static Flow flow(Activity a, BaseAction from, BaseAction to) {
    Flow f = new Flow();
    f.setFrom(from);
    f.setTo(to);
    a.addFlow(f);
    return f;
  }

  protected static Activity activity(String name) {
    Activity a = new Activity();
    a.setName(name);
    return a;
  }

  /**
   * Returns the node with its own type, so a caller gets back a Task rather than a BaseAction.
   */
  protected static <T extends BaseAction> T node(T node, String name, boolean autoStart, boolean autoComplete) {
    node.setName(name);
    node.setAutoStart(autoStart);
    node.setAutoComplete(autoComplete);
    return node;
  }

  /** Start, one Task for the group or actor, End. */
  protected static Activity taskActivity(String name, String actor, String group) {
    Activity a = activity(name);
    // The task is named after the activity plus " task", for example "Work task" as summaryNames
    // expects. Both auto flags are off, so it waits for a person.
    Task t = node(new Task(), name + " task", false, false);
    t.setActor(actor);
    t.setGroup(group);
    flow(a, new Start(), t);
    flow(a, t, new End());
    return a;
  }

}
