/*
 * Tests the engine on the Garmeria core: principal data in the repository database, identity
 * managers built on it, sessions opened through Repository.open, mail notifications and repository
 * settings. principals() seeds five users and two groups, with team nested in staff, plus rows for
 * permissions 101 and 102; every test calls it first. Some cases also poll PostgreSQL's
 * pg_stat_activity to check that looking up e-mail addresses leaves no new database connection
 * open.
 */
package garmeria.bpm;

import static org.junit.Assert.*;

import garmeria.GarmeriaException;
import garmeria.Repositories;
import garmeria.Session;
import garmeria.bpm.identity.AirAsiaFinanceIdentityManager;
import garmeria.bpm.identity.DummyIdentityManager;
import garmeria.bpm.identity.GarmeriaIdentityManager;
import garmeria.bpm.identity.IdentityManager;
import garmeria.bpm.identity.demo3IdentityManager;
import garmeria.config.ConfigClient;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.mail.Message.RecipientType;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** The engine on the Garmeria core: identity managers, sessions, notifications and settings. */
public class PlatformTest extends TestSupport {

  private void principals() throws Exception {
    java.sql.Connection c = pm.getConnection();
    sql(c, "insert into principal (user_name, password, email, type, can_login, is_group) values "
        + "('admin', 'admin', 'admin@mail.example', 5, 1, 0), ('alice', 'a', 'alice@mail.example', 5, 1, 0), "
        + "('bob', 'b', 'bob@mail.example', 5, 0, 0), ('carol', 'c', 'carol@mail.example', 5, 1, 0), "
        + "('robot', 'r', null, 1, 1, 0), ('staff', null, null, 5, 0, 1), ('team', null, null, 5, 0, 1)");
    // staff reaches carol and robot only through the nested group team. That nesting is where the
    // identity managers below differ in what they list.
    sql(c, "insert into group_member values ('staff', 'alice'), ('staff', 'bob'), ('staff', 'team'), "
        + "('team', 'carol'), ('team', 'robot')");
    // alice holds both permissions, and bob has rows with granted 0. carol has no rows at all,
    // which also reads as not granted.
    sql(c, "insert into principal_permission values ('alice', 101, 1), ('alice', 102, 1), ('bob', 101, 0), ('bob', 102, 0)");
  }

  /** The sessions opened since then are closed: no connection that began since is left. */
  private void assertConnectionsClosedSince(Timestamp since) throws Exception {
    // Counts server connections to this database that began at or after the given time.
    String sql = "select count(*) from pg_stat_activity where datname = 'garmeria_bpm' and backend_start >= ?";
    // Connections can take a moment to end on the server side. The count is polled up to 50 times,
    // 100 ms apart (about five seconds), before the final assert.
    for (int i = 0; i < 50 && count(pm, sql, since) > 0; i++) {
      Thread.sleep(100);
    }
    assertEquals(0, count(pm, sql, since));
  }

  private static List<String> sorted(List<String> list) {
    List<String> copy = new ArrayList<String>(list);
    Collections.sort(copy);
    return copy;
  }

  @Test
  public void j18GarmeriaIdentityManagerOnRepositoryPrincipals() throws Exception {
    principals();
    ProcessManager gpm = newPm("garmeria", "bpm.identityManager.class", GarmeriaIdentityManager.class.getName());
    IdentityManager im = gpm.getIm();
    // The group lookup includes carol through team but leaves out bob and robot, while getActors
    // below still lists both.
    assertEquals(Arrays.asList("alice", "carol"), sorted(im.getActorsForGroup("staff")));
    assertEquals(Arrays.asList("admin", "alice", "bob", "carol", "robot"), sorted(im.getActors()));
    // Groups are compared without sorting, so their order is part of the check.
    assertEquals(Arrays.asList("staff", "team"), im.getGroups());
    assertEquals("carol@mail.example", im.getEmailAddressForActor("carol"));
    assertTrue(im.canLaunchActivityInstance("alice"));
    assertTrue(im.canAbortActivityInstance("alice"));
    // Permission 102 is false for bob because of his row and for carol because she has none; an
    // unknown user cannot launch.
    assertFalse(im.canAbortActivityInstance("bob"));
    assertFalse(im.canAbortActivityInstance("carol"));
    assertFalse(im.canLaunchActivityInstance("nobody"));
    gpm.deployActivity(taskActivity("Guarded", "alice", null));
    try {
      // bob's launch is refused before any instance is written, which the empty instance list
      // below confirms.
      gpm.launch(gpm.getActivityByName("Guarded"), "bob");
      fail("bob has no permission 101");
    } catch (Exception e) {
      assertEquals("Actor is not authorized to launch new Activity instances", e.getMessage());
    }
    assertTrue(gpm.getAllActivityInstances().isEmpty());
    gpm.launch(gpm.getActivityByName("Guarded"), "alice");
    assertEquals(1, gpm.getUncompletedTaskInstancesByActor("alice").size());
    gpm.dispose();
  }

