// Stand-in for the maker's server-to-server (RMI substitute) layer, which no registry serves.
package com.erad.rmisubstitute.param.dotcom;

import java.util.LinkedHashSet;
import java.util.Set;

/** A DICOM interface as sent between servers: AE title, protocol and services. */
public class RmiDicomInterface extends RmiDeviceInterface {
  private static final long serialVersionUID = 1L;
  String aeTitle, protocol;
  Set<String> services = new LinkedHashSet<String>();

  public RmiDicomInterface(String id, String device, String deviceType, String host, String ip, int port, String aeTitle, String protocol) {
    super(id, device, deviceType, host, ip, port);
    this.aeTitle = aeTitle;
    this.protocol = protocol;
  }

  public void addService(String service) { services.add(service); }
  public Set<String> getServices() { return services; }
  public String getAETitle() { return aeTitle; }
  public String getProtocol() { return protocol; }
}
