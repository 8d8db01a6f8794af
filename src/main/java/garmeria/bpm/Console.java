package garmeria.bpm;

import com.cedarsoftware.util.io.JsonWriter;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ITopic;

import garmeria.console.ConsoleMessage;

import org.apache.log4j.Logger;

/**
 * Prints messages to connected consoles.
 */
public class Console {

  private static Logger log = Logger.getLogger(Console.class);
  /**
   * Static, so all consoles share one Hazelcast instance and one topic.
   */
  private static HazelcastInstance hazelcastInstance = Hazelcast.getDefaultInstance();
  private static ITopic<ConsoleMessage> topic = hazelcastInstance.getTopic("garmeria.console.topic");
  private ProcessManager pm = null;
  private String source = null;

  protected Console(ProcessManager pm) {
    this.pm = pm;
  }
  /**
   * Print a message to the console at debug level.
   *
   * @param message Message to be printed, serialized as JSON.
   */
  public void debug(Object message) {
    // Lower numbers are more severe: 1 error, 2 warn, 3 info, 4 debug.
    post(message, 4);
  }
  /**
   * Print a message to the console at info level.
   *
   * @param message Message to be printed, serialized as JSON.
   */
  public void info(Object message) {
    post(message, 3);
  }
  /**
   * Print a message to the console at warn level.
   *
   * @param message Message to be printed, serialized as JSON.
   */
  public void warn(Object message) {
    post(message, 2);
  }
  /**
   * Print a message to the console at error level.
   *
   * @param message Message to be printed, serialized as JSON.
   */
  public void error(Object message) {
    post(message, 1);
  }
  /**
   * Propagate the message to Garmeria Consoles.
   *
   * @param message Message to be printed
   * @param messageType can be debug/info/warn/error
   */
  private synchronized void post(Object message, int messageType) {
    try {
      // A message passes only when its type is at most console.log.level, e.g. level 2 passes
      // error and warn and drops info and debug. A missing or non-numeric level drops every
      // message.
      int logLevel = Integer.parseInt(pm.getConfig().getProperty("console.log.level"));
      if (messageType > logLevel) {
        return;
      }
    } catch (Exception e) {
      log.error(e);
      return;
    }
    // The message is serialized to JSON here, so any object works, not only strings.
    String msg = JsonWriter.toJson(message);
    ConsoleMessage cmsg = new ConsoleMessage(pm.getServiceId(), source, msg, messageType);
    topic.publish(cmsg);
  }
  /**
   * Set the source of the message.
   *
   * @param source
   */
  public void setSource(String source) {
    this.source = source;
  }

}
