// Stand-in for the maker's server-to-server (RMI substitute) layer, which no registry serves.
package com.erad.rmisubstitute.param.dotcom;

public class RmiMediaCreatorDevice extends RmiEradDevice {
  private static final long serialVersionUID = 1L;

  public RmiMediaCreatorDevice(String id) {
    super(id);
  }
}
