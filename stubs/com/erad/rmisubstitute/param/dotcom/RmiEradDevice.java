// Stand-in for the maker's server-to-server (RMI substitute) layer, which no registry serves.
package com.erad.rmisubstitute.param.dotcom;

import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/** A server of the product as sent between servers: settings, version and interfaces. */
public class RmiEradDevice extends RmiDevice {
  private static final long serialVersionUID = 1L;
  Properties archiveSettings, limitSettings, processModeSettings, hl7ServerSettings, dicomSettings, schedulerSettings;
  Integer[] versionParts = new Integer[0];
  Set<RmiDeviceInterface> interfaces = new LinkedHashSet<RmiDeviceInterface>();

  public RmiEradDevice(String id) {
    super(id);
  }

  public Properties getArchiveSettings() { return archiveSettings; }
  public void setArchiveSettings(Properties p) { archiveSettings = p; }
  public Properties getLimitSettings() { return limitSettings; }
  public void setLimitSettings(Properties p) { limitSettings = p; }
  public Properties getProcessModeSettings() { return processModeSettings; }
  public void setProcessModeSettings(Properties p) { processModeSettings = p; }
  public Properties getHL7ServerSettings() { return hl7ServerSettings; }
  public void setHL7ServerSettings(Properties p) { hl7ServerSettings = p; }
  public Properties getDICOMSettings() { return dicomSettings; }
  public void setDICOMSettings(Properties p) { dicomSettings = p; }
  public Properties getSchedulerSettings() { return schedulerSettings; }
  public void setSchedulerSettings(Properties p) { schedulerSettings = p; }

  public Integer[] getVersionParts() { return versionParts; }

  public void setVersionParts(Integer[] parts) {
    versionParts = parts == null ? new Integer[0] : parts;
  }

  public void addInterface(RmiDeviceInterface iface) {
    interfaces.add(iface);
  }

  public Set<RmiDeviceInterface> getInterfaces() {
    return interfaces;
  }
}
