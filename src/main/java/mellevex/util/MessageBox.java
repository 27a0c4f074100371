/*
 * Holds a title, a table width and a message, and print writes them as a one-column bordered HTML
 * table. All three are written as given, so they may carry markup. The message starts empty.
 */
package mellevex.util;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

/**
 * A titled message shown on a page.
 */
public class MessageBox {
  String m_title;
  String m_width;
  String m_message = "";

  public MessageBox(String title, String width) {
    m_title = title;
    m_width = width;
  }

  public void setMessage(String message) {
    m_message = message;
  }

  public void print(JspWriter out) throws IOException {
    out.println("<TABLE class=MessageBox width=\"" + m_width + "\" border=1 cellspacing=0 cellpadding=4>");
    out.println("<TR><TH>" + m_title + "</TH></TR>");
    out.println("<TR><TD>" + m_message + "</TD></TR>");
    out.println("</TABLE>");
  }
}
