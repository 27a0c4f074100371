package mellevex.http;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Addresses of pages on other servers.
 */
public class IMProxy {
  public static URL createURL(String scheme, String host, int port, String path) throws MalformedURLException {
    return new URL(scheme, host, port, path);
  }
}
