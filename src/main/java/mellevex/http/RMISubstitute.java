package mellevex.http;

import com.erad.rmisubstitute.RMIContext;

import mellevex.imsession.IMSession;

/**
 * Entry to the server-to-server call layer.
 */
public class RMISubstitute {
  /** The call context of the current session. */
  public static RMIContext getContext() {
    return new RMIContext(IMSession.getSession());
  }
}
