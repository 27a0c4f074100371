package mellevex.exception;

import mellevex.util.LocalizedMessage;

/**
 * An error of the server, with a plain message or one taken from the message bundle.
 */
public class IMException extends Exception {
  private static final long serialVersionUID = 1L;

  public IMException(String message) {
    super(message);
  }

  public IMException(String key, boolean localized) {
    super(localized ? LocalizedMessage.getSimpleMessage(key) : key);
  }
}
