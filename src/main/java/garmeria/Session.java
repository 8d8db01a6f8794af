/*
 * Wraps one JDBC connection handed over by Repository.open and reads principals, group members and
 * permissions through it. Every principal query goes through queryPrincipals. It chooses Group or
 * Principal by the is_group column and points each result's session back at this one, so
 * Group.getMembers and Principal.getProfile run their follow-up queries on the same connection.
 * Transaction state is read from the connection's auto-commit flag, and close() ends the
 * connection that every principal built here depends on.
 */
package garmeria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An open session on a Garmeria repository, holding its own JDBC connection.
 */
public class Session {

  /**
   * queryPrincipals reads these columns by name. Any clause appended to this prefix relies on its
   * trailing space.
   */
  private static final String PRINCIPAL_COLUMNS = "select user_name, email, type, can_login, is_group from principal ";
  private Repository repository;
  private Connection connection;
  private Session delegate = null;

  protected Session(Repository repository, Connection connection) {
    this.repository = repository;
    this.connection = connection;
  }

  public Repository getRepository() {
    return repository;
  }

  public Connection getConnection() {
    return connection;
  }

  /**
   * A session is in a transaction while its connection does not auto-commit.
   */
  public boolean isInTransaction() {
    try {
      // With auto-commit off, statements wait for an explicit commit, and that is what counts as
      // being in a transaction. A driver error reads as not in one.
      return !connection.getAutoCommit();
    } catch (SQLException e) {
      return false;
    }
  }

  /**
   * Set the session that this one acts for.
   */
  public void _setDelegate(Session delegate) {
    this.delegate = delegate;
  }

  public List<Principal> getAllPrincipals() throws GarmeriaException {
    return queryPrincipals(PRINCIPAL_COLUMNS + "order by user_name", null);
  }

  public List<Principal> getAllGroups() throws GarmeriaException {
    return queryPrincipals(PRINCIPAL_COLUMNS + "where is_group = 1 order by user_name", null);
  }

  /**
   * @return the principal of that user name, or null when there is none.
   */
  public Principal getPrincipalByUserName(String userName) throws GarmeriaException {
    List<Principal> principals = queryPrincipals(PRINCIPAL_COLUMNS + "where user_name = ?", userName);
    // Only the first row is used; an unknown name gives an empty list and so null.
    return principals.isEmpty() ? null : principals.get(0);
  }

  protected List<Principal> getMembers(String groupName) throws GarmeriaException {
    // Only direct members are listed. A nested group comes back as a Group, whose own members need
    // another getMembers call.
    return queryPrincipals(PRINCIPAL_COLUMNS + "where user_name in (select member_name from group_member where group_name = ?) order by user_name", groupName);
  }

  protected Map<Integer, Boolean> getPermissions(String userName) throws GarmeriaException {
    Map<Integer, Boolean> permissions = new HashMap<Integer, Boolean>();
    try (PreparedStatement pst = connection.prepareStatement("select permission, granted from principal_permission where user_name = ?")) {
      pst.setString(1, userName);
      ResultSet rs = pst.executeQuery();
      while (rs.next()) {
        // Any nonzero granted value counts as granted. A permission with no row is absent from the
        // map rather than false.
        permissions.put(rs.getInt(1), rs.getInt(2) != 0);
      }
    } catch (SQLException e) {
      throw new GarmeriaException("EBK-105: Cannot read the permissions of " + userName, e);
    }
    return permissions;
  }

  private List<Principal> queryPrincipals(String sql, String parameter) throws GarmeriaException {
    List<Principal> principals = new ArrayList<Principal>();
    try (PreparedStatement pst = connection.prepareStatement(sql)) {
      // A null parameter means the SQL has no placeholder, as in the all-principals and all-groups
      // queries.
      if (parameter != null) {
        pst.setString(1, parameter);
      }
      ResultSet rs = pst.executeQuery();
      while (rs.next()) {
        Principal p = rs.getInt("is_group") != 0 ? new Group() : new Principal();
        p.session = this;
        p.userName = rs.getString("user_name");
        p.email = rs.getString("email");
        p.type = rs.getInt("type");
        p.canLogin = rs.getInt("can_login") != 0;
        principals.add(p);
      }
    } catch (SQLException e) {
      throw new GarmeriaException("EBK-106: Cannot read principals", e);
    }
    return principals;
  }

  public void close() throws GarmeriaException {
    try {
      connection.close();
    } catch (SQLException e) {
      throw new GarmeriaException("EBK-107: Cannot close the session", e);
    }
  }

  public boolean isOpen() {
    try {
      return !connection.isClosed();
    } catch (SQLException e) {
      return false;
    }
  }

}
