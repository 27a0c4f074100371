/*
 * Checks RmiDotcomHelperImpl's answers from two sources: hierarchy questions read the example
 * dotcom.jcfg (self HUB1, parent TOP), and database questions read the TARGETTBL, STORESTATE and
 * Dcstudy rows. It also covers URL building, a TCP reachability check, and uploads, which call the
 * DCMTK tools dump2dcm, storescp and storescu. setUp adds the TOP and HUB3 rows that the database
 * lookups return, and a CT1 row that the peer and upload tests point at local ports.
 */
package mellevex.http.rmi;

import static org.junit.jupiter.api.Assertions.*;

import com.erad.rmisubstitute.LocalException;

import mellevex.TestEnv;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RmiDotcomHelperImplTest {
  /**
   * JUnit creates a new test instance for each test method, so each test gets its own helper.
   */
  final RmiDotcomHelperImpl helper = new RmiDotcomHelperImpl();

  @BeforeEach
  void setUp() throws Exception {
    TestEnv.reset();
    TestEnv.exampleConfig();
    TestEnv.sql("INSERT INTO TARGETTBL (ID,TYPE,HOST,HOSTNAME,PORT,AE,PROTOCOL) VALUES ('TOP','P','10.1.0.1','top',104,'TOP','T'),"
        + "('HUB3','C','10.1.0.3','hub3',104,'HUB3','T'),('CT1','D','10.0.0.5','ct1',104,'CT1','T')");
  }

  @Test
  void hierarchyQuestionsAreAnsweredFromTheConfiguration() throws Exception {
    assertEquals("HUB1", helper.getSelfDeviceID());
    assertEquals("HUB1", helper.readSelfID());
    assertEquals("TOP", helper.getParentDeviceID());
    assertEquals(0, helper.selfChildren().length);
    assertEquals(Arrays.asList("TOP"), helper.getAllRmiPeers());
    assertFalse(helper.isSelfDbOnly());
    assertFalse(helper.isParentDbOnly());
    assertFalse(helper.isSelfObjectless());
    assertEquals("TOP", helper.getServerNameTowards("LEAF"));
    // An owner that cannot be found gives null unless the second argument is true, in which case
    // the answer is the parent TOP.
    assertEquals("TOP", helper.getDeviceTowardOwner("LEAF", false));
    assertNull(helper.getDeviceTowardOwner("NOWHERE", false));
    assertEquals("TOP", helper.getDeviceTowardOwner("NOWHERE", true));
    assertTrue(helper.isSameDeviceVersion("LEAF"));
    assertFalse(helper.isSameDeviceVersion("HUB2"));
    // The two version calls differ: the configured entry for HUB1 gives 7, while the self call
    // gives 8.
    assertEquals(7, helper.getMainVersion("HUB1"));
    assertEquals(8, helper.getMainVersionSelf());
    assertThrows(Exception.class, () -> helper.getMainVersion("NOWHERE"));
  }

  @Test
  void databaseQuestionsAreAnsweredFromTheTables() throws Exception {
    assertEquals("TOP", helper.getParentIDFromDB());
    assertArrayEquals(new String[] { "HUB3" }, helper.getChildrenFromDB());
    List<String> servers = new ArrayList<>();
    // The shared connection is replaced by a proxy that records every statement it creates, so the
    // test can check that the first statement is closed after the call.
    List<Statement> statements = TestEnv.trackStatements();
    helper.getDotcomServers(true).forEach(servers::add);
    // Sorted because the servers come back in no fixed order.
    servers.sort(null);
    assertEquals(Arrays.asList("HUB3", "TOP"), servers);
    assertTrue(statements.get(0).isClosed());
    assertFalse(helper.amIDBOnly());
    // amIDBOnly rereads self.rec, so the change is seen on the next call.
    TestEnv.write("CONF", "self.rec", "ProcessMode=Database\n");
    assertTrue(helper.amIDBOnly());

    TestEnv.sql("INSERT INTO STORESTATE VALUES ('1.2.3','HUB1'),('1.2.3','LEAF'),('1.2.3','CT1'),('9.9','TOP')",
        "INSERT INTO Dcstudy VALUES ('S1','HUB2')");
    // CT1 also holds study 1.2.3 but is not listed, and TOP's row belongs to another study.
    assertEquals(Arrays.asList("HUB1", "LEAF"), helper.getDevicesHavingStudy("1.2.3"));
    new IMSession("@system");
    Properties hubs = helper.getHubsFromDB(RMISubstitute.getContext(), new String[] { "S1", "S9" });
    // S9 has no Dcstudy row, so it is simply absent from the result rather than mapped to an empty
    // value.
    assertEquals(1, hubs.size());
    assertEquals("HUB2", hubs.getProperty("S1"));
  }

  @Test
  void urlsAreBuiltFromTheSettings() throws Exception {
    assertEquals("https://hub1.example:8443/dotcom/page.jsp", helper.getUrl("https://hub1.example:8443", "/dotcom/page.jsp").toString());
    // A URL without a scheme, or without an explicit port, is refused with LocalException.
    assertThrows(LocalException.class, () -> helper.getUrl("hub1 without scheme", "/x"));
    assertThrows(LocalException.class, () -> helper.getUrl("https://hub1.example", "/x"));
  }

  @Test
  void checkPeerTriesTheDevicePort() throws Throwable {
    // Port 0 lets the system pick a free port, and CT1's row is pointed at it.
    try (ServerSocket listening = new ServerSocket(0)) {
      PreparedStatement ps = IMEnv.getDB().prepareStatement("UPDATE TARGETTBL SET PORT=? WHERE ID='CT1'");
      ps.setInt(1, listening.getLocalPort());
      ps.executeUpdate();
      assertEquals("OK", helper.checkPeer("CT1", "127.0.0.1").getProperty("result"));
    }
    // The socket is closed by now, so the same port refuses the connection and the message carries
    // the reason.
    Properties closed = helper.checkPeer("CT1", "127.0.0.1");
    assertEquals("FAILED", closed.getProperty("result"));
    assertTrue(closed.getProperty("message").contains("Connection refused"), closed.getProperty("message"));
  }

  @Test
  void doUploadSendsTheSeriesWithStorescu() throws Exception {
    File study = new File(TestEnv.env("TMP"), "study");
    new File(study, "SER1").mkdirs();
    new File(study, "SER2").mkdirs();
    // SER1 gets one image made from this text dump; SER2 stays empty.
    File dump = TestEnv.write("TMP", "image.dump", "(0008,0016) UI =SecondaryCaptureImageStorage\n(0008,0018) UI [1.2.3.4.1]\n"
        + "(0010,0010) PN [Test^Patient]\n(0020,000d) UI [1.2.3]\n(0020,000e) UI [1.2.3.4]\n");
    assertEquals(0, new ProcessBuilder("dump2dcm", dump.getPath(), study + "/SER1/image.dcm").start().waitFor());
    File received = Files.createTempDirectory("received").toFile();
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      // The port is released again so that storescp can bind to it.
      port = free.getLocalPort();
    }
    Process scp = new ProcessBuilder("storescp", "-od", received.getPath(), String.valueOf(port)).start();
    try {
      PreparedStatement ps = IMEnv.getDB().prepareStatement("UPDATE TARGETTBL SET HOST=?, PORT=? WHERE ID='CT1'");
      ps.setString(1, "127.0.0.1");
      ps.setInt(2, port);
      ps.executeUpdate();
      // The pause gives storescp time to start listening before the upload.
      Thread.sleep(500);
      assertEquals(0, helper.doUpload("CT1", "1.2.3", study.getPath(), "SER1"));
      assertEquals(1, received.list().length);
      // An unknown device gives -1, and so does the empty series, which adds nothing to the
      // received folder.
      assertEquals(-1, helper.doUpload("NOWHERE", "1.2.3", study.getPath(), "SER1"));
      assertEquals(-1, helper.doUpload("CT1", "1.2.3", study.getPath(), "SER2"));
      assertEquals(1, received.list().length);
    } finally {
      // The listener is stopped even when an assertion fails.
      scp.destroy();
    }
  }
}
