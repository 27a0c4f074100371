/*
 * Exercises DicomToolbox's device administration: adding, editing and removing devices, together
 * with their TARGETTBL, DEVSERVTBL and MSGFLOWTBL rows and the files written beside them. It also
 * covers rendering form parts, running the follow-up tasks, and lookups by IP, AE title and
 * service. Edits go through post, which turns name, value pairs into a multipart request attached
 * to an admin session whose page goes to a StringWriter. The add, edit and remove calls return
 * OR-ed flags for follow-up work (storescp, HL7 and task manager restarts, dotcom recollect), and
 * the tests compare these flags exactly.
 */
package mellevex.jsputil;

import static org.junit.jupiter.api.Assertions.*;

import mellevex.TestEnv;
import mellevex.exception.IMGeneralException;
import mellevex.exception.IMIfaceException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.jsputil.DicomToolbox.DeviceType;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.util.EnumSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockPart;

class DicomToolboxDevicesTest {
  /**
   * The admin session and its captured page are both rebuilt for each test.
   */
  IMSession session;
  StringWriter page;

  @BeforeEach
  void setUp() throws Exception {
    TestEnv.reset();
    TestEnv.exampleConfig();
    page = new StringWriter();
    session = TestEnv.adminSession(page);
  }

  /** Posts the form fields (name, value, ...) as the page's multipart request. */
  MultipartRequest post(String... fields) throws Exception {
    MockHttpServletRequest request = new MockHttpServletRequest("POST", "/imadmin/dicom.jsp");
    request.setContentType("multipart/form-data");
    for (int i = 0; i < fields.length; i += 2) {
      // Names starting with vmd, and p_vmdFile, are sent as file parts named upload.vmd;
      // everything else is a plain parameter. For example, "vmdRIS", "MSH|vmd" becomes a file
      // part.
      if (fields[i].startsWith("vmd") || fields[i].equals("p_vmdFile")) {
        request.addPart(new MockPart(fields[i], "upload.vmd", fields[i + 1].getBytes(StandardCharsets.UTF_8)));
      } else request.addParameter(fields[i], fields[i + 1]);
    }
    // The request is attached to the session as well, so code reading it from the session sees the
    // same form.
    session.request = request;
    return new MultipartRequest(request, TestEnv.env("TMP"));
  }

  static String value(String sql) throws Exception {
    ResultSet rs = IMEnv.getDB().createStatement().executeQuery(sql);
    // Gives the first column of the first row, or null when there is no row; assertNull therefore
    // means no matching row is left.
    return rs.next() ? rs.getString(1) : null;
  }

  static Set<String> services(String device) throws Exception {
    // A TreeSet of service names allows set comparison regardless of the order returned.
    Set<String> result = new TreeSet<>();
    for (DICOMService s : DicomToolbox.getServicesFor(device)) result.add(s.name());
    return result;
  }

  void add(String id, DeviceType type) throws Exception {
    // Defaults: localhost, port 104, protocol T, category 1.
    DicomToolbox.addDevice(session, id, "localhost", "104", type, "T", "1");
  }

  @Test
  void addDeviceGivesEveryTypeItsRowAndMandatoryServices() throws Exception {
    for (DeviceType type : DeviceType.values()) {
      String id = "DEV_" + type.getCodeStr();
      assertEquals(type, DicomToolbox.addDevice(session, id, "localhost", "104", type, "S", "2"));
      assertEquals("127.0.0.1", DicomToolbox.getDeviceProperty(id, "HOST"));
      assertEquals(type, DicomToolbox.getType(id));
      Set<String> expected = new TreeSet<>();
      for (DICOMService s : type.getMandatoryServices()) expected.add(s.name());
      assertEquals(expected, services(id), type.name());
    }
    // The HL7 device keeps protocol T although S was passed.
    assertEquals("T", DicomToolbox.getDeviceProperty("DEV_H", "PROTOCOL"));
    // The HL7 device file holds a LOCAL line followed by one line for DEV_H with its IP and port.
    assertEquals("LOCAL - - - - -\nDEV_H 127.0.0.1 104 - - -\n", Helper.readTextFile(TestEnv.env("HL7_DEVICE_CONFIG")));
    // Adding from the form returns the storescp restart and recollect flags, and the category is
    // "1" because none was posted.
    assertEquals(DicomToolbox.STORESCPRESTART | DicomToolbox.RECOLLECTDOTCOM,
        DicomToolbox.addDeviceIface(session, post("p_id", "IF1", "p_host", "localhost", "p_protocol", "T", "p_port", "104", "p_type", "d")));
    assertEquals("1", DicomToolbox.getDeviceProperty("IF1", "CATEGORYID"));
  }

