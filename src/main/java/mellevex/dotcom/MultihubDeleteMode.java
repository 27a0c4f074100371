package mellevex.dotcom;

/**
 * How a study held by several hubs is deleted, from the MultihubDeleteMode process mode setting.
 */
public enum MultihubDeleteMode {
  OBSOLETE;

  /** The mode named by the setting (case ignored), or the default for a missing or unknown one. */
  public static MultihubDeleteMode settingToMode(String setting, MultihubDeleteMode defaultMode) {
    for (MultihubDeleteMode mode : values()) {
      if (mode.name().equalsIgnoreCase(setting)) return mode;
    }
    return defaultMode;
  }
}
