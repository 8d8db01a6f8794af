/*
 * Turns a repository id into a properties file in the settings folder and loads that file. Listing
 * loads each such file found in the folder.
 */
package garmeria.config;

import garmeria.GarmeriaException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Reads the repositories' settings: one file config/&lt;repo id&gt;.properties a repository.
 * The folder may be set by the system property garmeria.config.dir.
 */
public class ConfigClient {

  /**
   * The folder is resolved on every call, so a changed system property takes effect next time. The
   * default "config" is relative to the working directory.
   */
  private static File getConfigDir() {
    return new File(System.getProperty("garmeria.config.dir", "config"));
  }

  public static Properties getRepositoryConfig(String repoId) throws Exception {
    File file = new File(getConfigDir(), repoId + ".properties");
    // A missing file, or a directory with that name, fails with EBK-101 before anything is read.
    if (!file.isFile()) {
      throw new GarmeriaException("EBK-101: No settings for repository " + repoId + " in " + file.getAbsolutePath());
    }
    Properties props = new Properties();
    // The stream is closed in finally, even when load fails.
    InputStream in = new FileInputStream(file);
    try {
      props.load(in);
    } finally {
      in.close();
    }
    return props;
  }

  public static List<Properties> getRepositoryConfigs() throws Exception {
    List<Properties> configs = new ArrayList<Properties>();
    File[] files = getConfigDir().listFiles();
    // listFiles returns null when the folder is missing or unreadable, and that case yields an
    // empty list instead of an error.
    if (files == null) {
      return configs;
    }
    // Sorting gives a stable order, so a.properties is loaded before b.properties.
    Arrays.sort(files);
    for (File file : files) {
      if (file.getName().endsWith(".properties")) {
        // The id is the file name without its suffix, so demo.properties gives demo, which
        // getRepositoryConfig maps back to the same file.
        configs.add(getRepositoryConfig(file.getName().substring(0, file.getName().length() - ".properties".length())));
      }
    }
    return configs;
  }

}