  @Test
  void addDeviceRefusesBadOrConflictingDevices() throws Exception {
    // Three faults (an ID with a space, a blank host, a port above 65535) give three message
    // lines.
    IMGeneralException e = assertThrows(IMGeneralException.class,
        () -> DicomToolbox.addDevice(session, "bad id", " ", "70000", DeviceType.DICOM, "T", "1"));
    assertEquals(3, e.getMessage().split("\n").length, e.getMessage());
    add("P1", DeviceType.PARENT);
    e = assertThrows(IMGeneralException.class, () -> add("P2", DeviceType.PARENT));
    assertEquals("Only one parent device can be configured", e.getMessage());
    // A duplicate ID is refused even when the type differs.
    e = assertThrows(IMGeneralException.class, () -> add("P1", DeviceType.CHILD));
    assertEquals("The device ID must be unique", e.getMessage());
    e = assertThrows(IMGeneralException.class,
        () -> DicomToolbox.addDevice(session, "X1", "no-such-host.invalid", "104", DeviceType.DICOM, "T", "1"));
    assertEquals("Unknown host: the device cannot be added", e.getMessage());
    // CTDeviceCount caps DICOM devices at one, so the second is refused with the licence message.
    session.sessionVariables.setProperty("CTDeviceCount", "1");
    add("D1", DeviceType.DICOM);
    e = assertThrows(IMGeneralException.class, () -> add("D2", DeviceType.DICOM));
    assertEquals("No more DICOM devices can be added: the licence of dotcom-test allows 1", e.getMessage());
    assertThrows(IMIfaceException.class, () -> DicomToolbox.addDeviceIface(session, post("p_id", "IF1")));
    // The refused device left no row behind.
    assertNull(DicomToolbox.getType("D2"));
  }

  @Test
  void editDeviceAppliesTheDicomForm() throws Exception {
    add("CT1", DeviceType.DICOM);
    add("RIS", DeviceType.HL7);
    // RM_P and the message flow from CT1 are not in the form below, so the edit must drop both.
    TestEnv.sql("INSERT INTO DEVSERVTBL VALUES ('CT1','RM_P'),('RIS','RepU')", "INSERT INTO MSGFLOWTBL VALUES ('CT1','RIS','P')");
    // Services are posted as ds_ boxes, the AE title as __AET plus the ID, options as a checkbox
    // with its value, and the mapping as content; the SOP class list ends in CRLF.
    int tasks = DicomToolbox.editDevice(session, post("p_id", "CT1", "p_host", "localhost", "p_port", "11112", "p_protocol", "S",
        "p_category", "2", "__AETCT1", "CT1_AE", "ds_StrU", "on", "ds_QR_P", "on", "transferSyntax", "xe", "sendTimeoutCB", "on",
        "sendTimeout", "45", "caseInsensitive", "true", "sopCB", "on", "sopClasses", "1.2.840.10008.5.1.4.1.1.2\r\n",
        "content", "# CT1\n(0010,0010) Anonymous\n"));
    assertEquals(DicomToolbox.STORESCPRESTART | DicomToolbox.RECOLLECTDOTCOM | DicomToolbox.TASKDRESTART, tasks);
    assertEquals("CT1_AE", DicomToolbox.getDeviceProperty("CT1", "AE"));
    assertEquals(Set.of("QR_P", "StrU"), services("CT1"));
    assertNull(value("SELECT SOURCE FROM MSGFLOWTBL"));
    // After the edit, the interface report holds only the LOCAL line.
    assertEquals("LOCAL - - - - - -\n", Helper.readTextFile(TestEnv.env("IFACE_REPORT_CONFIG_FILE")));
    assertEquals("11112", DicomToolbox.getDeviceProperty("CT1", "PORT"));
    assertEquals("S", DicomToolbox.getDeviceProperty("CT1", "PROTOCOL"));
    String cfg = Helper.readTextFile(TestEnv.env("DICOM_VAR") + "/devices/CT1.cfg");
    assertTrue(cfg.contains("PreferredTS=xe") && cfg.contains("SendTimeout=45") && cfg.contains("CaseInsensitive=true"), cfg);
    // The list ends with the SOP class after a '#' line, with the CRLF turned into LF.
    assertTrue(Helper.readTextFile(TestEnv.env("DICOM_VAR") + "/devices/CT1.lst").endsWith("#\n1.2.840.10008.5.1.4.1.1.2\n"));
    // The mapping file is named after the new AE title.
    assertEquals("# CT1\n(0010,0010) Anonymous\n", Helper.readTextFile(TestEnv.env("DICOM_VAR") + "/mappings/CT1_AE.map"));

    DicomToolbox.printAdditionalDicomSettingsTable(session, "CT1", DeviceType.DICOM);
    // The page renders the stored transfer syntax as selected and the send timeout as checked with
    // its value.
    assertTrue(page.toString().contains("<OPTION value=\"xe\" SELECTED>"));
    assertTrue(page.toString().contains("NAME=\"sendTimeoutCB\" CHECKED></TD>\n<TD><INPUT TYPE=\"TEXT\" NAME=\"sendTimeout\" VALUE=\"45\""), page.toString());

    // The same form without the SOP boxes returns only the storescp flag and deletes the .lst
    // file.
    tasks = DicomToolbox.editDevice(session, post("p_id", "CT1", "p_host", "localhost", "p_port", "11112", "p_protocol", "S",
        "p_category", "2", "__AETCT1", "CT1_AE", "ds_StrU", "on", "ds_QR_P", "on", "transferSyntax", "xe", "sendTimeoutCB", "on",
        "sendTimeout", "45", "caseInsensitive", "true", "content", "# CT1\n(0010,0010) Anonymous\n"));
    assertEquals(DicomToolbox.STORESCPRESTART, tasks);
    assertFalse(new File(TestEnv.env("DICOM_VAR") + "/devices/CT1.lst").exists());
  }

