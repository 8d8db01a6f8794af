package garmeria.bpm;

import garmeria.Session;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Garmeria ProcessManager that uses an Garmeria Session for read and write operations.
 */
public class GarmeriaProcessManager extends ProcessManager {

  private Session session = null;
  // web servers/app servers sometimes spawn threads to run the same code.
  // we use inheritable thread local variables here to ensure that data is not lost for such parallel threads.
  protected transient InheritableThreadLocal<Boolean> connectionInjected =
      new InheritableThreadLocal<Boolean>() {
        @Override
        protected synchronized Boolean initialValue() {
          // Each thread starts with false. A thread created from another copies the parent's value
          // at creation.
          return false;
        }
      };

  private GarmeriaProcessManager() {
  }
  /**
   * Constructor for Garmeria process manager. Requires a valid, open Garmeria session.
   * 
   * @param session
   * @throws Exception
   */
  public GarmeriaProcessManager(Session session) throws Exception {
    // The session must be non-null; its repository id becomes the service id.
    super(session.getRepository().getRepoId());
    this.session = session;
  }
  /**
   * Clear thread locals. Does nothing for this process manager.
   */
  public static void clearThreadLocals() {
  }
  /**
   * Dispose instance. This kills the instance and removes its cache.
   */
  @Override
  public void dispose() {

    try {
      // The cache is removed and the manager marked closed. cleanUp runs even if removal throws.
      cacheMgr.removeCache(cacheName);
      isOpen = false;
      serviceId = null;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      cleanUp();
    }

  }
  /**
   * We will set local variable references to null, instead of closing any
   * connections or session handles. That is handled by Garmeria.
   */
  @Override
  public void cleanUp() {

    // remove clears only the calling thread's values; other threads keep theirs.
    connection.remove();
    transaction.remove();
    isInImplicitTransaction.remove();
    connectionInjected.remove();

  }
  /**
   * Start a transaction.
   * 
   * @throws Exception If the method fails.
   */
  @Override
  public void beginTransaction() throws Exception {
    // do nothing
  }
  /**
   * Is the PM in a transaction?
   * 
   * @return true if the PM is in a transaction, false if it isn't.
   */
  @Override
  public boolean isInTransaction() {
    // Transaction state comes from the session, since begin and commit here do nothing.
    return session.isInTransaction();
  }
  /**
   * If in transaction, commit it.
   * 
   * @throws SQLException
   */
  @Override
  public void commitTransaction() throws SQLException {
    // do nothing
  }
  /**
   * Get the Garmeria session.
   *
   * @return Session
   */
  public Session getSession() {
    return session;
  }
  /**
   * Get a JDBC connection from the Garmeria session.
   * 
   * @return The JDBC connection.
   * @throws Exception If the method fails.
   */
  @Override
  public Connection getConnection() throws Exception {
    // The connection belongs to the session and is not closed by this manager.
    return session.getConnection();
  }

}
