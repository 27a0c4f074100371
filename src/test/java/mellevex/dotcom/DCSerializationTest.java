/*
 * Checks that a DotcomConfig written through DCRoot reads back with every field, and that a
 * truncated file, or one with no device for the self ID, fails with DCException. setUp sets the
 * self ID to TOP, and load relies on that to pick out the self device. Writing goes through
 * dcSerialize and DCRoot.save; reading goes through DCRoot.load and dcDeserialize, in the load
 * helper.
 */
package mellevex.dotcom;

import static org.junit.jupiter.api.Assertions.*;

import mellevex.TestEnv;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DCSerializationTest {

  @BeforeEach
  void setUp() throws Exception {
    TestEnv.reset();
    TestEnv.write("CONF", "serverid.cfg", "SELF_SERVER_ID=TOP\n");
  }

  /**
   * Arguments are taken as key, value pairs; an odd count makes kv[i + 1] throw
   * ArrayIndexOutOfBoundsException.
   */
  static IMProperties props(String... kv) {
    IMProperties p = new IMProperties();
    for (int i = 0; i < kv.length; i += 2) p.setProperty(kv[i], kv[i + 1]);
    return p;
  }

  /**
   * Mirrors the save path in reverse, so an error from parsing or from building the configuration
   * reaches the caller, which the failure test depends on.
   */
  static DotcomConfig load(File file) throws Exception {
    DCRoot root = new DCRoot("DotcomConfig");
    root.load(file);
    DotcomConfig config = new DotcomConfig();
    config.dcDeserialize(root);
    return config;
  }

  @Test
  void savedConfigurationLoadsBackWithEveryField() throws Exception {
    DotcomDevice top = new DotcomDevice("TOP");
    top.m_parent = "ROOT";
    top.m_children.addAll(Arrays.asList("C1", "C2"));
    // The licences are given in unsorted order, so the later check shows their order is kept as
    // stored.
    top.m_licenses.addAll(Arrays.asList("LIC_B", "LIC_A"));
    top.m_backupSource = "SRC";
    top.m_backupTarget = "BCK";
    top.mediaCreators.add("MC1");
    top.mediaPacsServers.add("MP1");
    DicomInterface dicom = new DicomInterface("D1", "D1", "modality", "10.0.0.5", 104, "MOD_AE", "T");
    dicom.addService("QR_P");
    dicom.addService("ARtv");
    top.addInterface(dicom);
    top.addInterface(new DeviceInterface("H1", "H1", "his", "10.0.0.6", 2575));
    top.m_serverVersion.addAll(Arrays.asList(8, 1, 2));
    // The key holds a slash, angle brackets and an ampersand, and the value holds '=' and a
    // trailing space; the round trip must keep both unchanged.
    top.m_archiveSettings = new DeviceProperties("ArchiveSettings", props("Archive", "yes", "a key/with <odd> & chars", "v=1 "));
    top.m_processModeSettings = new DeviceProperties("ProcessModeSettings", props("ProcessMode", "Database", "NoObjectTable", "yes"));
    DotcomConfig config = new DotcomConfig();
    config.addDevice(top);
    // One device of each class is stored, so the loaded classes show that each entry keeps its own
    // type.
    config.addDevice(new BackupSourceDevice("SRC"));
    config.addDevice(new Device("D1"));

    File file = new File(TestEnv.env("TMP"), "saved.jcfg");
    DCRoot root = new DCRoot("DotcomConfig");
    config.dcSerialize(root);
    // The second argument is written ahead of the XML as a comment.
    root.save(file, "<!-- test -->\n");
    DotcomConfig loaded = load(file);

    assertEquals("TOP", loaded.getSelfId());
    assertEquals(3, loaded.getDevices().size());
    assertTrue(loaded.getDevices().get("SRC") instanceof BackupSourceDevice);
    // The class is compared exactly, so a subclass in its place would fail.
    assertEquals(Device.class, loaded.getDevices().get("D1").getClass());
    DotcomDevice self = loaded.getSelfDevice();
    assertEquals("ROOT", self.getParent());
    // The children are compared as a set, so their order is not checked.
    assertEquals(Set.of("C1", "C2"), new TreeSet<>(Arrays.asList(self.getChildren())));
    assertArrayEquals(new String[] { "LIC_B", "LIC_A" }, self.getLicenses());
    assertEquals("SRC", self.m_backupSource);
    assertEquals("BCK", self.m_backupTarget);
    assertEquals(Set.of("MC1"), self.mediaCreators);
    assertEquals(Set.of("MP1"), self.mediaPacsServers);
    // Four slots come back, the last one null, although only three parts were stored.
    assertArrayEquals(new Integer[] { 8, 1, 2, null }, self.getVersionParts());
    assertEquals("v=1 ", self.getArchiveSettings().getProperty("a key/with <odd> & chars"));
    assertEquals("yes", self.getArchiveSettings().getProperty("Archive"));
    // Derived from NoObjectTable=yes in the process mode settings.
    assertTrue(self.isNoObjectTable());
    // Settings that were never set read back as null, not as an empty object.
    assertNull(self.getLimitSettings());
    assertEquals(2, self.getInterfaces().size());
    for (DeviceInterface iface : self.getInterfaces()) {
      if (iface instanceof DicomInterface) {
        DicomInterface d = (DicomInterface) iface;
        assertEquals("MOD_AE", d.getAETitle());
        assertEquals("T", d.getProtocol());
        assertEquals(Set.of("QR_P", "ARtv"), d.getServices());
        assertEquals(104, d.getPort());
      } else {
        assertEquals("H1", iface.getId());
        assertEquals("his", iface.getHost());
        assertEquals("10.0.0.6", iface.getIp());
        assertEquals(2575, iface.getPort());
      }
    }
  }

  @Test
  void malformedFileOrMissingSelfDeviceFails() throws Exception {
    // The closing tags are missing, so parsing must fail.
    File bad = TestEnv.write("TMP", "bad.jcfg", "<DotcomConfig><DeviceTable><Device><ID>X</ID></Device>");
    assertThrows(DCException.class, () -> load(bad));
    File noSelf = TestEnv.write("TMP", "noself.jcfg",
        "<DotcomConfig><DeviceTable><DotcomDevice><ID>OTHER</ID></DotcomDevice></DeviceTable></DotcomConfig>");
    DCException e = assertThrows(DCException.class, () -> load(noSelf));
    // A file whose only dotcom device is not TOP loads as XML but is refused for lacking the self
    // device.
    assertEquals("Dotcom Configuration contains no device for Self ID", e.getMessage());
  }
}
