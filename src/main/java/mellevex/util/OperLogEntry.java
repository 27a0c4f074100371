/*
 * Gathers named fields for one operator action and writes them through Syslog as a single line:
 * the level, the action, then each field that has a value as NAME="value".
 */
package mellevex.util;

import java.util.EnumMap;
import java.util.Map;

/**
 * One entry of the operator log: an action and the fields set for it.
 */
public class OperLogEntry {
  public enum LEVEL { ADMIN }

  public enum FIELD {
    USER, MESSAGE, COMPONENT_RESTART,
    DEVICE_ID, DEVICE_HOST, DEVICE_PORT, DEVICE_PROTOCOL, DEVICE_TYPE, DEVICE_AE,
    DEVICE_AUTOGET, DEVICE_AUTORTV, DEVICE_AUTOFWD, DEVICE_UNEDIT, DEVICE_STORE_U, DEVICE_STORE_P,
    DEVICE_QR_U, DEVICE_QR_P, DEVICE_MWL_U, DEVICE_MWL_P, DEVICE_RESMAN_U, DEVICE_RESMAN_P,
    DEVICE_MITRA_P, DEVICE_COMMIT_U,
    DEVICE_HL7_VMD, DEVICE_HL7_ACK, DEVICE_HL7_PATIENT_U, DEVICE_HL7_PATIENT_P, DEVICE_HL7_ORDER_U,
    DEVICE_HL7_ORDER_P, DEVICE_HL7_REPORT_U, DEVICE_HL7_REPORT_P, DEVICE_HL7_APPID, DEVICE_HL7_FACID,
    DEVICE_REDIRECT_LOCAL, DEVICE_REDIRECT_URL, DEVICE_CHILD_LAN_IP, DEVICE_EDIT_ERROR_MESSAGE
  }

  LEVEL level;
  String action;
  /**
   * EnumMap iterates in FIELD declaration order, so the output order follows the enum, not the
   * order of setField calls; setting a field again replaces its value.
   */
  Map<FIELD, String> fields = new EnumMap<FIELD, String>(FIELD.class);

  public OperLogEntry(LEVEL level, String action) {
    this.level = level;
    this.action = action;
  }

  public void setField(FIELD field, String value) {
    fields.put(field, value);
  }

  /** Writes the action and the fields that have a value as one line. */
  public void log(Syslog log, int severity) {
    StringBuilder sb = new StringBuilder(level + " " + action);
    for (Map.Entry<FIELD, String> entry : fields.entrySet()) {
      // A field set to null is left out; e.g. USER and DEVICE_ID give ADMIN <action> USER="ops"
      // DEVICE_ID="CT1", whichever was set first.
      if (entry.getValue() != null) sb.append(' ').append(entry.getKey()).append("=\"").append(entry.getValue()).append('"');
    }
    log.log(severity, sb.toString());
  }
}
