/*
 * Builds an IMG tag for art/<name>.gif at the given size; only the alt text is HTML-escaped.
 */
package mellevex.util;

import mellevex.imsession.IMSession;

/**
 * Image buttons of the pages.
 */
public class Button {
  public static String getJsImage(IMSession session, String name, int width, int height, String alt) {
    return "<IMG src=\"art/" + name + ".gif\" width=" + width + " height=" + height + " border=0 alt=\"" + Helper.htmlEncode(alt) + "\">";
  }
}
