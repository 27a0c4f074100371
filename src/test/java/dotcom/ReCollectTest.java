/*
 * Checks that the ReCollect task rebuilds $CONF/dotcom.jcfg from the database rows and the
 * server's own settings files. It is run two ways: in a child JVM through the IMScript launcher,
 * as the task manager starts it, and in-process through parseArguments and runCommand. setUp gives
 * every test a fresh environment with self ID HUB1, four TARGETTBL rows and two services on CT1.
 * The saved header's counts and the interfaces returned by collectDotcomInfo both come from these
 * rows. Each test then looks at the written file, the backup of the previous file, the exit code
 * or the thrown IMDCRecollectException.
 */
package dotcom;

import static org.junit.jupiter.api.Assertions.*;

import com.erad.rmisubstitute.param.dotcom.DotcomResult;
import com.erad.rmisubstitute.param.dotcom.RmiDeviceInterface;
import com.erad.rmisubstitute.param.dotcom.RmiDicomInterface;
import com.erad.rmisubstitute.param.dotcom.RmiDotcomDevice;

import mellevex.TestEnv;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.Recollector;
import mellevex.exception.IMDCRecollectException;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ReCollectTest {
  /**
   * The file that both DotcomConfig and the task read and write; the tests check whether it
   * exists, what it holds and when it was last modified.
   */
  static final File CONFIG = new File(DotcomConfig.DOTCOM_CONFIG_FILE);

  @BeforeEach
  void setUp() throws Exception {
    // reset deletes everything under the parent of $CONF, dotcom.jcfg included, so each test
    // starts with no configuration file.
    TestEnv.reset();
    // HUB1 becomes the "Collect server" in the header and the key of the self device in
    // collectDotcomInfo's map.
    TestEnv.write("CONF", "serverid.cfg", "SELF_SERVER_ID=HUB1\n");
    // These settings files feed the collected self device; for example, the HL7_TOGGLE key from
    // server.cfg is looked for in the saved file.
    TestEnv.write("CONF", "limit.conf", "NO_DELETE=true\n");
    TestEnv.write("CONF", "self.rec", "ProcessMode=Normal\n");
    TestEnv.write("ARCHIVE_VAR", "archive.cfg", "Archive=yes\n");
    TestEnv.write("HL7_VAR", "server.cfg", "HL7_TOGGLE=on\n");
    TestEnv.write("DICOM_VAR", "pb-scp.cfg", "AE_TITLE=HUB1\n");
    // Four rows, one each of types D, H, V and W, give "Device count : 4" in the header and the
    // four interface types checked at the end; DEVSERVTBL gives CT1 the services StrU and QR_P.
    TestEnv.sql("INSERT INTO TARGETTBL (ID,TYPE,HOST,HOSTNAME,PORT,AE,PROTOCOL) VALUES ('CT1','D','10.0.0.5','ct1',104,'CT1','T'),"
        + "('RIS','H','10.0.0.6','ris',2575,'','T'),('VIEW1','V','10.0.0.7','view1',8080,'VW1','T'),('WS1','W','10.0.0.8','ws1',0,'WS1','T')",
        "INSERT INTO DEVSERVTBL VALUES ('CT1','StrU'),('CT1','QR_P')");
  }

  /** Starts the task as the task manager does; the exit code and what it wrote to standard error. */
  static Object[] start(String... args) throws Exception {
    // Five fixed slots come before the caller's arguments: the java binary, -cp, the classpath,
    // the launcher class and the task name. For example, start("-x") builds six entries with "-x"
    // at index 5.
    String[] cmd = new String[args.length + 5];
    cmd[0] = System.getProperty("java.home") + "/bin/java";
    cmd[1] = "-cp";
    cmd[2] = System.getProperty("java.class.path");
    cmd[3] = "mellevex.taskd.IMScript";
    cmd[4] = "dotcom.ReCollect";
    System.arraycopy(args, 0, cmd, 5, args.length);
    // Standard error is merged into standard output, so one read captures both the usage text and
    // the success message. The output is read to its end before waitFor, so the child cannot stall
    // on a full pipe.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // The exit code is boxed to an Integer at index 0, which is why assertEquals(0, result[0])
    // compares equal; the output is at index 1.
    return new Object[] { p.waitFor(), out };
  }

  /**
   * parseArguments must accept the arguments, which is asserted, before runCommand reads the
   * filled Properties; the value returned is the task's exit code.
   */
  static int run(String... args) {
    ReCollect task = new ReCollect();
    Properties props = new Properties();
    assertTrue(task.parseArguments(args, props));
    return task.runCommand(props, 0, new IMScriptContext());
  }

  @Test
  void reCollectWritesTheConfigurationAndKeepsABackup() throws Exception {
    // No arguments and no previous file: this is the first collect for the fresh environment.
    Object[] result = start();
    assertEquals(0, result[0], (String) result[1]);
    assertTrue(((String) result[1]).contains("Dotcom config recollection succeeded"), (String) result[1]);
    String saved = Helper.readTextFile(CONFIG.getPath());
    // (?s) lets .* run across lines, so any start time is allowed while the collect server, the
    // server count of 1 and the device count of 4 must match exactly.
    assertTrue(saved.matches("(?s)<!--\n   Collect server      : HUB1\n   Collect started     : .*Server count        : 1\n   Device count        : 4\n-->\n.*"), saved);
    // QR_P comes from DEVSERVTBL, HL7_TOGGLE from server.cfg, and 8.1.2 from the version file that
    // reset writes.
    assertTrue(saved.contains("<Service>QR_P</Service>") && saved.contains("<Key>HL7_TOGGLE</Key>") && saved.contains("<ServerVersion>8.1.2</ServerVersion>"));
    // Moving the old file back an hour makes its time differ clearly from the current clock. The
    // backup name checked below can then only match if it is taken from the old file's
    // modification time.
    CONFIG.setLastModified(CONFIG.lastModified() - 3600_000);

    // For example, a modification time of 14:05:09 gives a stamp ending in _140509.
    String stamp = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date(CONFIG.lastModified()));
    assertEquals(0, run());
    assertEquals(saved, Helper.readTextFile(TestEnv.env("TMP") + "/backup/dotcom.jcfg." + stamp + ".bck"));
    // getConfig sees the newly written file, and its self device is still HUB1.
    assertEquals("HUB1", DotcomConfig.getConfig().getSelfDevice().getId());
  }

  @Test
  void unreachableNeighbourFallsBackToItsPreviousEntry() throws Exception {
    // TOP is added as a P row, and the self device's parent is expected to become TOP at the end.
    TestEnv.sql("INSERT INTO TARGETTBL (ID,TYPE,HOST,HOSTNAME,PORT,AE,PROTOCOL) VALUES ('TOP','P','10.1.0.1','top',104,'TOP','T')");
    // A previous file holding only the self device, with no other entries.
    TestEnv.config("<DotcomConfig><DeviceTable><DotcomDevice><ID>HUB1</ID></DotcomDevice></DeviceTable></DotcomConfig>");
    String before = Helper.readTextFile(CONFIG.getPath());
    assertEquals(0, run("-p"));
    // With -p and this minimal previous file, the file is left byte for byte as it was.
    assertEquals(before, Helper.readTextFile(CONFIG.getPath()));

    // The BackupTargetId and McsServers entries are added after the Children list that ends with
    // HUB2. LEAF and HUB2 have no TARGETTBL rows, so whatever of them reaches the new file can
    // only come from the previous one.
    TestEnv.config(Helper.readTextFile(TestEnv.exampleConfig().getPath()).replace("<ChildId>HUB2</ChildId></Children>",
        "<ChildId>HUB2</ChildId></Children><BackupTargetId>LEAF</BackupTargetId><McsServers><McsId>HUB2</McsId></McsServers>"));
    assertEquals(0, run("-p"));
    String saved = Helper.readTextFile(CONFIG.getPath());
    // The header names HUB1 under "Warning device(s)", and LEAF's entry is still present in the
    // result.
    assertTrue(saved.contains("Warning device(s)   : [HUB1]") && saved.contains("<ID>LEAF</ID>"), saved);
    assertTrue(saved.contains("<BackupTargetId>LEAF</BackupTargetId>") && saved.contains("<McsId>HUB2</McsId>"), saved);
    assertEquals("TOP", DotcomConfig.getConfig().getSelfDevice().getParent());
  }

  @Test
  void failuresAreNotReportedAsSuccess() throws Exception {
    // the previous file names a parent of this server that it does not hold
    TestEnv.config(Helper.readTextFile("examples/conf/dotcom.jcfg").replaceFirst("<ParentId>TOP</ParentId>", "<ParentId>LOST</ParentId>"));
    // The previous file gives this server a parent, LOST, that the file does not hold, and
    // recollect must throw rather than report success.
    assertThrows(IMDCRecollectException.class, () -> new Recollector(false).recollect());

    // the new file cannot take the place of a folder
    CONFIG.delete();
    // mkdirs on a child path turns the configuration path into a non-empty folder, so the new file
    // cannot be written there.
    new File(CONFIG, "x").mkdirs();
    assertThrows(IMDCRecollectException.class, () -> new Recollector(false).recollect());
  }

  @Test
  void unknownOptionOrStrayArgumentWritesNothing() throws Exception {
    // Both an unknown option and a stray positional argument are refused at parse time.
    assertFalse(new ReCollect().parseArguments(new String[] { "-x" }, new Properties()));
    assertFalse(new ReCollect().parseArguments(new String[] { "stray" }, new Properties()));
    Object[] result = start("-x");
    // The launcher exits with 2 and prints the usage line, and no configuration file is created.
    assertEquals(2, result[0]);
    assertTrue(((String) result[1]).contains("usage: ReCollect"));
    assertFalse(CONFIG.exists());
  }

  @Test
  void withoutSelfIdNothingIsWritten() throws Exception {
    // Both the self ID file and the shipped script that creates it (see DotcomConfigTest) are
    // removed, so no self ID can be read or made.
    new File(TestEnv.env("CONF"), "serverid.cfg").delete();
    new File(TestEnv.env("DOTCOM_HOME"), "createselfid.sh").delete();
    // The task still exits with 0 but writes nothing; collectDotcomInfo reports the reason as its
    // first message.
    assertEquals(0, run());
    assertFalse(CONFIG.exists());
    DotcomResult result = Recollector.collectDotcomInfo("test");
    assertFalse(result.isGood());
    assertEquals("Self ID is not configured for a device", result.getMessages().get(0).getMessage());
  }

  @Test
  void collectDotcomInfoAnswersWithTypedInterfaces() {
    // The answer is keyed by the self ID, and the self entry is an RmiDotcomDevice.
    DotcomResult result = Recollector.collectDotcomInfo("test");
    assertTrue(result.isGood());
    RmiDotcomDevice self = (RmiDotcomDevice) result.getMap().get("HUB1");
    Map<String, String> types = new HashMap<>();
    // Interface IDs are mapped to their types to compare against the TYPE column of the four setUp
    // rows.
    for (RmiDeviceInterface iface : self.getInterfaces()) types.put(iface.getId(), iface.getDeviceType());
    assertEquals(Map.of("CT1", "D", "RIS", "H", "VIEW1", "V", "WS1", "W"), types);
    // The cast holds only while CT1 is the first interface that the collection yields.
    RmiDicomInterface ct = (RmiDicomInterface) self.getInterfaces().iterator().next();
    assertEquals("CT1", ct.getAETitle());
    assertEquals(java.util.Set.of("StrU", "QR_P"), ct.getServices());
    assertEquals("127.0.0.1", self.getDICOMSettings().getProperty("SERVERIP"));
    // The version parts 8, 1, 2 match the version file written by reset.
    assertArrayEquals(new Integer[] { 8, 1, 2 }, self.getVersionParts());
  }
}
