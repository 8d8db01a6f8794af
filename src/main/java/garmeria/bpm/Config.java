package garmeria.bpm;

import garmeria.Repositories;
import garmeria.Repository;
import garmeria.Session;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The Config class manages configuration properties.
 */
public class Config {

  static Logger log = Logger.getLogger(Config.class);
  private Properties props = null;
  private ProcessManager pm = null;
  /**
   * The ID of the repository that the process manager is associated with.
   */
  public String serviceId;

  private Config() {
  }

  /**
   * Each property is trimmed, so any missing key except email.port makes this constructor throw.
   */
  protected Config(Properties props) {

    this.props = props;

    // repository properties
    serviceId = props.getProperty("repo.id").trim();

    // scheduler properties
    jobSchedulerIntervalForEscalations =
        Long.parseLong(props.getProperty("bpm.jobScheduler.interval.escalations").trim());
    jobSchedulerIntervalForWaits =
        Long.parseLong(props.getProperty("bpm.jobScheduler.interval.waits").trim());

    // database properties
    jdbcUrl = props.getProperty("bpm.db.jdbcUrl").trim();
    // databaseServer holds the whole JDBC URL. databaseName and databasePort are never parsed from
    // it and stay "" and -1.
    databaseServer = props.getProperty("bpm.db.jdbcUrl").trim();
    databaseName = "";
    databasePort = -1;
    databaseUser = props.getProperty("bpm.db.username").trim();
    databasePassword = props.getProperty("bpm.db.password").trim();
    databaseDriverName = props.getProperty("bpm.db.driver").trim();

    // identity manager properties
    identityManagerClass = props.getProperty("bpm.identityManager.class").trim();
    identityManagerUser = props.getProperty("bpm.identityManager.username").trim();
    identityManagerPassword = props.getProperty("bpm.identityManager.password").trim();

    // document store
    documentStore = props.getProperty("bpm.docStore").trim();

    // email properties
    emailHost = props.getProperty("email.host").trim();
    String strPort = props.getProperty("email.port", "").trim();
    // The port falls back to 25 when blank or not all digits, e.g. "-25" or "587 " after trim
    // gives 25 and 587. The length check is needed because isNumeric accepts "".
    if (strPort.length() == 0 || !StringUtils.isNumeric(strPort)) {
      emailPort = 25;
    } else {
      emailPort = Integer.parseInt(strPort);
    }
    emailUsername = props.getProperty("email.username").trim();
    emailPassword = props.getProperty("email.password").trim();
    replyTo = props.getProperty("email.replyto").trim();
    useTLS = Boolean.parseBoolean(props.getProperty("email.useTLS").trim());
    useSSL = Boolean.parseBoolean(props.getProperty("email.useSSL").trim());
  }
  /**
   * Set the process manager to which this config belongs.
   *
   * @param pm ProcessManager
   */
  protected void setPm(ProcessManager pm) {
    this.pm = pm;
  }
  /**
   * Get the process manager to which this config belongs.
   *
   * @return ProcessManager
   */
  protected ProcessManager getPm() {
    return pm;
  }
  /**
   * Get a property.
   *
   * @param key String
   * @return String
   */
  public String getProperty(String key) {
    // Throws for a key that is absent from the properties.
    return props.getProperty(key).trim();
  }
  /**
   * Get the decrypted database password.
   *
   * @return String
   */
  protected String getDecryptedDatabasePassword() throws Exception {

    // A value wrapped in braces is treated as encrypted: "{abc}" is decrypted from "abc".
    // Otherwise it is returned as is.
    if (databasePassword.startsWith("{") && databasePassword.endsWith("}")) {
      try {
        return Util.decrypt(databasePassword.substring(1, databasePassword.length() - 1));
      } catch (Exception e) {
        // The cause is logged and replaced by a generic message.
        log.error(e);
        throw new Exception("BPM: Failed to decrypt encrypted password.");
      }
    }
    return databasePassword;

  }
  /**
   * Get the decrypted identity manager password.
   *
   * @return String
   */
  protected String getDecryptedIdentityManagerPassword() throws Exception {

    if (identityManagerPassword.startsWith("{") && identityManagerPassword.endsWith("}")) {
      try {
        return Util.decrypt(identityManagerPassword.substring(1, identityManagerPassword.length() - 1));
      } catch (Exception e) {
        log.error(e);
        throw new Exception("BPM: Failed to decrypt encrypted password.");
      }
    }
    return identityManagerPassword;

  }
  /**
   * Get a session to the Garmeria Identity Manager.
   *
   * @return Session
   */
  public Session getGarmeriaIdentityManagerSession() throws Exception {

    Repository repo = Repositories.getRepository(serviceId);
    Session imSession = repo.open(identityManagerUser, getDecryptedIdentityManagerPassword());
    if (getPm() != null && getPm() instanceof GarmeriaProcessManager) {
      Session originalSession = ((GarmeriaProcessManager) getPm()).getSession();
      // For a Garmeria manager, the identity session delegates to the manager's own session.
      imSession._setDelegate(originalSession);
    }

    return imSession;

  }
  // jobs config
  public Long jobSchedulerIntervalForEscalations = 5000L;
  public Long jobSchedulerIntervalForWaits = 3000L;
  // database config
  public String jdbcUrl;
  public String databaseName;
  public String databaseServer;
  public Integer databasePort;
  public String databaseUser;
  public String databasePassword;
  public String databaseDriverName;
  // identity manager config
  public String identityManagerClass;
  public String identityManagerUser;
  public String identityManagerPassword;
  // document store config
  public String documentStore;
  // email config
  public String emailHost;
  public Integer emailPort;
  public String emailUsername;
  public String emailPassword;
  public String replyTo;
  public boolean useTLS;
  public boolean useSSL;

}
