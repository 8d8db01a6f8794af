/*
 * Keeps one Repository per id in a static map. The first request builds it from the settings
 * ConfigClient reads, and later requests return the stored object.
 */
package garmeria;

import garmeria.config.ConfigClient;

import java.util.HashMap;
import java.util.Map;

/**
 * The repositories of this Garmeria installation, each made once from its settings.
 */
public class Repositories {

  private static Map<String, Repository> repositories = new HashMap<String, Repository>();

  /**
   * Being synchronized makes the lookup and the insert one step, so two threads never build the
   * same id twice. A failed build is wrapped as EBK-102 and nothing is stored, so the next call
   * tries again.
   */
  public static synchronized Repository getRepository(String repoId) throws GarmeriaException {
    Repository repo = repositories.get(repoId);
    if (repo == null) {
      try {
        repo = new Repository(repoId, ConfigClient.getRepositoryConfig(repoId));
      } catch (Exception e) {
        throw new GarmeriaException("EBK-102: Unknown repository " + repoId, e);
      }
      repositories.put(repoId, repo);
    }
    return repo;
  }

}
