/*
 * Holds two static tables, transfer syntax labels and hard-edit option message keys, filled once
 * when the class is loaded. getVersionParts reads this server's version file under DICOM_HOME and
 * splits it into numbers. restart runs the restart script there for one component. Both methods
 * build their paths from the DICOM_HOME environment variable at each call.
 */
package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.util.Properties;

/**
 * The DICOM server of this installation: its version, option values and restarts.
 */
public class DicomSrvToolbox {
  /** Transfer syntax code -> label. */
  public static final Properties TRANSFER_SYNTAXES = new Properties();
  /** Hard edit option -> message key. */
  public static final Properties HARDEDIT_OPTIONS = new Properties();

  static {
    // Each label is looked up once, at class load, and the resulting text is what the table keeps.
    TRANSFER_SYNTAXES.setProperty("xd", LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_TRANSFER_SYNTAX_SCU_DEFINED"));
    TRANSFER_SYNTAXES.setProperty("xb", LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_TRANSFER_SYNTAX_P_BE_E_VR"));
    TRANSFER_SYNTAXES.setProperty("xe", LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_TRANSFER_SYNTAX_P_LE_E_VR"));
    TRANSFER_SYNTAXES.setProperty("xi", LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_TRANSFER_SYNTAX_P_LE_I_VR"));
    TRANSFER_SYNTAXES.setProperty("xB", LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_TRANSFER_SYNTAX_O_BE_E_VR"));
    TRANSFER_SYNTAXES.setProperty("xE", LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_TRANSFER_SYNTAX_O_LE_E_VR"));
    TRANSFER_SYNTAXES.setProperty("xI", LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_TRANSFER_SYNTAX_O_LE_I_VR"));
    // Unlike the labels above, these values are message keys that have not been looked up.
    HARDEDIT_OPTIONS.setProperty("AUTO", "JSPUTIL_DICOMTOOLBOX_HARD_EDIT_AUTO");
    HARDEDIT_OPTIONS.setProperty("NO", "termNO");
    HARDEDIT_OPTIONS.setProperty("YES", "termYES");
  }

  /** This server's version from $DICOM_HOME/version, e.g. "8.1.2" gives [8, 1, 2]. */
  public static Integer[] getVersionParts() throws IOException {
    String text = Helper.readTextFile(IMEnvBase.getEnv("DICOM_HOME") + "/version");
    if (text == null) throw new IOException("No version file in " + IMEnvBase.getEnv("DICOM_HOME"));
    // The dot sits inside brackets so the regex matches a literal dot. Example: "8.1.2\n" is
    // trimmed and gives the parts 8, 1 and 2.
    String[] parts = text.trim().split("[.]");
    Integer[] version = new Integer[parts.length];
    // A part that is not a number fails the whole read. "8..1" gives an empty part, and an empty
    // file gives [""], so both end in IOException.
    try {
      for (int i = 0; i < parts.length; ++i) version[i] = Integer.valueOf(parts[i]);
    } catch (NumberFormatException e) {
      throw new IOException("Malformed version " + text.trim());
    }
    return version;
  }

  /** Restarts a component (dicom, hl7, taskd) through $DICOM_HOME/bin/restart. */
  public static void restart(String component) {
    // The command's result is not checked here.
    Helper.runCommand(new String[] { IMEnvBase.getEnv("DICOM_HOME") + "/bin/restart", component }, null);
  }
}
