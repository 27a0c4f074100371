// Stand-in for the maker's server-to-server (RMI substitute) layer, which no registry serves.
package com.erad.rmisubstitute;

/** The context of a call: the session it runs for. */
public class RMIContext {
  Object session;

  public RMIContext(Object session) {
    this.session = session;
  }

  public Object getSession() {
    return session;
  }
}