  @Test
  public void j18CustomAssignmentOfDemo3AndAirAsiaFinanceAndTheDummyManager() throws Exception {
    principals();
    IdentityManager dummy = new DummyIdentityManager();
    // The dummy manager answers from its own fixed data, with no database lookup.
    assertEquals(14, dummy.getActors().size());
    assertEquals(Arrays.asList("HR", "DEV", "MGT"), dummy.getGroups());
    assertEquals(Arrays.asList("MGR1", "MGR2", "MGR3"), dummy.getActorsForGroup("MGT"));
    assertEquals("hr1@mail.example", dummy.getEmailAddressForActor("HR1"));

    Activity a = taskActivity("Custom", null, "staff");
    a.addVariable(new Variable("Person In Charge", Variable.TYPE_STRING));
    for (BaseAction ba : pm.getChildBaseActionsDeeply(a)) {
      // With the custom algorithm, the identity manager picks the actor. demo3 takes it from the
      // Person In Charge variable, and the next manager gives ROOT.
      if (ba instanceof Task) ((Task) ba).setAutoAssignAlgorithm(Task.AUTO_ASSIGN_CUSTOM_ALGO);
    }
    pm.deployActivity(a);
    ProcessManager demo3 = newPm("demo3", "bpm.identityManager.class", demo3IdentityManager.class.getName());
    ActivityInstance ai = demo3.launch(demo3.getActivityByName("Custom"), "alice",
        Collections.<String, Object>singletonMap("Person In Charge", "carol"));
    assertEquals("carol", demo3.getUncompletedTaskInstancesByActivityInstance(ai).get(0).getActor());
    // The managers list staff differently: demo3 gives only the direct non-group members, while
    // the next one also includes the group team.
    assertEquals(Arrays.asList("alice", "bob"), sorted(demo3.getIm().getActorsForGroup("staff")));

    ProcessManager airAsia = newPm("airasia", "bpm.identityManager.class", AirAsiaFinanceIdentityManager.class.getName());
    ai = airAsia.launch(airAsia.getActivityByName("Custom"), "alice");
    assertEquals("ROOT", airAsia.getUncompletedTaskInstancesByActivityInstance(ai).get(0).getActor());
    assertEquals(Arrays.asList("alice", "bob", "team"), sorted(airAsia.getIm().getActorsForGroup("staff")));
    // since is taken after the launches, so only connections opened by the e-mail lookups below
    // are checked.
    Timestamp since = new Timestamp(System.currentTimeMillis());
    assertEquals("alice@mail.example", airAsia.getIm().getEmailAddressForActor("alice"));
    assertEquals("carol@mail.example", demo3.getIm().getEmailAddressForActor("carol"));
    assertConnectionsClosedSince(since);
    demo3.dispose();
    airAsia.dispose();
  }

