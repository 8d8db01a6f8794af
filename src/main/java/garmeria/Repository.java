/*
 * Opens sessions on one repository's database. open loads the JDBC driver named in the settings,
 * connects with the trimmed bpm.db settings, and checks the user name and password against the
 * principal table. A match hands the still-open connection to a new Session, which then owns it.
 * Every other outcome closes the connection and throws a coded GarmeriaException.
 */
package garmeria;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

/**
 * A Garmeria repository: its principals live in the database that its bpm.db.* settings name.
 */
public class Repository {

  private String repoId;
  private Properties props;

  protected Repository(String repoId, Properties props) {
    this.repoId = repoId;
    this.props = props;
  }

  public String getRepoId() {
    return repoId;
  }

  /**
   * Open a session for a principal whose user name and password match.
   */
  public Session open(String user, String password) throws GarmeriaException {
    Connection conn = null;
    try {
      // A missing setting makes trim throw, and the catch below turns that into EBK-103 like any
      // connection failure.
      Class.forName(props.getProperty("bpm.db.driver").trim());
      conn = DriverManager.getConnection(props.getProperty("bpm.db.jdbcUrl").trim(),
          props.getProperty("bpm.db.username").trim(), props.getProperty("bpm.db.password").trim());
      PreparedStatement pst = conn.prepareStatement("select 1 from principal where user_name = ? and password = ?");
      pst.setString(1, user);
      pst.setString(2, password);
      ResultSet rs = pst.executeQuery();
      boolean found = rs.next();
      pst.close();
      if (found) {
        // The connection stays open here because the new Session uses it until its own close().
        return new Session(this, conn);
      }
    } catch (Exception e) {
      if (conn != null) {
        try {
          conn.close();
        } catch (Exception e2) {
          ;
        }
      }
      throw new GarmeriaException("EBK-103: Cannot open repository " + repoId, e);
    }
    try {
      conn.close();
    } catch (Exception e) {
      ;
    }
    throw new GarmeriaException("EBK-104: Wrong user name or password for " + user);
  }

}