  @Test
  void editDeviceRefusesBadOrUsedAeTitles() throws Exception {
    add("CT1", DeviceType.DICOM);
    add("CT2", DeviceType.DICOM);
    TestEnv.sql("UPDATE TARGETTBL SET AE='USED' WHERE ID='CT2'");
    IMGeneralException e = assertThrows(IMGeneralException.class, () -> DicomToolbox.editDevice(session,
        post("p_id", "CT1", "p_host", "localhost", "p_port", "104", "__AETCT1", "MUCH_TOO_LONG_AE_TITLE", "content", "")));
    // An AE title that is too long is refused with a message starting "AETitle: ".
    assertTrue(e.getMessage().startsWith("AETitle: "), e.getMessage());
    e = assertThrows(IMGeneralException.class, () -> DicomToolbox.editDevice(session,
        post("p_id", "CT1", "p_host", "localhost", "p_port", "104", "__AETCT1", "USED", "content", "")));
    // CT2 is at the same IP and already uses USED, so CT1 is refused and its AE stays empty.
    assertEquals("The device CT2 already uses this IP address and AE title", e.getMessage());
    assertEquals("", DicomToolbox.getDeviceProperty("CT1", "AE"));
  }

  @Test
  void editDeviceWritesChildRedirectionHl7AndWorkstationSettings() throws Exception {
    add("C1", DeviceType.CHILD);
    // The cRedir fields feed the child's redirection settings.
    DicomToolbox.editDevice(session, post("p_id", "C1", "p_host", "localhost", "p_port", "104", "__AETC1", "C1", "content", "",
        "ds_StrU", "on", "ds_StrP", "on", "ds_QR_U", "on", "cRedirServerLocal", "true", "cRedirURL", "https://c1.example",
        "cRedirLocalIPs", "10.5.0.*", "cDefRedirProt", "https"));
    // The file holds two comment lines, for the server-local flag and the host, then the IP
    // patterns.
    assertEquals("# ServerLocal: true\n# Host: https://c1.example\n10.5.0.*",
        Helper.readTextFile(TestEnv.env("DICOM_VAR") + "/devices/C1_localIPs.cfg"));
    assertEquals("https", DicomToolbox.getDefaultRedirProtocol("C1"));
    // RedirectToolbox's map holds the same text as the file.
    assertEquals(Helper.readTextFile(TestEnv.env("DICOM_VAR") + "/devices/C1_localIPs.cfg"), RedirectToolbox.m_config.get("C1"));
    String form = DicomToolbox.getChildLocalIPsForm(session, "C1", "master.example");
    // The form shows the stored URL, IP list and protocol, plus a hint with example patterns.
    assertTrue(form.contains("value='https://c1.example'") && form.contains(">10.5.0.*\n</TEXTAREA>")
        && form.contains("<option value=\"https\" selected>") && form.contains("127.0.0.*&nbsp;or&nbsp;127.0.0.0/24"), form);

    add("RIS", DeviceType.HL7);
    // The HL7 form carries application and facility IDs, a vmd upload, and the acknowledgement
    // choice AkSy.
    int tasks = DicomToolbox.editDevice(session, post("p_id", "RIS", "p_host", "localhost", "p_port", "2575",
        "__AIDRIS", "APP", "__FIDRIS", "FAC", "vmdRIS", "MSH|vmd", "hs_Ackn", "AkSy"));
    assertEquals(DicomToolbox.HL7RESTART | DicomToolbox.TASKDRESTART, tasks);
    assertEquals("MSH|vmd", Helper.readTextFile(TestEnv.env("HL7_VMD_DIR") + "/RIS.vmd"));
    // The fourth column follows the acknowledgement service: AkSy gives S here, and AkAs gives A
    // in the removal test.
    assertEquals("LOCAL - - - - -\nRIS 127.0.0.1 2575 S APP FAC\n", Helper.readTextFile(TestEnv.env("HL7_DEVICE_CONFIG")));

    add("WS1", DeviceType.WORK_STATION);
    add("WS2", DeviceType.WORK_STATION);
    DicomToolbox.editDevice(session, post("p_id", "WS1", "p_host", "localhost", "p_port", "104", "__AETWS1", "DESK1"));
    assertEquals("DESK1", DicomToolbox.getDeviceProperty("WS1", "AE"));
    IMGeneralException e = assertThrows(IMGeneralException.class,
        () -> DicomToolbox.editDevice(session, post("p_id", "WS2", "p_host", "localhost", "p_port", "104", "__AETWS2", "DESK1")));
    // A workstation AE title already used by WS1 is refused, and the message names WS1.
    assertEquals("A workstation with this ID already exists: WS1", e.getMessage());
  }

