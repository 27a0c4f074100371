// Stand-in for the maker's server-to-server (RMI substitute) layer, which no registry serves.
package com.erad.rmisubstitute.param.dotcom;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** What a server collected: its devices by ID and the problems met; failed once fail() is called. */
public class DotcomResult implements Serializable {
  private static final long serialVersionUID = 1L;
  boolean good = true;
  HashMap<String, RmiDevice> map = new HashMap<String, RmiDevice>();
  List<Problem> messages = new ArrayList<Problem>();

  public void fail(String reporting, String affected, String message) {
    good = false;
    messages.add(new Problem(reporting, affected, Problem.Severity.ERROR, message));
  }

  public void warn(String reporting, String affected, String message, List<Problem> causes) {
    messages.add(new Problem(reporting, affected, Problem.Severity.WARNING, message, causes));
  }

  public boolean isGood() { return good; }
  public HashMap<String, RmiDevice> getMap() { return map; }
  public void putDevice(RmiDevice device) { map.put(device.getId(), device); }
  public void putDeviceIfAbsent(RmiDevice device) { map.putIfAbsent(device.getId(), device); }
  public List<Problem> getMessages() { return messages; }

  public void addProblems(List<Problem> problems) {
    if (problems != null) messages.addAll(problems);
  }
}
