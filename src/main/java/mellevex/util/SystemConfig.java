package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;

/**
 * The system-wide DICOM options, from $DICOM_VAR/pb-scp.cfg; unset ones read as the server's defaults.
 */
public class SystemConfig extends DeviceConfig {
  public SystemConfig() {
    super(new File(IMEnvBase.getEnv("DICOM_VAR") + "/pb-scp.cfg"), true);
  }

  @Override
  String getString(String key) {
    String value = super.getString(key);
    if (value != null) return value;
    return "PreferredTS".equals(key) ? "xd" : "HardEdit".equals(key) ? "AUTO" : "";
  }

  @Override
  int getInt(String key) {
    int value = super.getInt(key);
    return value == UNSET ? 0 : value;
  }
}
