package mellevex.dotcom;

import java.net.URI;

/**
 * The HTTP address of a server, given as "scheme://host:port".
 */
public class HttpSettings {
  String m_scheme;
  String m_host;
  int m_port;

  /** Throws IllegalArgumentException for malformed settings. */
  public HttpSettings(String settings) {
    URI uri = URI.create(settings);
    m_scheme = uri.getScheme();
    m_host = uri.getHost();
    m_port = uri.getPort();
    if (m_scheme == null || m_host == null || m_port < 0) {
      throw new IllegalArgumentException("Malformed HTTP settings: " + settings);
    }
  }

  public String getScheme() {
    return m_scheme;
  }

  public String getHost() {
    return m_host;
  }

  public int getPort() {
    return m_port;
  }
}
