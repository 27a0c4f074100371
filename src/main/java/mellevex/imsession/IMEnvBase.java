package mellevex.imsession;

/**
 * The server's environment: paths, table names and settings come from the process environment.
 */
public class IMEnvBase {
  public static String getEnv(String name) {
    return System.getenv(name);
  }
}
