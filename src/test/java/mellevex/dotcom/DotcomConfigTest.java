/*
 * Tests DotcomConfig against the example hierarchy: TOP with children HUB1 and HUB2, and LEAF
 * under HUB2. The areas covered are cached loading, creating a missing self ID, collecting when
 * the file is missing, tree queries, refusing broken trees, and the legacy collect. TestEnv.config
 * gives every file it writes a later modification time than any before it. That is what makes
 * getConfig notice a change, while an unchanged file keeps the cached instance.
 */
package mellevex.dotcom;

import static org.junit.jupiter.api.Assertions.*;

import mellevex.TestEnv;
import mellevex.exception.IMException;
import mellevex.util.Helper;

import java.io.File;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DotcomConfigTest {

  @BeforeEach
  void setUp() throws Exception {
    TestEnv.reset();
  }

  @Test
  void getConfigLoadsWritesDerivedFilesAndReloadsOnlyOnChange() throws Exception {
    // Writes the example file with self ID HUB1.
    File file = TestEnv.exampleConfig();
    DotcomConfig config = DotcomConfig.getConfig();
    assertEquals("HUB1", config.getSelfId());
    // The file is unchanged, so the same instance is returned.
    assertSame(config, DotcomConfig.getConfig());
    // Loading also writes derived files: the message flow settings in IFACE_VAR and a .info file
    // for each device under DICOM_VAR/devices.
    String flow = Helper.readTextFile(TestEnv.env("IFACE_VAR") + "/messageFlow.cfg");
    assertTrue(flow.contains("HasHL7=true") && flow.contains("DeviceTowardHL7=TOP"), flow);
    assertTrue(Helper.readTextFile(TestEnv.env("DICOM_VAR") + "/devices/HUB2.info").contains("DbOnly=true"));
    assertTrue(Helper.readTextFile(TestEnv.env("DICOM_VAR") + "/devices/LEAF.info").contains("HasScheduler=true"));
    assertTrue(config.hasHl7InEnterprise());
    assertFalse(config.hasSchedulerAbove());

    // LEAF is removed from HUB2's children and HUB2's parent link is dropped; the newer
    // modification time forces a reload, and HUB2 then has no children.
    TestEnv.config(Helper.readTextFile(file.getPath()).replace("<ChildId>LEAF</ChildId>", "").replace("<ParentId>HUB2</ParentId>", ""));
    DotcomConfig reloaded = DotcomConfig.getConfig();
    assertNotSame(config, reloaded);
    assertEquals(0, reloaded.getDevice("HUB2").getChildren().length);
  }

  @Test
  void missingServerIdIsCreatedByTheShippedScript() throws Exception {
    // With no serverid.cfg after reset, the shipped script derives the ID from the host name. Only
    // the first dotted label is compared, since either side may be fully qualified.
    assertEquals(java.net.InetAddress.getLocalHost().getHostName().split("\\.")[0],
        DotcomConfig.staticReadSelfID().split("\\.")[0]);
    assertTrue(new File(TestEnv.env("CONF"), "serverid.cfg").exists());
  }

  @Test
  void missingConfigurationIsCollectedFirst() throws Exception {
    TestEnv.write("CONF", "serverid.cfg", "SELF_SERVER_ID=HUB1\n");
    TestEnv.sql("INSERT INTO TARGETTBL (ID, TYPE, HOST, HOSTNAME, PORT, AE, PROTOCOL) VALUES ('CT1','D','10.0.0.5','ct1',104,'CT1','T')");
    // No dotcom.jcfg exists, so getConfig collects one first; the single CT1 row becomes the self
    // device's interface.
    DotcomConfig config = DotcomConfig.getConfig();
    assertTrue(new File(DotcomConfig.DOTCOM_CONFIG_FILE).exists());
    assertEquals("HUB1", config.getSelfDevice().getId());
    assertEquals("CT1", config.getSelfDevice().getInterfaces().iterator().next().getId());
  }

  @Test
  void queriesAnswerFromTheTree() throws Exception {
    TestEnv.exampleConfig();
    DotcomConfig c = DotcomConfig.getConfig();
    // From HUB1, both LEAF and HUB2 are reached through TOP, and asking about the self device
    // gives null.
    assertEquals("TOP", c.getServerNameTowards("LEAF"));
    assertEquals("TOP", c.getServerTowards("HUB2").getId());
    assertNull(c.getServerNameTowards("HUB1"));
    // The route runs from the self end to LEAF: HUB1, TOP, HUB2, LEAF.
    assertEquals(Arrays.asList("HUB1", "TOP", "HUB2", "LEAF"), c.getRoute(c.getDevice("LEAF"), c.getSelfDevice()));
    assertEquals("TOP", c.getTopMostDevice().getId());
    // isAbove(a, b) is true when b lies above a in the tree, not the other way round.
    assertTrue(c.isAbove(c.getDevice("LEAF"), c.getDevice("TOP")));
    assertFalse(c.isAbove(c.getDevice("TOP"), c.getDevice("LEAF")));
    List<String> servers = Arrays.asList(c.getServers(true));
    // Four names are expected, one of them the empty string.
    assertTrue(servers.containsAll(Arrays.asList("", "HUB1", "HUB2", "LEAF")) && servers.size() == 4);
    // The subtree lists TOP first, then its descendants.
    assertEquals(Arrays.asList("TOP", "HUB1", "HUB2", "LEAF"), c.getSubtree("TOP"));
    assertEquals(Arrays.asList("LEAF"), c.getHubs("TOP", "HUB1"));
    // The list is sorted in descending order before comparing, because the order it is returned in
    // is not fixed.
    assertEquals(Arrays.asList("@TOP", "@HUB1"), c.getArchiveServers().stream().sorted((a, b) -> b.compareTo(a)).toList());
    assertEquals(Arrays.asList("HUB1"), c.getEnterpriseArchives(true));
    assertEquals(2, c.getQRDevices(false).size());
    // With false, two devices are returned; with true, only ARCHIVE@TOP.
    assertEquals(Arrays.asList("ARCHIVE@TOP"), c.getQRDevices(true));
    assertArrayEquals(new String[] { "CT1", "LTA" }, c.getMoveTargetDevices());
    assertArrayEquals(new String[] { "TOP" }, c.getHl7Servers());
    assertTrue(c.isDbOnlyServerOnRouteTo("LEAF"));
    assertFalse(c.isDbOnlyServerOnRouteTo("HUB2"));
    assertTrue(c.hasVersion8());
    // A device built without version parts does not count as version 8.
    assertFalse(new DotcomDevice("NEW").isV8());
    assertTrue(c.getSelfDevice().getDebug().startsWith("static debug: "));
    StringWriter out = new StringWriter();
    c.print(out);
    // print marks the self device with asterisks under its parent.
    assertTrue(out.toString().contains("Tree:\nTOP\n   *** HUB1 ***\n"), out.toString());

    // Below a multi-cluster TOP, LEAF's single enterprise ends at HUB2
    TestEnv.write("CONF", "serverid.cfg", "SELF_SERVER_ID=LEAF\n");
    TestEnv.config(Helper.readTextFile("examples/conf/dotcom.jcfg").replace("<Children><ChildId>HUB1</ChildId>",
        "<ProcessModeSettings><Property><Key>EnterpriseCluster</Key><Value>multiple</Value></Property></ProcessModeSettings><Children><ChildId>HUB1</ChildId>"));
    assertEquals("HUB2", DotcomConfig.getConfig().getTopMostDeviceInSingleEnterprise().getId());
  }

  @Test
  void brokenTreesAreRefused() throws Exception {
    TestEnv.exampleConfig();
    String text = Helper.readTextFile("examples/conf/dotcom.jcfg");
    DotcomConfig noLeaf = new DotcomConfig();
    // Renaming LEAF's entry to GONE still loads; the error only appears when a query or print
    // walks down to the missing child.
    assertTrue(noLeaf.load(TestEnv.config(text.replace("<ID>LEAF</ID>", "<ID>GONE</ID>"))));
    IMException e = assertThrows(IMException.class, () -> noLeaf.getServerNameTowards("LEAF"));
    assertEquals("A child device is missing from the dotcom configuration", e.getMessage());
    assertEquals("Child device not found", assertThrows(IMException.class, () -> noLeaf.print(new StringWriter())).getMessage());

    DotcomConfig noTop = new DotcomConfig();
    TestEnv.write("CONF", "serverid.cfg", "SELF_SERVER_ID=LEAF\n");
    // Every ParentId of TOP is replaced with LOST, and with LEAF as self, a walk towards TOP fails
    // on the missing parent.
    assertTrue(noTop.load(TestEnv.config(text.replace("<ParentId>TOP</ParentId>", "<ParentId>LOST</ParentId>"))));
    e = assertThrows(IMException.class, () -> noTop.getServerNameTowards("TOP"));
    assertEquals("The parent device is missing from the dotcom configuration", e.getMessage());

    DotcomConfig circle = new DotcomConfig();
    TestEnv.write("CONF", "serverid.cfg", "SELF_SERVER_ID=HUB1\n");
    // Giving HUB2 the child TOP makes a loop TOP, HUB2, TOP; searching for a name that is not in
    // the tree must report the circle.
    assertTrue(circle.load(TestEnv.config(text.replace("<ParentId>HUB2</ParentId>", "<ParentId>HUB2</ParentId><Children><ChildId>TOP</ChildId></Children>"))));
    e = assertThrows(IMException.class, () -> circle.getServerNameTowards("NOWHERE"));
    assertEquals("The dotcom hierarchy contains a circle", e.getMessage());
  }

  @Test
  void legacyCollectStaysBehindTheLicenceCheck() throws Exception {
    TestEnv.write("CONF", "serverid.cfg", "SELF_SERVER_ID=SELF\n");
    TestEnv.config("<DotcomConfig/>");
    // The legacy collect throws while a configuration file exists.
    assertThrows(IMException.class, () -> DotcomConfig.reCollectOLD(null, null));

    new File(DotcomConfig.DOTCOM_CONFIG_FILE).delete();
    // After the file is deleted, it still throws, but first writes a forced file holding the self
    // entry.
    assertThrows(IMException.class, () -> DotcomConfig.reCollectOLD(null, null));
    String saved = Helper.readTextFile(DotcomConfig.DOTCOM_CONFIG_FILE);
    assertTrue(saved.contains("Forced (missing dotcom.jcfg)") && saved.contains("<ID>SELF</ID>"), saved);
  }
}
