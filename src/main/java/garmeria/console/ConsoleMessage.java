package garmeria.console;

import java.io.Serializable;

/**
 * A message for the Garmeria consoles that listen on the Hazelcast topic garmeria.console.topic.
 */
public class ConsoleMessage implements Serializable {

  private static final long serialVersionUID = 1L;
  private String serviceId;
  private String source;
  private String message;
  private int messageType;

  /**
   * @param serviceId the repository id
   * @param source the script function that posted it
   * @param message the message, as JSON
   * @param messageType 1 error, 2 warn, 3 info, 4 debug
   */
  public ConsoleMessage(String serviceId, String source, String message, int messageType) {
    this.serviceId = serviceId;
    this.source = source;
    this.message = message;
    this.messageType = messageType;
  }

  public String getServiceId() {
    return serviceId;
  }

  public String getSource() {
    return source;
  }

  public String getMessage() {
    return message;
  }

  public int getMessageType() {
    return messageType;
  }

}