  @Test
  public void j19GarmeriaProcessManagerRunsOnTheSessionsConnectionAndTransaction() throws Exception {
    principals();
    try {
      // A wrong password must fail with a coded message; only the EBK- prefix is checked.
      Repositories.getRepository("demo").open("admin", "wrong");
      fail("a wrong password");
    } catch (GarmeriaException e) {
      assertTrue(e.getMessage().startsWith("EBK-"));
    }
    Session session = Repositories.getRepository("demo").open("admin", "admin");
    GarmeriaProcessManager gpm = new GarmeriaProcessManager(session);
    // The process manager reuses the session's own connection instead of opening one.
    assertSame(session.getConnection(), gpm.getConnection());
    session.getConnection().setAutoCommit(false);
    assertTrue(gpm.isInTransaction());
    gpm.deployActivity(taskActivity("Session", "alice", null));
    // pm runs on a separate connection, so it cannot see the deploy until the commit.
    assertTrue(pm.getAllActivityNames().isEmpty());
    session.getConnection().commit();
    // Auto-commit is switched back on so that the launch and completion below commit at once and
    // pm can read them.
    session.getConnection().setAutoCommit(true);
    assertEquals(Arrays.asList("Session"), pm.getAllActivityNames());

    ActivityInstance ai = gpm.launch(gpm.getActivityByName("Session"), "alice");
    gpm.getUncompletedTaskInstancesByActor("alice").get(0).complete();
    assertTrue(pm.getActivityInstance(ai.getUid()).isCompleted());

    // The identity manager's session is a different Session with its own connection, so closing it
    // leaves the test's session open.
    Session imSession = gpm.getConfig().getGarmeriaIdentityManagerSession();
    assertEquals("admin@mail.example", imSession.getPrincipalByUserName("admin").getEmail());
    assertNotSame(session, imSession);
    imSession.close();
    assertFalse(imSession.isOpen());
    gpm.dispose();
    session.close();
  }

  @Test
  public void j17NotificationToAndBccThroughTheEmailSettings() throws Exception {
    principals();
    GreenMail mail = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    mail.start();
    try {
      Notification n = new Notification(pm.getConfig());
      n.setSender("workflow@mail.example");
      Timestamp since = new Timestamp(System.currentTimeMillis());
      // nobody has no principal row and is dropped. The other addresses are joined with semicolons
      // in the order given.
      n.setRecipientsByUsername("alice;nobody;carol");
      assertEquals("alice@mail.example;carol@mail.example", n.getRecipients());
      assertConnectionsClosedSince(since);
      n.setSubject("Task");
      n.setMessage("<b>Please review</b>");
      n.send();
      n.setRecipients("bob@mail.example");
      n.setSendAsBcc(true);
      n.send();
      // Three messages arrive: the first send goes to two recipients and the Bcc send to one.
      assertTrue(mail.waitForIncomingEmail(5000, 3));
      MimeMessage[] received = mail.getReceivedMessages();
      assertEquals("Task", received[0].getSubject());
      assertEquals(2, received[0].getRecipients(RecipientType.TO).length);
      // The Bcc message carries no To header.
      assertNull(received[2].getRecipients(RecipientType.TO));
      // bob's inbox holds only the Bcc message.
      assertEquals(1, mail.getManagers().getImapHostManager()
          .getInbox(mail.getManagers().getUserManager().getUserByEmail("bob@mail.example")).getMessageCount());
    } finally {
      mail.stop();
    }
  }

  @Test
  public void j20SettingsAndEncryptedPasswords() throws Exception {
    principals();
    assertEquals("org.postgresql.Driver", ConfigClient.getRepositoryConfig("demo").getProperty("bpm.db.driver"));
    List<String> ids = new ArrayList<String>();
    for (Config config : ProcessManager.getAllConfigs()) {
      ids.add(config.serviceId);
    }
    // Only demo is listed among all configs.
    assertEquals(Arrays.asList("demo"), ids);
    assertEquals("3", pm.getProperty("console.log.level"));

    // A value in braces holds an encrypted password. The config decrypts it, and a valid
    // connection shows the decrypted value was used.
    ProcessManager encrypted = newPm("encrypted", "bpm.db.password", "{" + Util.encrypt("garmeria") + "}");
    // Building a process manager with newPm does not add its settings to getAllConfigs.
    assertEquals(1, ProcessManager.getAllConfigs().size());
    assertEquals("garmeria", encrypted.getConfig().getDecryptedDatabasePassword());
    assertTrue(encrypted.getConnection().isValid(3));
    encrypted.dispose();
    // The identity manager's password is read the same way, and the session opened with it proves
    // the decryption.
    encrypted = newPm("encryptedim", "bpm.identityManager.password", "{" + Util.encrypt("admin") + "}");
    Session session = encrypted.getConfig().getGarmeriaIdentityManagerSession();
    assertTrue(session.isOpen());
    session.close();
    encrypted.dispose();
  }
}
