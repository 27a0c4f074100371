// Stand-in for the maker's server-to-server (RMI substitute) layer, which no registry serves.
package com.erad.rmisubstitute.param.dotcom;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/** A dotcom server as sent between servers: its place in the hierarchy and its licences. */
public class RmiDotcomDevice extends RmiEradDevice {
  private static final long serialVersionUID = 1L;
  String parent, backupSource, backupTarget;
  Set<String> children = new LinkedHashSet<String>();
  Set<String> mediaCreatorDevices = new LinkedHashSet<String>();
  Set<String> mediaPacsDevices = new LinkedHashSet<String>();
  ArrayList<String> licenses = new ArrayList<String>();

  public RmiDotcomDevice(String id) {
    super(id);
  }

  public String getParent() { return parent; }
  public void setParent(String parent) { this.parent = parent; }
  public Set<String> getChildren() { return children; }
  public void addChild(String child) { children.add(child); }
  public ArrayList<String> getLicenses() { return licenses; }
  public void setLicenses(ArrayList<String> licenses) { this.licenses = new ArrayList<String>(licenses); }
  public String getBackupSource() { return backupSource; }
  public void setBackupSource(String backupSource) { this.backupSource = backupSource; }
  public String getBackupTarget() { return backupTarget; }
  public void setBackupTarget(String backupTarget) { this.backupTarget = backupTarget; }
  public Set<String> getMediaCreatorDevices() { return mediaCreatorDevices; }
  public Set<String> getMediaPacsDevices() { return mediaPacsDevices; }
}
