package mellevex.util;

/**
 * Data coercion (mapping) rules.
 */
public class Coercion {
  /**
   * "" when the rules file is good, else its errors with line numbers: every line that is not
   * blank or a '#' comment starts with a tag, "(gggg,eeee)" or "USER(name)".
   */
  public static String checkSyntax(String file) {
    String text = Helper.readTextFile(file);
    if (text == null) return "Cannot read " + file;
    StringBuilder errors = new StringBuilder();
    String[] lines = text.split("\n");
    for (int i = 0; i < lines.length; ++i) {
      String line = lines[i].trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      if (!line.matches("(\\([0-9A-Fa-f]{4},[0-9A-Fa-f]{4}\\)|USER\\([^()\\s]+\\)).*")) {
        errors.append("line ").append(i + 1).append(": a rule starts with (gggg,eeee) or USER(name): ").append(line).append('\n');
      }
    }
    return errors.toString();
  }
}
