package mellevex.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Properties read from and written to rec files: KEY=VALUE lines, '#' starts a comment line.
 */
public class IMProperties extends Properties {
  private static final long serialVersionUID = 1L;

  public IMProperties() {
  }

  /** Copies every entry, defaults included. */
  public IMProperties(Properties props) {
    for (String key : props.stringPropertyNames()) {
      setProperty(key, props.getProperty(key));
    }
  }

  /** Adds the entries of the file; a missing file adds nothing. */
  public void recRead(String path) {
    String text = Helper.readTextFile(path);
    if (text == null) return;
    for (String line : text.split("\n")) {
      line = line.trim();
      int eq = line.indexOf('=');
      if (line.startsWith("#") || eq <= 0) continue;
      setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
    }
  }

  /** Writes the header, then the entries sorted by key. */
  public void recWrite(String path, String header) {
    StringBuilder sb = new StringBuilder(header == null ? "" : header);
    for (String key : new TreeSet<String>(stringPropertyNames())) {
      sb.append(key).append('=').append(getProperty(key)).append('\n');
    }
    Helper.writeTextFile(path, sb.toString());
  }

  /** Sets one key in a rec file, keeping its other lines. */
  public static void setValueInFile(String file, String key, String value) {
    String text = Helper.readTextFile(file);
    List<String> lines = new ArrayList<String>();
    boolean found = false;
    if (text != null) {
      for (String line : text.split("\n")) {
        String trimmed = line.trim();
        if (!trimmed.startsWith("#") && trimmed.indexOf('=') > 0
            && trimmed.substring(0, trimmed.indexOf('=')).trim().equals(key)) {
          line = key + "=" + value;
          found = true;
        }
        lines.add(line);
      }
    }
    if (!found) lines.add(key + "=" + value);
    Helper.writeTextFile(file, String.join("\n", lines) + "\n");
  }

  /** One key of a rec file, or the default when the file or key is missing. */
  public static String readValueFromFile(String file, String key, int flags, String defaultValue) {
    IMProperties props = new IMProperties();
    props.recRead(file);
    return props.getProperty(key, defaultValue);
  }
}
