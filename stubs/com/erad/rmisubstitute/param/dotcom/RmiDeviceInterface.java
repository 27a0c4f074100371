// Stand-in for the maker's server-to-server (RMI substitute) layer, which no registry serves.
package com.erad.rmisubstitute.param.dotcom;

import java.io.Serializable;

/** A network interface of a device as sent between servers, with the device's type code. */
public class RmiDeviceInterface implements Serializable {
  private static final long serialVersionUID = 1L;
  String id, device, deviceType, host, ip;
  int port;

  public RmiDeviceInterface(String id, String device, String deviceType, String host, String ip, int port) {
    this.id = id;
    this.device = device;
    this.deviceType = deviceType;
    this.host = host;
    this.ip = ip;
    this.port = port;
  }

  public String getId() { return id; }
  public String getDevice() { return device; }
  public String getDeviceType() { return deviceType; }
  public String getHost() { return host; }
  public String getIp() { return ip; }
  public int getPort() { return port; }
}
