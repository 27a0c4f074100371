package mellevex;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.mock.web.MockJspWriter;

/** Lays out the server's folders and database for a test, as an installation has them. */
public class TestEnv {
  public static final String[] DIRS = { "CONF", "TMP", "ARCHIVE_VAR", "HL7_VAR", "HL7_VMD_DIR", "DICOM_VAR", "DICOM_HOME",
      "DCMTK_VAR", "IFACE_VAR", "DOTCOM_HOME" };

  public static String env(String name) {
    return System.getenv(name);
  }

  /** Empty folders and tables, the version 8.1.2, the shipped scripts in place. */
  public static void reset() throws IOException, SQLException {
    Path root = new File(env("CONF")).getParentFile().toPath();
    if (Files.exists(root)) {
      try (Stream<Path> paths = Files.walk(root)) {
        paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
      }
    }
    for (String dir : DIRS) new File(env(dir)).mkdirs();
    new File(env("DICOM_VAR") + "/devices").mkdirs();
    write("DICOM_HOME", "version", "8.1.2\n");
    install("stubs/bin/restart", env("DICOM_HOME") + "/bin/restart");
    install("src/main/dotcom/createselfid.sh", env("DOTCOM_HOME") + "/createselfid.sh");
    Statement st = IMEnv.getDB().createStatement();
    for (String sql : Helper.readTextFile("src/main/resources/schema.sql").replaceAll("(?m)^--.*$", "").split(";")) {
      if (!sql.isBlank()) st.execute(sql);
    }
    for (String table : new String[] { "TARGETTBL", "DEVSERVTBL", "MSGFLOWTBL", "STORESTATE", "Dcstudy", "Dcfields" }) {
      st.execute("DELETE FROM " + table);
    }
  }

  static void install(String from, String to) throws IOException {
    new File(to).getParentFile().mkdirs();
    Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
    new File(to).setExecutable(true);
  }

  /** Writes a file under the folder of the environment variable. */
  public static File write(String dirVar, String name, String content) {
    File file = new File(env(dirVar), name);
    Helper.writeTextFile(file.getPath(), content);
    return file;
  }

  static long stamp = System.currentTimeMillis() / 1000 * 1000;

  /** Puts the example configuration (self HUB1) in $CONF, with a modification time of its own. */
  public static File exampleConfig() throws IOException {
    write("CONF", "serverid.cfg", "SELF_SERVER_ID=HUB1\n");
    return config(Helper.readTextFile("examples/conf/dotcom.jcfg"));
  }

  /** Writes $CONF/dotcom.jcfg with a modification time none before it had, so that it reloads. */
  public static File config(String content) {
    File file = write("CONF", "dotcom.jcfg", content);
    stamp += 2000;
    file.setLastModified(stamp);
    return file;
  }

  /** A session of a user with the "@" right whose page goes to the writer. */
  public static IMSession adminSession(StringWriter page) {
    IMSession session = new IMSession("admin");
    session.regRights = "@";
    session.out = new MockJspWriter(new PrintWriter(page, true));
    return session;
  }

  public static void sql(String... statements) throws SQLException {
    Statement st = IMEnv.getDB().createStatement();
    for (String sql : statements) st.execute(sql);
  }

  /** From now on the shared connection keeps in the list every statement that it makes. */
  public static List<Statement> trackStatements() throws Exception {
    Connection db = IMEnv.getDB();
    List<Statement> statements = new ArrayList<>();
    Field field = IMEnv.class.getDeclaredField("m_db");
    field.setAccessible(true);
    field.set(null, Proxy.newProxyInstance(TestEnv.class.getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) -> {
      try {
        Object result = method.invoke(db, args);
        if (result instanceof Statement) statements.add((Statement) result);
        return result;
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
    }));
    return statements;
  }
}
