package mellevex.imsession;

import mellevex.http.IMRequest;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

/**
 * A user's session: who it is, its rights and variables, and the page request being served.
 * A new session becomes the current session of its thread.
 */
public class IMSession {
  static final ThreadLocal<IMSession> CURRENT = new ThreadLocal<IMSession>();

  public String regID;
  public String regRights = "";
  public Properties sessionVariables = new Properties();
  public HttpServletRequest request;
  public JspWriter out;
  public IMRequest imRequest;

  public IMSession(String regID) {
    this.regID = regID;
    CURRENT.set(this);
  }

  public static IMSession getSession() {
    return CURRENT.get();
  }

  public boolean hasRight(String right) {
    return regRights != null && regRights.indexOf(right) != -1;
  }
}
