package mellevex.util;

import mellevex.imsession.IMSession;

import java.util.Properties;

/**
 * Buttons of the pages, labelled from the message bundle.
 */
public class JSHelper {
  /** A submit button labelled by the key, with an optional name and onclick action. */
  public static String getJsInputLocalizedButton(IMSession session, String key, String name, String onClick) {
    return "<INPUT TYPE=\"SUBMIT\" class=Button VALUE=\"" + Helper.htmlEncode(LocalizedMessage.getSimpleMessage(key)) + "\""
        + ("".equals(name) ? "" : " NAME=\"" + name + "\"") + ("".equals(onClick) ? "" : " onClick=\"" + onClick + "\"") + ">";
  }

  public static String getJsLocalizedButton(String key, String titleKey, boolean disabled) {
    return getJsLocalizedButton(key, titleKey, disabled, new Properties());
  }

  /** A button labelled by the key with the title of titleKey and the given attributes. */
  public static String getJsLocalizedButton(String key, String titleKey, boolean disabled, Properties attributes) {
    StringBuilder sb = new StringBuilder("<BUTTON TYPE=\"BUTTON\" class=Button TITLE=\"")
        .append(Helper.htmlEncode(LocalizedMessage.getSimpleMessage(titleKey))).append('"');
    for (String attribute : attributes.stringPropertyNames()) {
      sb.append(' ').append(attribute).append("=\"").append(Helper.htmlEncode(attributes.getProperty(attribute))).append('"');
    }
    if (disabled) sb.append(" DISABLED");
    return sb.append('>').append(Helper.htmlEncode(LocalizedMessage.getSimpleMessage(key))).append("</BUTTON>").toString();
  }
}
