/*
 * Reads and edits one device's DICOM options, held in an IMProperties loaded from its .cfg file.
 * Typed getters and setters all go through getString and setString, which map the system default
 * to an absent key: null for strings, DcBool.DEFAULT for booleans and UNSET for numbers. Setters
 * report whether the value changed. save merges the sixteen option keys back into a fresh read of
 * the file, so its other keys survive. The static convert2 methods check text values and return
 * them or throw IMException with the label.
 */
package mellevex.util;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;

import java.io.File;

/**
 * The DICOM options of one device, kept in $DICOM_VAR/devices/<ID>.cfg beside the file's other
 * keys. An option that is not set follows the system setting: null, DcBool.DEFAULT or -256.
 */
public class DeviceConfig {
  public enum DcBool { TRUE, FALSE, DEFAULT }

  /**
   * Marks a number option as unset: setInt removes the key for it, and getInt returns it for a
   * missing or non-numeric value.
   */
  public static final int UNSET = -256;

  String m_file;
  /**
   * Holds only the keys read at construction (when load is true) plus later edits; when load is
   * false every getter returns the default until a value is set.
   */
  IMProperties m_props = new IMProperties();

  public DeviceConfig(String devID, boolean load) {
    this(new File(IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + devID + ".cfg"), load);
  }

  DeviceConfig(File file, boolean load) {
    m_file = file.getPath();
    if (load) m_props.recRead(m_file);
  }

  /** Writes the options, keeping the file's other keys. */
  public void save() {
    // Rereads the file instead of reusing m_props, so the file's keys outside the option list are
    // written back as they are on disk now.
    IMProperties all = new IMProperties();
    all.recRead(m_file);
    for (String key : new String[] { "PreferredTS", "StorescuFlags", "CaseInsensitive", "EmptyMatching", "RemovePrivateTags",
        "QueryRetrieveLimit", "SendTimeout", "ReceiveTimeout", "ConnectionTimeout", "WaitTimeout", "SendingUpdates",
        "KeepAliveBetweenStudies", "HardEdit", "TriggerHL7Reports", "CDWriterFlag", "PassJobInfoFlag" }) {
      // A cleared option is removed from the file rather than written empty, so it falls back to
      // the system setting.
      if (m_props.getProperty(key) == null) all.remove(key);
      else all.setProperty(key, m_props.getProperty(key));
    }
    // recWrite writes the header and then every key sorted by name, so '#' lines that recRead
    // skipped and the former line order do not carry over.
    all.recWrite(m_file, "# DICOM options of the device\n");
  }

  String getString(String key) {
    return m_props.getProperty(key);
  }

  boolean setString(String key, String value) {
    // Returns false when nothing changes, e.g. setting null on an absent key or storing the same
    // text again; Helper.equals treats two nulls as equal.
    if (Helper.equals(value, m_props.getProperty(key))) return false;
    if (value == null) m_props.remove(key);
    else m_props.setProperty(key, value);
    return true;
  }

  DcBool getBool(String key) {
    return stringToDcBool(getString(key));
  }

  boolean setBool(String key, DcBool value) {
    // DEFAULT removes the key; TRUE and FALSE are stored as "true" and "false", which
    // stringToDcBool reads back.
    return setString(key, value == DcBool.DEFAULT ? null : value.name().toLowerCase());
  }

  int getInt(String key) {
    try {
      // parseInt throws NumberFormatException for null as well as for text like "abc", so both
      // give UNSET; a stored "-256" also reads as UNSET.
      return Integer.parseInt(getString(key));
    } catch (NumberFormatException e) {
      return UNSET;
    }
  }

  boolean setInt(String key, int value) {
    // Storing UNSET removes the key, e.g. setSendTimeout(-256) clears the option.
    return setString(key, value == UNSET ? null : String.valueOf(value));
  }

