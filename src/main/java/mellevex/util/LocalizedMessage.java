package mellevex.util;

import java.text.Format;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the server by key, from the bundle mellevex/util/messages.properties.
 */
public class LocalizedMessage {
  static final ResourceBundle BUNDLE = ResourceBundle.getBundle("mellevex.util.messages");

  public static String getSimpleMessage(String key) {
    return BUNDLE.getString(key);
  }

  /** The message pattern filled with the arguments; a null format prints its argument plainly. */
  public static String getCompoundMessage(String key, Format[] formats, Object[] arguments, boolean localized) {
    MessageFormat mf = new MessageFormat(getSimpleMessage(key));
    for (int i = 0; formats != null && i < formats.length; ++i) {
      if (formats[i] != null) mf.setFormatByArgumentIndex(i, formats[i]);
    }
    return mf.format(arguments);
  }
}
