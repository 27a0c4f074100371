package mellevex.dotcom;

/**
 * A configuration that cannot be read or built.
 */
public class DCException extends Exception {
  private static final long serialVersionUID = 1L;

  public DCException(String message) {
    super(message);
  }
}