  public String getPreferredTS() { return getString("PreferredTS"); }
  public boolean setPreferredTS(String v) { return setString("PreferredTS", v); }
  public String getStorescuFlags() { return getString("StorescuFlags"); }
  public boolean setStorescuFlags(String v) { return setString("StorescuFlags", v); }
  public String getHardEdit() { return getString("HardEdit"); }
  public boolean setHardEdit(String v) { return setString("HardEdit", v); }
  public DcBool getCaseInsensitive() { return getBool("CaseInsensitive"); }
  public boolean setCaseInsensitive(DcBool v) { return setBool("CaseInsensitive", v); }
  public DcBool getEmptyMatching() { return getBool("EmptyMatching"); }
  public boolean setEmptyMatching(DcBool v) { return setBool("EmptyMatching", v); }
  public DcBool getRemovePrivateTags() { return getBool("RemovePrivateTags"); }
  public boolean setRemovePrivateTags(DcBool v) { return setBool("RemovePrivateTags", v); }
  public DcBool getSendingUpdates() { return getBool("SendingUpdates"); }
  public boolean setSendingUpdates(DcBool v) { return setBool("SendingUpdates", v); }
  public DcBool getKeepAliveBetweenStudies() { return getBool("KeepAliveBetweenStudies"); }
  public boolean setKeepAliveBetweenStudies(DcBool v) { return setBool("KeepAliveBetweenStudies", v); }
  public DcBool getTriggerHL7Reports() { return getBool("TriggerHL7Reports"); }
  public boolean setTriggerHL7Reports(DcBool v) { return setBool("TriggerHL7Reports", v); }
  public DcBool getCDWriterFlag() { return getBool("CDWriterFlag"); }
  public boolean setCDWriterFlag(DcBool v) { return setBool("CDWriterFlag", v); }
  public DcBool getPassJobInfoFlag() { return getBool("PassJobInfoFlag"); }
  public boolean setPassJobInfoFlag(DcBool v) { return setBool("PassJobInfoFlag", v); }
  public int getQueryRetrieveLimit() { return getInt("QueryRetrieveLimit"); }
  public boolean setQueryRetrieveLimit(int v) { return setInt("QueryRetrieveLimit", v); }
  public int getSendTimeout() { return getInt("SendTimeout"); }
  public boolean setSendTimeout(int v) { return setInt("SendTimeout", v); }
  public int getReceiveTimeout() { return getInt("ReceiveTimeout"); }
  public boolean setReceiveTimeout(int v) { return setInt("ReceiveTimeout", v); }
  public int getConnectionTimeout() { return getInt("ConnectionTimeout"); }
  public boolean setConnectionTimeout(int v) { return setInt("ConnectionTimeout", v); }
  public int getWaitTimeout() { return getInt("WaitTimeout"); }
  public boolean setWaitTimeout(int v) { return setInt("WaitTimeout", v); }

  /** "true" and "false" (case ignored); anything else leaves the option to the system. */
  public static DcBool stringToDcBool(String value) {
    if ("true".equalsIgnoreCase(value)) return DcBool.TRUE;
    if ("false".equalsIgnoreCase(value)) return DcBool.FALSE;
    return DcBool.DEFAULT;
  }

  /** A device ID: 1 to 32 letters, digits, '_', '-' or '.'. */
  public static String convert2ID(String value, String label) throws IMException {
    // A null value fails here too; e.g. "CT_1" passes, while "CT 1" or a 33-character ID fails.
    if (value == null || !value.matches("[A-Za-z0-9_.\\-]{1,32}")) {
      throw new IMException(label + ": an ID of 1 to 32 letters, digits, '_', '-' or '.' is required");
    }
    return value;
  }

  /** A whole number from min up, and up to max unless max is below min. */
  public static int convert2Int(String value, String label, int min, int max) throws IMException {
    int number;
    try {
      // Catching RuntimeException covers a null value, whose trim throws NullPointerException, as
      // well as NumberFormatException.
      number = Integer.parseInt(value.trim());
    } catch (RuntimeException e) {
      throw new IMException(label + ": a whole number is required");
    }
    // A max below min disables the upper bound: with min 0 and max -1, 5000 passes and -1 fails;
    // with min 1 and max 10, 11 fails.
    if (number < min || (max >= min && number > max)) {
      throw new IMException(label + ": " + number + " is out of range");
    }
    return number;
  }

  /** An AE title: up to 16 characters, no backslash or control character; empty only when allowed. */
  public static String convert2AE(String value, String label, boolean allowEmpty) throws IMException {
    // Null counts as empty, and surrounding spaces are trimmed before the length check, so "
    // STORE  " yields "STORE".
    String ae = value == null ? "" : value.trim();
    if (ae.isEmpty() && !allowEmpty) throw new IMException(label + ": an AE title is required");
    // An allowed empty title also matches the pattern and is returned as "".
    if (ae.length() > 16 || !ae.matches("[^\\\\\\p{Cntrl}]*")) {
      throw new IMException(label + ": an AE title has at most 16 characters and no backslash or control character");
    }
    return ae;
  }
}
