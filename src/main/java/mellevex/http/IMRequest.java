/*
 * Wraps a servlet request for walking its parameter names. initParSeq must be called before
 * hasMoreParNames or nextParName, otherwise the name iterator is still null.
 */
package mellevex.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * The parameters of a page request, walked by name.
 */
public class IMRequest {
  HttpServletRequest m_request;
  Iterator<String> m_names;

  public IMRequest(HttpServletRequest request) {
    m_request = request;
  }

  public void initParSeq() {
    // Copying the names into a list fixes the set of names being walked at this call.
    m_names = new ArrayList<String>(Collections.list(m_request.getParameterNames())).iterator();
  }

  public boolean hasMoreParNames() {
    return m_names.hasNext();
  }

  public String nextParName() {
    return m_names.next();
  }

  public String getVal(String name) {
    return m_request.getParameter(name);
  }
}
