/*
 * Rebuilds the child-ID-to-settings map from the _localIPs.cfg files in $DICOM_VAR/devices; a new
 * map is filled and then swapped in whole.
 */
package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

/**
 * The redirection settings of the child servers: $DICOM_VAR/devices/<ID>_localIPs.cfg by child ID.
 */
public class RedirectToolbox {
  static Map<String, String> m_config = new TreeMap<String, String>();

  public static synchronized void readConfig() {
    Map<String, String> config = new TreeMap<String, String>();
    // A missing folder makes listFiles return null, and the loop guard then leaves an empty map.
    File[] files = new File(IMEnvBase.getEnv("DICOM_VAR") + "/devices").listFiles((dir, name) -> name.endsWith("_localIPs.cfg"));
    for (int i = 0; files != null && i < files.length; ++i) {
      String name = files[i].getName();
      // The key drops the suffix, e.g. A1_localIPs.cfg gives A1; an unreadable file stores a null
      // value.
      config.put(name.substring(0, name.length() - "_localIPs.cfg".length()), Helper.readTextFile(files[i].getPath()));
    }
    m_config = config;
  }
}
