// Stand-in for the maker's server-to-server (RMI substitute) layer, which no registry serves.
package com.erad.rmisubstitute;

/** An error raised while answering a call from another server. */
public class LocalException extends Exception {
  private static final long serialVersionUID = 1L;

  public LocalException(String message) {
    super(message);
  }
}
