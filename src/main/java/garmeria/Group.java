package garmeria;

import java.util.List;

/**
 * A group of principals: users and other groups.
 */
public class Group extends Principal {

  public List<Principal> getMembers() throws GarmeriaException {
    return session.getMembers(userName);
  }

}