  @Test
  void withoutTheAdminRightParentKeepsItsAeAndServices() throws Exception {
    add("P1", DeviceType.PARENT);
    // Without the "@" right, the parent's AE, port and services stay as added, and editDeviceIface
    // returns 0 without changing them.
    session.regRights = "";
    DicomToolbox.editDevice(session, post("p_id", "P1", "p_host", "localhost", "p_port", "105", "__AETP1", "NEW", "content", ""));
    assertEquals("", DicomToolbox.getDeviceProperty("P1", "AE"));
    assertEquals("104", DicomToolbox.getDeviceProperty("P1", "PORT"));
    assertEquals(Set.of("AFwd", "QR_U", "StrP", "StrU"), services("P1"));
    assertEquals(0, DicomToolbox.editDeviceIface(session, post("p_id", "P1", "p_aetitle", "NEW", "s_StrU", "false")));
    assertEquals(Set.of("AFwd", "QR_U", "StrP", "StrU"), services("P1"));
  }

  @Test
  void editDeviceIfaceTakesTrueAndFalse() throws Exception {
    add("CT1", DeviceType.DICOM);
    TestEnv.sql("INSERT INTO DEVSERVTBL VALUES ('CT1','StrU')");
    // The s_ fields take the strings "true" and "false", and the protocol TLS is stored as S.
    int tasks = DicomToolbox.editDeviceIface(session, post("p_id", "CT1", "p_aetitle", "CT1_AE", "p_port", "4242",
        "p_protocol", "TLS", "s_QR_P", "true", "s_StrU", "false"));
    assertEquals(DicomToolbox.STORESCPRESTART | DicomToolbox.RECOLLECTDOTCOM, tasks);
    assertEquals(Set.of("QR_P"), services("CT1"));
    assertEquals("CT1_AE", DicomToolbox.getDeviceProperty("CT1", "AE"));
    assertEquals("4242", DicomToolbox.getDeviceProperty("CT1", "PORT"));
    assertEquals("S", DicomToolbox.getDeviceProperty("CT1", "PROTOCOL"));
    // An unknown ID throws IMIfaceException.
    assertThrows(IMIfaceException.class, () -> DicomToolbox.editDeviceIface(session, post("p_id", "NOPE")));
  }

