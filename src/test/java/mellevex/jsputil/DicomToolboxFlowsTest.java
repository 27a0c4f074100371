/*
 * Tests DicomToolbox's report and order workflow forms, its message-flow edits in MSGFLOWTBL, the
 * interface and HL7 configuration text it produces, and its DICOM mapping files. Each test starts
 * from a reset example environment with an admin session whose page output goes into a
 * StringWriter. Each test also starts with three targets and their services. post() sets up a form
 * submission on the session, flows() reads back the stored flows, and flag() builds the checkbox
 * names that both sides use.
 */
package mellevex.jsputil;

import static org.junit.jupiter.api.Assertions.*;

import mellevex.TestEnv;
import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.File;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class DicomToolboxFlowsTest {
  IMSession session;
  /**
   * Receives what the session writes, so a test can flush session.out and search it for script
   * alerts.
   */
  StringWriter page;

  @BeforeEach
  void setUp() throws Exception {
    TestEnv.reset();
    TestEnv.exampleConfig();
    page = new StringWriter();
    session = TestEnv.adminSession(page);
    // XRAY prints reports, RIS (HL7) takes reports and orders, MWL provides orders
    TestEnv.sql("INSERT INTO TARGETTBL (ID,TYPE,HOST,HOSTNAME,PORT,AE,PROTOCOL,APPLICID,FACILITYID) VALUES "
        + "('XRAY','D','10.0.0.5','xray',104,'XR','T','',''),('RIS','H','10.0.0.6','ris',2575,'','T','APP',''),"
        + "('MWL','D','10.0.0.7','mwl',104,'MWL','T','','')",
        "INSERT INTO DEVSERVTBL VALUES ('XRAY','RM_P'),('RIS','RepU'),('RIS','OrdU'),('RIS','AkAs'),('MWL','MWLP'),('XRAY','RM_U')");
  }

  /**
   * Arguments are name/value pairs, so an odd count runs past the array. post("a","on","b","on")
   * adds a=on and b=on, and p_op=wfRep is always appended. Each call replaces session.request, so
   * no earlier post leaks into the next.
   */
  void post(String... names) {
    MockHttpServletRequest request = new MockHttpServletRequest("POST", "/imadmin/dicom.jsp");
    for (int i = 0; i < names.length; i += 2) request.addParameter(names[i], names[i + 1]);
    request.addParameter("p_op", "wfRep");
    session.request = request;
  }

  /**
   * Renders each row as OBJTYPE:SOURCE>TARGET, so ('XRAY','RIS','P') becomes "P:XRAY>RIS". The
   * TreeSet sorts and drops duplicates, so comparing with Set.of ignores row order.
   */
  static Set<String> flows() throws Exception {
    Set<String> result = new TreeSet<>();
    ResultSet rs = IMEnv.getDB().createStatement().executeQuery("SELECT SOURCE, TARGET, OBJTYPE FROM MSGFLOWTBL");
    while (rs.next()) result.add(rs.getString(3) + ":" + rs.getString(1) + ">" + rs.getString(2));
    return result;
  }

  /**
   * Builds a checkbox name from the event letter, the encoded source, a literal X and the encoded
   * target. flag('P',"XRAY","RIS") is "P" + encodeByRty("XRAY") + "X" + encodeByRty("RIS").
   */
  static String flag(char event, String source, String target) {
    return event + Helper.encodeByRty(source) + "X" + Helper.encodeByRty(target);
  }

  @Test
  void workflowFormsShowTheFlows() throws Exception {
    // One report flow (P) and one order flow (N, from LOCAL) are seeded.
    TestEnv.sql("INSERT INTO MSGFLOWTBL VALUES ('XRAY','RIS','P'),('LOCAL','RIS','N')");
    String report = DicomToolbox.getReportWorkflowForm(session);
    // A stored flow is expected as a checked box. Flows that are not stored, such as F XRAY>RIS,
    // appear unchecked.
    String checked = "NAME='" + flag('P', "XRAY", "RIS") + "' VALUE='on' checked=\"true\">";
    assertTrue(report.contains("<FORM NAME='wfReport'") && report.contains(checked), report);
    assertTrue(report.contains("NAME='" + flag('F', "XRAY", "RIS") + "' VALUE='on'>") && report.contains("NAME='" + flag('D', "LOCAL", "XRAY") + "'"));
    String order = DicomToolbox.getOrderWorkflowForm(session);
    assertTrue(order.contains("NAME='" + flag('N', "LOCAL", "RIS") + "' VALUE='on' checked=\"true\">") && order.contains("NAME='" + flag('Y', "MWL", "RIS") + "'"), order);
    // With no rights the form is expected to turn read-only: no FORM tag, and each checked flow
    // shown as a hidden input followed by the text on.
    session.regRights = "";
    String readOnly = DicomToolbox.getReportWorkflowForm(session);
    assertTrue(!readOnly.contains("<FORM") && readOnly.contains("<INPUT TYPE='hidden' NAME='" + flag('P', "XRAY", "RIS") + "' VALUE='on'>on"), readOnly);
    // Only P:XRAY>RIS is expected. N:LOCAL>RIS belongs to the order set, not the report set.
    assertEquals(Set.of(flag('P', "XRAY", "RIS")), DicomToolbox.getCheckedWorkflowBoxes(DicomToolbox.REPORT));
    assertEquals("<SCRIPT language='Javascript'>\n  self.document.wfReport." + flag('P', "XRAY", "RIS") + ".checked = true;\n</SCRIPT>",
        DicomToolbox.checkWorkflowBoxesIn(DicomToolbox.REPORT));
  }

  @Test
  void postedGridsAndFlagsChangeTheFlows() throws Exception {
    TestEnv.sql("INSERT INTO MSGFLOWTBL VALUES ('XRAY','RIS','P')");
    // The existing P flow is not posted, so it is expected to be dropped while F and D are added.
    post(flag('F', "XRAY", "RIS"), "on", flag('D', "LOCAL", "XRAY"), "on");
    assertEquals("set " + Helper.encodeByRty("XRAY") + " X RIS; unset XRAY X RIS", DicomToolbox.processWFTable(DicomToolbox.REPORT, session));
    assertEquals(Set.of("D:LOCAL>XRAY", "F:XRAY>RIS"), flows());
    // A pair of D flows in both directions between XRAY and LOCAL is expected to be rejected as a
    // whole.
    post(flag('D', "XRAY", "LOCAL"), "on", flag('D', "LOCAL", "XRAY"), "on");
    assertThrows(IMGeneralException.class, () -> DicomToolbox.processWFTable(DicomToolbox.REPORT, session));

    // Only boxes posted as "true" are expected to remain, so F is dropped and P and D are kept.
    // The return value is a bitmask of the actions still needed.
    post(flag('F', "XRAY", "RIS"), "false", flag('P', "XRAY", "RIS"), "true", flag('D', "LOCAL", "XRAY"), "true");
    assertEquals(DicomToolbox.HL7RESTART | DicomToolbox.RECOLLECTDOTCOM, DicomToolbox.ifaceProcessWFTable(DicomToolbox.REPORT, session));
    assertEquals(Set.of("D:LOCAL>XRAY", "P:XRAY>RIS"), flows());
    // An unknown workflow type gives -1 instead of an exception.
    assertEquals(-1, DicomToolbox.ifaceProcessWFTable('x', session));

    // Switching a flow on is expected to return "o" and switching one off to return "r".
    // Afterwards only D and the new N remain.
    assertEquals("o", DicomToolbox.setMessageFlowFlag("N", "MWL", "RIS", true));
    assertEquals("r", DicomToolbox.setMessageFlowFlag("P", "XRAY", "RIS", false));
    assertEquals(Set.of("D:LOCAL>XRAY", "N:MWL>RIS"), flows());
    // An unknown or empty type, a null source and an unknown target are each expected to throw.
    assertThrows(IMException.class, () -> DicomToolbox.setMessageFlowFlag("Q", "MWL", "RIS", true));
    assertThrows(IMException.class, () -> DicomToolbox.setMessageFlowFlag("", "MWL", "RIS", true));
    assertThrows(IMException.class, () -> DicomToolbox.setMessageFlowFlag("N", null, "RIS", true));
    assertThrows(IMException.class, () -> DicomToolbox.setMessageFlowFlag("N", "MWL", "NOPE", true));
    // RIS>MWL reverses the stored MWL>RIS, which the circle check refuses.
    IMException e = assertThrows(IMException.class, () -> DicomToolbox.setMessageFlowFlag("N", "RIS", "MWL", true));
    assertEquals("The message flow cannot be switched on: it would make a circle", e.getMessage());
  }

  @Test
  void interfaceConfigurationListsProvidersAndTargets() throws Exception {
    // XRAY sends two report kinds to RIS, and the XRAY.vmd file created next is expected to appear
    // as its vmd path.
    TestEnv.sql("INSERT INTO MSGFLOWTBL VALUES ('XRAY','RIS','P'),('XRAY','RIS','F'),('LOCAL','XRAY','D')");
    TestEnv.write("HL7_VMD_DIR", "XRAY.vmd", "MSH");
    String targets = DicomToolbox.targetList("XRAY", DicomToolbox.REPORT).toString();
    // Either order of the two HL7 names is accepted, since the test does not fix it.
    assertTrue(Set.of("RIS[HL7_REPORT_PRELIMINARY,HL7_REPORT_APPROVED]", "RIS[HL7_REPORT_APPROVED,HL7_REPORT_PRELIMINARY]").contains(targets), targets);
    // A device with no report flows is expected to list "-".
    assertEquals("-", DicomToolbox.targetList("MWL", DicomToolbox.REPORT).toString());
    String config = DicomToolbox.getIfaceConfig(DicomToolbox.REPORT);
    // Columns are device, type, host, port, AE title, vmd path and targets. LOCAL has only its
    // targets, with "-" in the other columns.
    assertTrue(config.startsWith("LOCAL - - - - - XRAY[DIMSE_N_REPORT_EVENTS]\nXRAY D 10.0.0.5 104 XR " + TestEnv.env("HL7_VMD_DIR") + "/XRAY.vmd RIS["), config);
    // Only LOCAL and MWL are expected in the order config, and neither has a vmd or a target.
    assertEquals("LOCAL - - - - - -\nMWL D 10.0.0.7 104 MWL - -\n", DicomToolbox.getIfaceConfig(DicomToolbox.ORDER));
  }

  @Test
  void hl7ConfigurationListsTheHl7Devices() throws Exception {
    // An empty HL7_FAC_ID is expected to be written as "-" in the device file, like the empty
    // facility of RIS.
    TestEnv.write("HL7_VAR", "server.cfg", "HL7_APP_ID=PACS\nHL7_FAC_ID=\n");
    DicomToolbox.writeHL7Cfg();
    assertEquals("LOCAL - - - PACS -\nRIS 10.0.0.6 2575 A APP -\n", Helper.readTextFile(TestEnv.env("HL7_DEVICE_CONFIG")));
    // Without RIS.vmd the row shows a cross. Once the file exists it shows a download link
    // instead.
    assertTrue(DicomToolbox.rowHL7Table("RIS", "APP", "").contains("<IMG src='art/cross.gif' border=0>"));
    TestEnv.write("HL7_VMD_DIR", "RIS.vmd", "MSH");
    assertTrue(DicomToolbox.rowHL7Table("RIS", "APP", "").contains("<A HREF='downloadvmd.cgi/vmd/RIS.vmd'>"));
  }

  @Test
  void mappingsAreCheckedWrittenRenamedAndRemoved() throws Exception {
    String dir = TestEnv.env("DICOM_VAR") + "/mappings/";
    assertEquals(DicomToolbox.CHANGECOERCION, DicomToolbox.writeMapping("XR", "XR", "# rules\n(0010,0010) A\nbad rule\n", session));
    session.out.flush();
    assertTrue(page.toString().contains("alert(\"Syntax error in the coercion rules:\\nline 3: "), page.toString());
    assertFalse(new File(dir + "XR.map").exists() || new File(dir + "XR.map.tmp").exists());
    // A missing mapping reads as a header comment naming the AE title.
    assertEquals("# DICOM mapping for AETITLE 'XR'\n", DicomToolbox.getMapping("XR"));

    assertEquals(DicomToolbox.STORESCPRESTART, DicomToolbox.writeMapping("XR", "XR", "(0010,0010) A\nUSER(ward) B\n", session));
    // Writing identical content again is expected to change nothing. Renaming to XR2 with the same
    // content also returns NOTHING, but it moves the file.
    assertEquals(DicomToolbox.NOTHING, DicomToolbox.writeMapping("XR", "XR", "(0010,0010) A\nUSER(ward) B\n", session));
    assertEquals(DicomToolbox.NOTHING, DicomToolbox.writeMapping("XR", "XR2", "(0010,0010) A\nUSER(ward) B\n", session));
    assertFalse(new File(dir + "XR.map").exists());
    assertEquals("(0010,0010) A\nUSER(ward) B\n", DicomToolbox.getMapping("XR2"));
    // Content that is only whitespace is expected to delete the file and still ask for a restart.
    assertEquals(DicomToolbox.STORESCPRESTART, DicomToolbox.writeMapping("XR2", "XR2", " \n", session));
    assertFalse(new File(dir + "XR2.map").exists());

    // A missing global mapping reads as a header built from the given label.
    assertEquals("# Preceding global DICOM mapping", DicomToolbox.getMappingGlobal("pre", "Preceding"));
    assertEquals(DicomToolbox.STORESCPRESTART, DicomToolbox.writeMappingGlobal("post", "(0008,0080) X\n", "Trailing", session, false));
    assertEquals("(0008,0080) X\n", DicomToolbox.getMappingGlobal("post", "Trailing"));
    // With the last argument true, invalid rules are refused. The valid retry lands in
    // global/viewer.map.
    assertEquals(DicomToolbox.CHANGECOERCION, DicomToolbox.writeMappingGlobal("viewer", "oops\n", "Viewer", session, true));
    assertEquals(DicomToolbox.STORESCPRESTART, DicomToolbox.writeMappingGlobal("viewer", "(0008,0080) V\n", "Viewer", session, true));
    assertEquals("(0008,0080) V\n", Helper.readTextFile(dir + "global/viewer.map"));
  }

  @Test
  void mappingFormShowsRulesGlobalRulesAndTags() throws Exception {
    TestEnv.write("DICOM_VAR", "mappings/XR.map", "(0010,0010) A\n");
    TestEnv.write("DICOM_VAR", "mappings/global/pre.map", "(0008,0080) <pre>\n");
    // Only Dcstudy rows with a tag or a user field are expected in the tags list. WARD is offered
    // as USER(ward), while AGE and OTHER are left out.
    TestEnv.sql("INSERT INTO Dcfields VALUES ('PNAME','Dcstudy','Patient name','0010,0010',NULL,NULL),"
        + "('WARD','Dcstudy','Admitting ward',NULL,'ward',NULL),('AGE','Dcstudy','Age',NULL,NULL,'C'),"
        + "('OID','Dcobject','Object ID',NULL,NULL,'I'),('OTHER','Dcother','Other','0008,0001',NULL,NULL)");
    String form = DicomToolbox.getMappingForm(session, "XR", "dcmForm");
    // Global rules are expected HTML-escaped, and the missing post mapping shows its default
    // header.
    assertTrue(form.contains(">(0008,0080) &lt;pre&gt;<BR>\n</TD>") && form.contains("# Trailing global DICOM mapping</TD>"), form);
    assertTrue(form.contains("<TEXTAREA wrap=\"off\" cols=60 rows=25 name=content>(0010,0010) A\n</TEXTAREA>"), form);
    assertTrue(form.contains("<SELECT name=tags>\n<OPTION value=\"USER(ward)\">Admitting ward [USER]<OPTION value=\"(0010,0010)\">Patient name</SELECT>"), form);
    String fields = DicomToolbox.getAvailableFieldsForLayout(session, "Dcstudy", "f", "t", "1");
    assertTrue(fields.startsWith("<SELECT name=tags1>\n<OPTION value=\"PNAME\">Patient name</OPTION><OPTION value=\"WARD\">Admitting ward</OPTION></SELECT>"), fields);
    // The Dcobject row marked 'I' is expected to be left out.
    assertFalse(DicomToolbox.getAvailableFieldsForLayout(session, "Dcobject", "f", "t", "1").contains("OID"));

    File target = TestEnv.write("TMP", "target.vmd", "old");
    // An upload with the same content as the target is expected to leave it alone. Different
    // content replaces the target and removes the uploaded file. A null path is expected to return
    // false.
    assertFalse(DicomToolbox.changeFileIfUploaded(TestEnv.write("TMP", "up1", "old").getPath(), target.getPath()));
    assertTrue(DicomToolbox.changeFileIfUploaded(TestEnv.write("TMP", "up2", "new").getPath(), target.getPath()));
    assertEquals("new", Helper.readTextFile(target.getPath()));
    assertFalse(new File(TestEnv.env("TMP"), "up2").exists());
    assertFalse(DicomToolbox.changeFileIfUploaded(null, target.getPath()));
  }
}
