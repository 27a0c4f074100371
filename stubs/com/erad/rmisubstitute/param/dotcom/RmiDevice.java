// Stand-in for the maker's server-to-server (RMI substitute) layer, which no registry serves.
package com.erad.rmisubstitute.param.dotcom;

import java.io.Serializable;

/** A device as sent between servers. */
public class RmiDevice implements Serializable {
  private static final long serialVersionUID = 1L;
  String id;

  public RmiDevice(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
