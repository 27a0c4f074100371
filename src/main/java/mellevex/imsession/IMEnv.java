package mellevex.imsession;

import mellevex.util.IMProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * Server-wide services: the database connection, debug logging and configuration values.
 */
public class IMEnv extends IMEnvBase {
  static final Logger LOG = Logger.getLogger("mellevex");
  static Connection m_db;

  /** One shared connection, opened from DB_URL, DB_USER and DB_PASSWORD and reopened when lost. */
  public static synchronized Connection getDB() throws SQLException {
    if (m_db == null || !m_db.isValid(2)) {
      m_db = DriverManager.getConnection(getEnv("DB_URL"), getEnv("DB_USER"), getEnv("DB_PASSWORD"));
    }
    return m_db;
  }

  public static void debugLog(String message) {
    LOG.fine(message);
  }

  /** One key of a rec file (KEY=VALUE lines), null when the file or key is missing. */
  public static String getConfigProperty(String file, String key) {
    IMProperties props = new IMProperties();
    props.recRead(file);
    return props.getProperty(key);
  }
}
