package garmeria;

/**
 * The checked exception of the Garmeria core. Messages carry a code, as in "EBK-nnn: ...".
 */
public class GarmeriaException extends Exception {

  private static final long serialVersionUID = 1L;

  public GarmeriaException(String message) {
    super(message);
  }

  public GarmeriaException(String message, Throwable cause) {
    super(message, cause);
  }

}
