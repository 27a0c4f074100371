package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Talks to the neighbouring dotcom servers.
 */
public class Dotcom {

  /**
   * The body of an HTTP GET of the path on the device's HOST:PORT from TARGETTBL (https for
   * PROTOCOL 'S'), with the parameters as query string. The proxy and session are not used here.
   */
  public static String getHttpPage(String deviceId, String path, String proxyId, Properties params, IMSession session)
      throws IOException, SQLException, IMException {
    PreparedStatement ps = IMEnv.getDB().prepareStatement(
        "select HOST, PORT, PROTOCOL from " + IMEnvBase.getEnv("TARGETTBL") + " where ID=?");
    ps.setString(1, deviceId);
    ResultSet rs = ps.executeQuery();
    if (!rs.next()) throw new IMException("Unknown device " + deviceId);
    StringBuilder query = new StringBuilder();
    for (String key : params.stringPropertyNames()) {
      query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(key, StandardCharsets.UTF_8))
          .append('=').append(URLEncoder.encode(params.getProperty(key), StandardCharsets.UTF_8));
    }
    URL url = new URL("S".equals(rs.getString("PROTOCOL")) ? "https" : "http", rs.getString("HOST"), rs.getInt("PORT"), path + query);
    try (InputStream in = url.openStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * The neighbouring server on the route from this server toward target, or null when there is
   * none. The second flag is not used here; with parent set, a target without a route goes to
   * this server's parent.
   */
  public static String getProxyID(String target, boolean unused, boolean parent) throws IMException, SQLException {
    String next = DotcomConfig.getConfig().getServerNameTowards(target);
    if (next == null && parent) next = DotcomConfig.selfParent();
    return next;
  }
}
