package mellevex.jsputil;

import mellevex.imsession.IMSession;

/**
 * Definitions of the page being served for a session.
 */
public class Defs {
  IMSession m_session;

  public Defs(IMSession session, Object page) {
    m_session = session;
  }

  public String getUser() {
    return m_session.regID;
  }
}
