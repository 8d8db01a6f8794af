package garmeria;

import java.util.Map;

/**
 * The profile of a principal: its permissions by number (101 workflow launch, 102 workflow abort).
 */
public class Profile {

  private Map<Integer, Boolean> permissions;

  protected Profile(Map<Integer, Boolean> permissions) {
    this.permissions = permissions;
  }

  public Map<Integer, Boolean> getPermissions() {
    return permissions;
  }

}