  @Test
  void removeDeviceDropsRowServicesFlowsAndVmd() throws Exception {
    add("CT1", DeviceType.DICOM);
    add("RIS", DeviceType.HL7);
    add("RIS2", DeviceType.HL7);
    TestEnv.sql("INSERT INTO DEVSERVTBL VALUES ('CT1','RM_P'),('RIS','RepU'),('RIS','AkSy'),('RIS2','AkAs')", "INSERT INTO MSGFLOWTBL VALUES ('CT1','RIS','P')");
    TestEnv.write("HL7_VMD_DIR", "RIS.vmd", "MSH");
    // Removing the HL7 device clears its row, services, flows and vmd file, and rewrites the HL7
    // file with RIS2 only.
    assertEquals(DicomToolbox.RECOLLECTDOTCOM | DicomToolbox.TASKDRESTART | DicomToolbox.HL7RESTART, DicomToolbox.removeDevice("RIS"));
    assertNull(DicomToolbox.getType("RIS"));
    assertNull(value("SELECT DEVICE FROM DEVSERVTBL WHERE DEVICE='RIS'"));
    assertNull(value("SELECT SOURCE FROM MSGFLOWTBL"));
    assertFalse(new File(TestEnv.env("HL7_VMD_DIR"), "RIS.vmd").exists());
    assertEquals("LOCAL - - - - -\nRIS2 127.0.0.1 104 A - -\n", Helper.readTextFile(TestEnv.env("HL7_DEVICE_CONFIG")));
    assertEquals("LOCAL - - - - - -\nCT1 D 127.0.0.1 104 - - -\n", Helper.readTextFile(TestEnv.env("IFACE_REPORT_CONFIG_FILE")));
    // Removing the DICOM device returns the storescp flag in place of the HL7 one.
    assertEquals(DicomToolbox.RECOLLECTDOTCOM | DicomToolbox.TASKDRESTART | DicomToolbox.STORESCPRESTART, DicomToolbox.removeDevice("CT1"));
    assertNull(value("SELECT DEVICE FROM DEVSERVTBL WHERE DEVICE='CT1'"));
  }

  @Test
  void formPartsRenderFromRowsAndFiles() throws Exception {
    add("CT1", DeviceType.DICOM);
    add("RIS", DeviceType.HL7);
    TestEnv.sql("INSERT INTO DEVSERVTBL VALUES ('CT1','QR_P'),('CT1','StrU'),('RIS','AkSy'),('RIS','RepU')");
    // Only the StrU box is checked by the script, though CT1 also holds QR_P.
    assertEquals("<SCRIPT language='Javascript'>\n<!-- hide the follows\n  self.document.dcmForm.ds_StrU.checked = true;\n"
        + "// unhide the follows -->\n</SCRIPT>", DicomToolbox.checkServiceBoxesIn(false, "CT1"));
    String hl7 = DicomToolbox.checkServiceBoxesIn(false, "RIS");
    // AkSy selects index 2 of the hs_Ackn list.
    assertTrue(hl7.contains("hs_Ackn.selectedIndex = 2;") && hl7.contains("hs_RepU.checked = true;"), hl7);
    // For type 'D', StrU is rendered checked, no QR_P box appears, and the AE field is named
    // __AETCT1.
    String row = DicomToolbox.rowServTable("CT1", "CT1", true, 'D', false, false);
    assertTrue(row.contains("NAME='ds_StrU' VALUE='on' checked=\"true\"") && !row.contains("ds_QR_P") && row.contains("NAME='__AETCT1'"), row);
    // With type 'C' and both flags true, the AE is shown as text with a hidden input.
    String readOnly = DicomToolbox.rowServTable("CT1", "CT1", true, 'C', true, true);
    assertTrue(readOnly.contains("<TD>CT1<INPUT TYPE='hidden' NAME='__AETCT1'"), readOnly);
    // A box whose name is in the set is checked.
    assertEquals("<INPUT TYPE='CHECKBOX' NAME='DaXb' VALUE='on' checked=\"true\">", DicomToolbox.getCheckBox("DaXb", "on", Set.of("DaXb"), false));
    // With the last argument true and the name absent from the set, the result is the text off
    // instead of an input.
    assertEquals("off", DicomToolbox.getCheckBox("DaXc", "on", Set.of("DaXb"), true));
    // Each box is named p_todo_ plus its flag value, and only flags that were passed get one, so
    // none appears for 1.
    String todo = DicomToolbox.getTodoConfirmForm(session, "Apply?", DicomToolbox.HL7RESTART | DicomToolbox.TASKDRESTART);
    assertTrue(todo.contains("name=\"p_todo_8\" value=\"8\" checked=true>Restart the HL7 server")
        && todo.contains("name=\"p_todo_32\" value=\"32\" checked=true>Restart the task manager") && !todo.contains("p_todo_1\""), todo);
  }

