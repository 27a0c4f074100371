package mellevex.exception;

import mellevex.imsession.IMSession;

/**
 * An error answered to an interface (program) request of the given session.
 */
public class IMIfaceException extends IMException {
  private static final long serialVersionUID = 1L;
  transient IMSession session;

  public IMIfaceException(IMSession session, String message) {
    super(message);
    this.session = session;
  }
}
