package mellevex.util;

/**
 * Reads single-letter options ("-p", "-pq") from the arguments; anything else is an error.
 */
public class GetOpt {
  String[] args;
  String letters;
  int argIndex = 0;
  int charIndex = 0;
  int error = 0;

  public GetOpt(String[] args, String optionLetters) {
    this.args = args;
    this.letters = optionLetters;
  }

  /** The next option letter, or null at the end; an unknown letter or a stray argument sets the error. */
  public String getNextOption() {
    if (charIndex == 0) {
      if (argIndex >= args.length) return null;
      String arg = args[argIndex];
      if (!arg.startsWith("-") || arg.length() < 2) {
        error = 1;
        return null;
      }
      charIndex = 1;
    }
    String arg = args[argIndex];
    String option = String.valueOf(arg.charAt(charIndex++));
    if (charIndex >= arg.length()) {
      charIndex = 0;
      ++argIndex;
    }
    if (letters.indexOf(option) == -1) error = 1;
    return option;
  }

  public int getError() {
    return error;
  }
}