  @Test
  void doTasksRestartsRecollectsAndRefusesUnknownFlags() throws Exception {
    TestEnv.sql("INSERT INTO TARGETTBL (ID,TYPE,HOST,HOSTNAME,PORT,AE,PROTOCOL) VALUES ('HUB9','C','10.9.0.1','hub9',104,'HUB9','T')");
    // The stub restart script installed by reset logs each restart, in the order dicom, hl7,
    // taskd; the recollect step fails and writes an error table to the page.
    DicomToolbox.doTasks(session, DicomToolbox.STORESCPRESTART | DicomToolbox.HL7RESTART | DicomToolbox.TASKDRESTART | DicomToolbox.RECOLLECTDOTCOM);
    assertEquals("restart dicom\nrestart hl7\nrestart taskd\n", Helper.readTextFile(TestEnv.env("TMP") + "/restart.log"));
    // The writer is flushed so the buffered page reaches the StringWriter.
    session.out.flush();
    assertTrue(page.toString().contains("<TR><TH>Error</TH></TR>\n<TR><TD><BR/><BR/>The dotcom information could not be collected<BR/></TD></TR>"), page.toString());
    // A flag doTasks does not handle throws RuntimeException.
    assertThrows(RuntimeException.class, () -> DicomToolbox.doTasks(session, DicomToolbox.CHANGECOERCION));
  }

  @Test
  void lookupsAnswerFromTheRows() throws Exception {
    add("CT1", DeviceType.DICOM);
    add("CT2", DeviceType.DICOM);
    add("WS1", DeviceType.WORK_STATION);
    TestEnv.sql("UPDATE TARGETTBL SET AE='PBUILDER' WHERE ID='CT1'", "UPDATE TARGETTBL SET AE='PBUILDER0' WHERE ID='CT2'",
        "UPDATE TARGETTBL SET AE='DESK' WHERE ID='WS1'", "INSERT INTO DEVSERVTBL VALUES ('CT2','RM_P'),('CT1','RepP'),('CT2','BAD!')");
    assertEquals("PBUILDER1", DicomToolbox.getAeFor("127.0.0.1"));
    assertEquals("PBUILDER", DicomToolbox.getAeFor("10.0.0.1"));
    assertEquals("CT2", DicomToolbox.getId4IpAe("127.0.0.1", "PBUILDER0"));
    // Matching the AE title is case-sensitive.
    assertNull(DicomToolbox.getId4IpAe("127.0.0.1", "pbuilder0"));
    assertEquals("WS1", DicomToolbox.getId4Ae("DESK", "W"));
    // The type letter filters the search, so DESK is not found as a D device.
    assertNull(DicomToolbox.getId4Ae("DESK", "D"));
    assertEquals(DeviceType.WORK_STATION, DicomToolbox.getType("WS1"));
    assertNull(DicomToolbox.getDeviceProperty("NOPE", "AE"));
    assertEquals("127.0.0.1", DicomToolbox.getIPFor("localhost"));
    assertNull(DicomToolbox.getIPFor("no-such-host.invalid"));
    String[][] providers = DicomToolbox.deviceCanServe("RM_P,RepP", true);
    // LOCAL comes first with type L; CT1 is included through RepP and CT2 through RM_P.
    assertArrayEquals(new String[][] { { "LOCAL", "L" }, { "CT1", "D" }, { "CT2", "D" } }, providers);
    // The BAD! row is skipped and only RM_P is returned.
    assertEquals(EnumSet.of(DICOMService.RM_P), DicomToolbox.getServicesFor("CT2"));
    DicomToolbox.setDicomPrinterCfg("PRINTER=A\r\nSIZE=B\r\n");
    // CRLF line ends are written as LF.
    assertEquals("PRINTER=A\nSIZE=B\n", Helper.readTextFile(TestEnv.env("DCMTK_VAR") + "/printer.cfg"));
    // Passing null deletes the printer file.
    DicomToolbox.setDicomPrinterCfg(null);
    assertFalse(new File(TestEnv.env("DCMTK_VAR"), "printer.cfg").exists());
  }
}
