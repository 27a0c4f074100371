package mellevex.util;

import mellevex.exception.IMException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * Small helpers shared by the server: logging, files, text encodings and commands.
 */
public class Helper {
  static final Logger LOG = Logger.getLogger("mellevex");
  static final AtomicInteger COUNTER = new AtomicInteger();

  public static void DEBUG(String message) {
    LOG.fine(message);
  }

  public static void DEBUG(String where, String message) {
    LOG.fine(where + ": " + message);
  }

  public static void ERRORLOG(String message) {
    LOG.severe(message);
  }

  public static String throwable2String(Throwable t) {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  public static String toString(Throwable t) {
    return t.toString();
  }

  public static void defaultCatch(IMException e) {
    ERRORLOG(throwable2String(e));
  }

  /** A number that grows with each call, unique within the process. */
  public static int getCounter() {
    return COUNTER.incrementAndGet();
  }

  public static void copy(File from, File to) throws IOException {
    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /** The file's text, or null when it cannot be read. */
  public static String readTextFile(String path) {
    try {
      return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      return null;
    }
  }

  /** Writes the text to the file, making its folder; null content deletes the file. */
  public static void writeTextFile(String path, String content) {
    File file = new File(path);
    if (content == null) {
      file.delete();
      return;
    }
    try {
      if (file.getParentFile() != null) file.getParentFile().mkdirs();
      Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      ERRORLOG("Writing " + path + " failed: " + e);
    }
  }

  public static boolean filesAreIdentical(File a, File b) {
    try {
      return a.exists() && b.exists() && Arrays.equals(Files.readAllBytes(a.toPath()), Files.readAllBytes(b.toPath()));
    } catch (IOException e) {
      return false;
    }
  }

  public static String replace(String text, String from, String to) {
    return text == null ? null : text.replace(from, to);
  }

  /** Escapes a value for use inside an SQL string literal. */
  public static String sqlEncode(String value) {
    return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
  }

  public static String htmlEncode(String text) {
    return htmlEncode(text, false, false);
  }

  /** Escapes HTML; optionally keeps line breaks and runs of spaces visible. */
  public static String htmlEncode(String text, boolean breaks, boolean spaces) {
    if (text == null) return "";
    String s = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;");
    if (spaces) s = s.replace("  ", "&nbsp; ").replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
    if (breaks) s = s.replace("\r", "").replace("\n", "<BR>\n");
    return s;
  }

  /** Escapes text for a JavaScript string literal in double quotes. */
  public static String protect(String text) {
    return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "").replace("\n", "\\n");
  }

  /**
   * Encodes an ID into letters, digits and '_' only, never 'X': a letter or digit other than 'X'
   * stays, any other character becomes '_' and four lower-case hex digits.
   */
  public static String encodeByRty(String id) {
    StringBuilder sb = new StringBuilder();
    for (char c : id.toCharArray()) {
      if (c != 'X' && c < 128 && Character.isLetterOrDigit(c)) sb.append(c);
      else sb.append('_').append(String.format("%04x", (int) c));
    }
    return sb.toString();
  }

  public static String decodeByRty(String encoded) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < encoded.length(); ++i) {
      char c = encoded.charAt(i);
      if (c == '_') {
        sb.append((char) Integer.parseInt(encoded.substring(i + 1, i + 5), 16));
        i += 4;
      } else sb.append(c);
    }
    return sb.toString();
  }

  public static boolean equals(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  public static String headerCell3D(String text) {
    return headerCell3D(text, "left", 1);
  }

  public static String headerCell3D(String text, String align, int colspan) {
    return "<TH class=Header3D align=\"" + align + "\" colspan=" + colspan + ">" + text + "</TH>";
  }

  /** Runs the command with these variables added to the environment and waits; the exit code. */
  public static int runCommand(String[] cmd, String[] env) {
    try {
      ProcessBuilder pb = new ProcessBuilder(cmd).inheritIO();
      if (env != null) {
        for (String var : env) {
          int eq = var.indexOf('=');
          pb.environment().put(var.substring(0, eq), var.substring(eq + 1));
        }
      }
      return pb.start().waitFor();
    } catch (IOException e) {
      ERRORLOG("Running " + cmd[0] + " failed: " + e);
      return -1;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return -1;
    }
  }
}
