// Stand-in for the maker's server-to-server (RMI substitute) layer, which no registry serves.
package com.erad.rmisubstitute.param.dotcom;

import java.io.Serializable;
import java.util.List;

/** A problem met while collecting: who reported it, which device it concerns, and its causes. */
public class Problem implements Serializable {
  private static final long serialVersionUID = 1L;

  public enum Severity { ERROR, WARNING }

  String reportingDevice, affectedDevice, message;
  Severity severity;
  List<Problem> cause;

  public Problem(String reportingDevice, String affectedDevice, Severity severity, String message) {
    this(reportingDevice, affectedDevice, severity, message, null);
  }

  public Problem(String reportingDevice, String affectedDevice, Severity severity, String message, List<Problem> cause) {
    this.reportingDevice = reportingDevice;
    this.affectedDevice = affectedDevice;
    this.severity = severity;
    this.message = message;
    this.cause = cause;
  }

  public String getReportingDevice() { return reportingDevice; }
  public String getAffectedDevice() { return affectedDevice; }
  public Severity getSeverity() { return severity; }
  public String getMessage() { return message; }
  public List<Problem> getCause() { return cause; }
}
