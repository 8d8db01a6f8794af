package garmeria;

/**
 * A user or group of a Garmeria repository. Type 5 is a human principal.
 */
public class Principal {

  protected Session session;
  protected String userName;
  protected String email;
  protected int type;
  protected boolean canLogin;

  public String getUserName() {
    return userName;
  }

  public String getEmail() {
    return email;
  }

  public int getType() {
    return type;
  }

  public boolean isCanLogin() {
    return canLogin;
  }

  public Profile getProfile() throws GarmeriaException {
    return new Profile(session.getPermissions(userName));
  }

}
