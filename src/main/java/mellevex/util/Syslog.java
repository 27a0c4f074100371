package mellevex.util;

/**
 * The operator log: one line a message on standard error, with the ident, facility and level.
 */
public class Syslog {
  String ident;
  String facility;

  public Syslog(String ident, int options, String facility) {
    this.ident = ident;
    this.facility = facility;
  }

  public void log(int level, String message) {
    System.err.println(ident + "[" + facility + "." + level + "]: " + message);
  }

  public static void debugLog(String where, String message) {
    Helper.DEBUG(where, message);
  }
}
