/*
 * Command-line entry for task scripts. main loads the class named by the first argument through
 * its no-argument constructor, and lets it parse the remaining arguments into properties. It then
 * exits with runCommand's return value; a missing class name or rejected arguments exit with code
 * 2.
 */
package mellevex.taskd;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * A task script. Started as: IMScript <script class> [arguments]; the arguments are parsed, the
 * command runs, and its result is the exit code.
 */
public abstract class IMScript {

  protected abstract boolean parseArguments(String[] args, Properties props);

  protected abstract int runCommand(Properties props, int index, IMScriptContext sc);

  protected abstract String getDisplayName(Properties props);

  protected abstract List<String> getResources(Properties props);

  public static void main(String[] args) throws Exception {
    if (args.length == 0) {
      System.err.println("usage: IMScript <script class> [arguments]");
      System.exit(2);
    }
    IMScript script = (IMScript) Class.forName(args[0]).getDeclaredConstructor().newInstance();
    String[] scriptArgs = Arrays.copyOfRange(args, 1, args.length);
    Properties props = new Properties();
    // getDisplayName gets the properties as parseArguments left them, which may be only partly
    // filled when parsing fails.
    if (!script.parseArguments(scriptArgs, props)) {
      System.err.println("usage: " + script.getClass().getSimpleName() + " - " + script.getDisplayName(props)
          + ": invalid arguments " + String.join(" ", scriptArgs));
      System.exit(2);
    }
    System.exit(script.runCommand(props, 0, new IMScriptContext()));
  }
}
