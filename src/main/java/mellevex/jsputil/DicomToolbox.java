/*
 * Back end of the device administration pages. It validates device fields, adds, edits and removes
 * devices in the TARGETTBL table, their services in DEVSERVTBL and their message flows in
 * MSGFLOWTBL, and it renders the matching HTML and JavaScript fragments. It also rewrites the HL7
 * and interface config files and the coercion mapping files. Editing methods report follow-up work
 * as an int whose bits are the task constants below: callers OR these together, getTodoConfirmForm
 * lists them and doTasks carries them out. Table names and the event letter tables are static and
 * shared by all methods. Workflow checkbox names are event letter + encoded source + "X" + encoded
 * target, and the form renderers, getCheckedWorkflowBoxes and processWFTable all build or parse
 * that same form.
 */
package mellevex.jsputil;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.Recollector;
import mellevex.exception.IMDCRecollectException;
import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.exception.IMIfaceException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMFieldManager;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.util.Button;
import mellevex.util.Coercion;
import mellevex.util.DeviceConfig;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;
import mellevex.util.MessageBox;
import mellevex.util.MultipartRequest;
import mellevex.util.OperLogEntry;
import mellevex.util.Syslog;
import mellevex.util.SystemConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Format;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.servlet.jsp.JspWriter;

public class DicomToolbox {
  /* These constants are used to do tasks after the data change */
  public static int NOTHING = 0;
  public static int STORESCPRESTART = 1;
  public static int REPORTWORKFLOWCONFIG = 2;
  public static int ORDERWORKFLOWCONFIG = 4;
  public static int HL7RESTART = 8;
  public static int CHANGECOERCION = 16;
  public static int TASKDRESTART = 32;
  public static int RECOLLECTDOTCOM = 64;


  // Names of the tasks above, indexed by bit position
  public static String[] TODONAMES = { LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_RESTART_SERVER"), LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_RECONFIGURE_REPORT_WORKFLOW"), LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_RECONFIGURE_ORDER_WORKFLOW"), LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_RESTART_HL7"), LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_CHANGE_COERCION"), LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_RESTART_TASK_MANAGER"), LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_RECOLLECT_INFO") };

  /**
   * HL7 service codes, rendered as hs_<code> checkboxes by rowHL7Table. Each is exactly four
   * letters, which processDeviceServiceCheckboxes relies on when it cuts the code out of a
   * parameter name with substring(3,7).
   */
  public static String[] MESSAGECODES = {"PatU", "PatP", "OrdU", "OrdP", "RepU", "RepP"};
  /**
   * Key in a child device's <id>.cfg file. editDevice writes it and getDefaultRedirProtocol reads
   * it back.
   */
  public static final String DEFAULTREDIRECTPROTOCOL = "defaultRedirectProtocol";

  /**
   * Category IDs stored in CATEGORYID; addDeviceIface falls back to the WAN value when no category
   * is posted.
   */
  public static final String DEFAULTDEVICECATEGORY_WAN = "1";
  public static final String DEFAULTDEVICECATEGORY_LAN = "2";
  /**
   * Device type with its one letter code and mandatory services.
   */
  public enum DeviceType {
    /**
     * Each constant carries three things: the one-letter code kept in the TYPE column, a display
     * label, and the services addDevice inserts for a new device of that type.
     * processDeviceServiceCheckboxes refuses to delete those mandatory services later.
     */
    CHILD       ('C', "Child",         EnumSet.of(DICOMService.StrU, DICOMService.StrP, DICOMService.QR_U)),
    DICOM       ('D', "Dicom",         EnumSet.noneOf(DICOMService.class)),
    HL7         ('H', "HL7",           EnumSet.noneOf(DICOMService.class)),
    PARENT      ('P', "Parent",        EnumSet.of(DICOMService.StrU, DICOMService.StrP, DICOMService.QR_U, DICOMService.AFwd)),
    VIEWER      ('V', "Viewer",        EnumSet.noneOf(DICOMService.class)),
    WORK_STATION('W', "WorkStation",   EnumSet.noneOf(DICOMService.class)),
    BACKUP_SOURCE('S',"Backup Source", EnumSet.of(DICOMService.StrU)),
    BACKUP_TARGET('B',"Backup Target", EnumSet.of(DICOMService.StrU, DICOMService.StrP)),
    MEDIA_CREATOR('M',"Media Creator", EnumSet.of(DICOMService.StrP, DICOMService.QR_U)),
    MEDIA_PACS  ('A', "Media PACS",    EnumSet.of(DICOMService.StrU, DICOMService.QR_P));

    private char code;             // letter side
    private String codeStr;        // letter side
    private String label;          // word side
    private EnumSet<DICOMService> services; // Mandatory services

    private DeviceType(char code, String label, EnumSet<DICOMService> services) {
      this.code     = code;
      this.label    = label;
      // The String form is kept so that comparisons with TYPE column values and prepared statement
      // parameters need no conversion.
      this.codeStr  = String.valueOf(code);
      this.services = services;
    }

    /** Returns letter code */
    public char getCode() {
      return code;
    }

    /** Returns letter code as String */
    public String getCodeStr() {
      return codeStr;
    }

    /** Returns device type name (mixed case) */
    public String getLabel() {
      return label;
    }

    /**
     * Returns the stored set itself, so callers must only read it; addDevice iterates it to insert
     * the initial service rows.
     */
    public EnumSet<DICOMService> getMandatoryServices() {
      return services;
    }

    public boolean isMandatory(DICOMService srv) {
      // A null service answers false, so a code that resolves to no service is never treated as
      // mandatory.
      return srv == null ? false : services.contains(srv);
    }

    public boolean isMandatory(String srvCod) {
      // Resolves the four-letter code through DICOMService.getByCode and defers to the overload
      // above, which treats a null result as not mandatory.
      return isMandatory(DICOMService.getByCode(srvCod));
    }

    /** Returns device object by one letter device type code */
    public static DeviceType getByCodeStr(String code) {
      // Linear scan over the ten constants. An unknown letter or a null code yields null, which
      // getType passes on to its callers as "no such device type".
      for (DeviceType dt : DeviceType.values())
        if (dt.getCodeStr().equals(code))
          return dt;
      return null;
    }

    /** Returns device types in sorted manner according their labels */
    public static List<DeviceType> sortedList() {
      // Sorts a copy by label, ignoring case, so the declaration order of values() is left alone;
      // for example "Backup Source" comes before "Child" and "Dicom". The list from Arrays.asList
      // has a fixed size.
      DeviceType[] items = Arrays.copyOf(DeviceType.values(), DeviceType.values().length);
      Arrays.sort(items, new Comparator<DeviceType>() { // sorted by label
            public int compare(DeviceType t1, DeviceType t2) {
              return t1.label.compareToIgnoreCase(t2.label);
            } });
      return Arrays.asList(items);
    }
  } // end of enum declaration

  /**
   * Table names are resolved once when the class loads and reused by most queries below. Several
   * methods read TARGETTBL from the environment again instead of using trgTbl.
   */
  static String trgTbl  = IMEnvBase.getEnv("TARGETTBL");
  static String servTbl = IMEnvBase.getEnv("DEVSERVTBL");
  static String flowTbl = IMEnvBase.getEnv("MSGFLOWTBL");

  /**
   * Object class letters. They are the keys of m_flowEvents and the objClass argument of
   * createInClause, getIfaceConfig and the workflow methods.
   */
  public static final char REPORT = 'r';
  public static final char ORDER  = 'o';

  // event code -> event name
  static Properties m_eventNames = new Properties();
  // object class (REPORT/ORDER) -> event codes of its message flow
  static Properties m_flowEvents;

  static {
    // Event letters serve as the OBJTYPE values of flow rows and as the first character of
    // workflow checkbox names. m_eventNames gives the name that targetList writes into the
    // interface config.
    m_eventNames.setProperty("D", "DIMSE_N_REPORT_EVENTS");
    m_eventNames.setProperty("P", "HL7_REPORT_PRELIMINARY");
    m_eventNames.setProperty("F", "HL7_REPORT_APPROVED");
    m_eventNames.setProperty("N", "HL7_ORDER_CREATED");
    m_eventNames.setProperty("U", "HL7_ORDER_UPDATED");
    m_eventNames.setProperty("S", "HL7_ORDER_SCHEDULED");
    m_eventNames.setProperty("H", "HL7_ORDER_CHECKEDIN");
    m_eventNames.setProperty("I", "HL7_ORDER_INPROGRESS");
    m_eventNames.setProperty("M", "HL7_ORDER_COMPLETED");
    m_eventNames.setProperty("C", "HL7_ORDER_CANCELED");
    m_eventNames.setProperty("V", "HL7_STUDY_VIEWED");
    m_eventNames.setProperty("R", "HL7_STUDY_READ");
    m_eventNames.setProperty("E", "HL7_STUDY_DICTATED");
    m_eventNames.setProperty("T", "HL7_STUDY_PRELIMINARY");
    m_eventNames.setProperty("A", "HL7_STUDY_FINAL");
    m_eventNames.setProperty("Y", "HL7_STUDY_UPDATED");
    // Report flows use events D, P and F; order flows use the thirteen letters N U S H I M C V R E
    // T A Y. No letter belongs to both classes, which lets getMessageType tell the class from a
    // single letter.
    m_flowEvents = new Properties();
    m_flowEvents.setProperty("r", "DPF");
    m_flowEvents.setProperty("o", "NUSHIMCVRETAY");
  }

  /**
   * Finds the class whose event letters contain trEvent; for example "F" gives "r" and "N" gives
   * "o". A letter of neither class, null or an empty string gives null. Because indexOf matches
   * substrings, a run such as "DP" also gives "r".
   */
  public static String getMessageType(String trEvent) {
    if (trEvent == null || trEvent.isEmpty()) return null;

    Enumeration event = m_flowEvents.propertyNames();
    while (event.hasMoreElements()) {
      String eventId = (String) event.nextElement();
      if (m_flowEvents.getProperty(eventId).indexOf(trEvent) != -1)
        return eventId;
    }
    return null;
  }

  // create sql style in clause
  public static String createInClause(char objClass) {
    // objClass + "" turns the char into a property key. Example: 'r' builds ",'D','P','F'", the
    // leading comma is cut off and the result is "IN ('D','P','F')". A class without an entry has
    // an empty bag and returns null, which every caller treats as an error.
    String bag = m_flowEvents.getProperty(objClass + "", "");
    // create in string
    String inStr = "";
    for (int i = 0; i < bag.length(); i++)
      inStr += ",'" + bag.charAt(i) + "'";

    if (!"".equals(inStr)) inStr = "IN (" + inStr.substring(1) + ")";
    else                   inStr = null;
    return inStr;
  }

  /** Checks string fields of device config. "" if ok */
  public static String checkData(String ID, String IP, String port, String maxConnections, String maxConnectionsDicom, String maxConnectionsHttp, String maxConnectionsReg, String maxConnectionsDbaseReg ) {
    // Collects one localized message per problem, each ending in a newline, and returns "" when
    // all fields pass. The ID and port checks are delegated to DeviceConfig, with the port limited
    // to 0..65535. The five connection limits are optional: null or "" passes, and any other text
    // must parse as an int, negative numbers included.
    StringBuffer ret = new StringBuffer();

    try {
      DeviceConfig.convert2ID(ID, "ID");
    }
    catch (IMException e) { ret.append(e.getMessage()); ret.append("\n"); }

    // check IP field
    if (IP == null || IP.trim().equals(""))
      ret.append(LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_HOST_IP_EMPTY") + "\n");

    // check port field
    try { DeviceConfig.convert2Int(port, "Port", 0, 65535); }
    catch (IMException e) { ret.append(e.getMessage()); ret.append("\n"); }

    if (null!=maxConnections && !"".equals(maxConnections)) {
      try { Integer.parseInt(maxConnections); }
      catch (Exception e){
        ret.append(LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_MAX_CONNECTIONS_EMPTY_INVALID") + "\n");
      }
    }

    if (null!=maxConnectionsDicom && !"".equals(maxConnectionsDicom)) {
        try { Integer.parseInt(maxConnectionsDicom); }
        catch (Exception e){
        ret.append(LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_MAX_CONNECTIONS_DICOM_EMPTY_INVALID") + "\n");
        }
    }

    if (null!=maxConnectionsHttp && !"".equals(maxConnectionsHttp)) {
        try { Integer.parseInt(maxConnectionsHttp); }
        catch (Exception e){
        ret.append(LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_MAX_CONNECTIONS_HTTP_EMPTY_INVALID") + "\n");
        }
    }

    if (null!=maxConnectionsReg && !"".equals(maxConnectionsReg)) {
        try { Integer.parseInt(maxConnectionsReg); }
        catch (Exception e){
        ret.append(LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_MAX_CONNECTIONS_REG_EMPTY_INVALID") + "\n");
        }
    }

    if (null!=maxConnectionsDbaseReg && !"".equals(maxConnectionsDbaseReg)) {
         try { Integer.parseInt(maxConnectionsDbaseReg); }
         catch (Exception e){
        ret.append(LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_MAX_CONNECTIONS_DBASEREG_EMPTY_INVALID") + "\n");
         }
    }

    return ret.toString();
  }

  /**
   * Lists devices that offer any of the comma-separated services; Helper.replace turns "RM_P,RepP"
   * into the SQL list ('RM_P','RepP'). Each result is {device ID, type letter}, distinct and
   * ordered by ID. With includeLocal, a {"LOCAL", "L"} pair is put first, and the workflow forms
   * use it as the local system's row.
   */
  public static String[][] deviceCanServe(String services, boolean includeLocal) throws SQLException {
    LinkedList<String[]> D = new LinkedList<String[]>();
    if (includeLocal)
        D.add(new String[]{"LOCAL", "L"});
    // try-with-resources closes the statement, and with it the result set, even when reading
    // fails.
    try (Statement S = IMEnv.getDB().createStatement()) {
      ResultSet R
          = S.executeQuery("SELECT DISTINCT DEVICE, TYPE FROM "+servTbl+","+trgTbl+" WHERE SERVICE IN ('"+Helper.replace(services, ",", "','")+"') AND DEVICE=ID ORDER BY DEVICE");
      while(R.next())
          D.add(new String[]{R.getString("DEVICE"), R.getString("TYPE")});
    }
    return D.toArray(new String[0][]);
  }

  // returns bag of flags - objType+Source+X+Target
  public static Set<String> getCheckedWorkflowBoxes(char objType) throws SQLException {
    // Returns null for an unknown class. Otherwise it returns the names of the workflow checkboxes
    // that must appear ticked: OBJTYPE + encoded SOURCE + "X" + encoded TARGET, the same form
    // getCheckBox receives from the workflow forms.
    Set<String> flags = new HashSet<String>();
    //
    String inStr = createInClause(objType);
    if (inStr == null) { return null; }
    //
    try (Statement S = IMEnv.getDB().createStatement()) {
      ResultSet R
          = S.executeQuery("SELECT SOURCE,TARGET,OBJTYPE FROM "+flowTbl+" WHERE OBJTYPE "+inStr);
      while(R.next()) {
        flags.add(R.getString("OBJTYPE") + Helper.encodeByRty(R.getString("SOURCE")) + "X" + Helper.encodeByRty(R.getString("TARGET")));
      }
    }
    return flags;
  }

  // returns JS code
  public static String checkWorkflowBoxesIn(char objType) throws SQLException {
    //
    String inStr = createInClause(objType);
    // Reads the same rows as getCheckedWorkflowBoxes but emits them as script lines that tick the
    // checkboxes. REPORT targets the wfReport form and any other class targets wfOrder. For a row
    // with event D, source LOCAL and target B, the line sets wfReport.D<encoded LOCAL>X<encoded
    // B>.checked.
    if (inStr == null) { return "<!-- ERROR in checkWorkflowBoxesIn('"+objType+"') -->"; }
    //
    StringBuffer js = new StringBuffer("<SCRIPT language='Javascript'>\n");
    String formName = objType == REPORT ? "  self.document.wfReport." : "  self.document.wfOrder.";
    //
    ResultSet R
        = IMEnv.getDB().createStatement().executeQuery("SELECT SOURCE,TARGET,OBJTYPE FROM "+flowTbl+" WHERE OBJTYPE "+inStr);
    while(R.next())
        js.append(formName).append(R.getString("OBJTYPE")).append(Helper.encodeByRty(R.getString("SOURCE"))).append('X').append(Helper.encodeByRty(R.getString("TARGET"))).append(".checked = true;\n");
    //
    js.append("</SCRIPT>");
    return js.toString();
  }

  //----------------------------------------------------------------------------
  // Returns the services configured for the specified device; unknown service codes are logged and skipped.
  public static Set<DICOMService> getServicesFor(String deviceID) throws SQLException
  {
      // SERVICE values are mapped with DICOMService.valueOf, so they must equal enum constant
      // names. A value that does not match is logged and skipped rather than failing the page. A
      // device with no rows gives an empty set.
      Set<DICOMService> result = new HashSet<DICOMService>();
      //
      ResultSet service = queryWith("SELECT DEVICE,SERVICE FROM "+servTbl+","+trgTbl+" WHERE DEVICE=ID AND ID=?", deviceID);
      while (service.next())
      {
          try
          {
              result.add(DICOMService.valueOf(service.getString("SERVICE")));
          } catch (IllegalArgumentException e) {
              Helper.ERRORLOG("Unknown service found, service:"+service.getString("SERVICE")+" device:"+service.getString("DEVICE"));
          }
      }
      return result;
  }


  /**
   * HL7 devices use the hs_ field prefix and DICOM-like devices use ds_, matching the names
   * rowHL7Table and rowServTable give their inputs.
   */
  public static String checkServiceBoxesIn(boolean showQr, String ID) throws SQLException {
    /* serve a prefix of the select/check boxes */
    boolean hl7 = DeviceType.HL7.equals(getType(ID));
    String serviceField = "SERVICE";
    StringBuffer js = new StringBuffer("<SCRIPT language='Javascript'>\n<!-- hide the follows\n");
    //
    String check_box = hl7 ? "  self.document.dcmForm.hs_" : "  self.document.dcmForm.ds_";
    //
    ResultSet R
        = queryWith("SELECT DEVICE,"+serviceField+" FROM "+servTbl+","+trgTbl+" WHERE DEVICE=ID AND ID=?", ID);
    while(R.next()) {
        String service = R.getString(serviceField);

        // HL7 acknowledgement is a single select: index 1 is AkAs and index 2 is AkSy, the order
        // rowHL7Table writes them in after the '---' option at index 0. QR services of DICOM-like
        // devices stay unticked when showQr is false, since their boxes are not shown.
        if (hl7 && "AkAs".equals(service))
            js.append(check_box).append("Ackn").append(".selectedIndex = 1;\n");
        else if (hl7 && "AkSy".equals(service))
            js.append(check_box).append("Ackn").append(".selectedIndex = 2;\n");
        else if (!hl7 && !showQr && service.startsWith("QR")){
        	; // QR services are not shown
        }else
            js.append(check_box).append(service).append(".checked = true;\n");
    }
    //
    js.append("// unhide the follows -->\n</SCRIPT>");
    return js.toString();
  }

  /** Returns row for a device settings table with HL7 devices */
  public static String rowHL7Table(String devID, String AID, String FID) {
    // Builds one table row with these cells in order: VMD status with an upload field, device ID,
    // the acknowledgement select, one checkbox per MESSAGECODES entry, then application and
    // facility ID fields named __AID<id> and __FID<id>, which editDevice reads back. The select
    // and the checkboxes carry no device ID; checkServiceBoxesIn fills them by name alone.
    StringBuffer ret = new StringBuffer("<!-- DEVICE=");
    ret.append(devID).append(" -->\n<TR class=BgShadow>\n<TD>\n");

    // checking VMD file presence
    String vmdDirPath = IMEnvBase.getEnv("HL7_VMD_DIR");
    // The download link carries only the last path segment of HL7_VMD_DIR plus the file name; for
    // example, directory "/x/vmd" and device H1 give "/vmd/H1.vmd". The directory value must
    // contain a '/' for substring(lastSlash) to work.
    int    lastSlash  = vmdDirPath.lastIndexOf('/');
    String vmdFile    = "/"+devID+".vmd";

    if (new File(vmdDirPath+vmdFile).exists())
      ret.append("<A HREF='downloadvmd.cgi")
         .append(Helper.htmlEncode(vmdDirPath.substring(lastSlash)+vmdFile))
         .append("'><IMG src='art/check.gif' border=0  alt='Download VMD file'></a>\n");
    else
      ret.append("<IMG src='art/cross.gif' border=0>\n");

    //   file upload field and devID
    ret.append("<INPUT TYPE='FILE' NAME='vmd").append(devID).append("'></TD>\n")
       .append("<TD align=center>&nbsp;&nbsp;").append(devID).append("&nbsp;&nbsp;</TD>\n");

    ret.append("<TD>\n<SELECT NAME='hs_Ackn'>\n")
       .append("<OPTION VALUE='*'>---\n")
       .append("<OPTION VALUE='AkAs'>Asynchronous\n")
       .append("<OPTION VALUE='AkSy'>Synchronous\n")
       .append("</SELECT>\n</TD>\n");

    for (int i=0; i<MESSAGECODES.length; i++)
        ret.append("<TD align='center'><INPUT TYPE='CHECKBOX' NAME='hs_").append(MESSAGECODES[i]).append("' VALUE='on'></TD>\n");

    // AID field
    ret.append("<TD><INPUT TYPE='TEXT' NAME='__AID").append(devID).append("' VALUE='").append(AID).append("' SIZE=16 MAXLENGTH=16></TD>\n");

    // FID field
    ret.append("<TD><INPUT TYPE='TEXT' NAME='__FID").append(devID).append("' VALUE='").append(FID).append("' SIZE=16 MAXLENGTH=16></TD>\n");

    ret.append("</TR>\n");

    return ret.toString();
  }

  /** Returns row for a device settings table with DICOM devices */
  public static String rowServTable(String devID, String AET, boolean shaded, char devType, boolean showQr, boolean readOnly) throws SQLException, IMException {

    //
    Set<DICOMService> services =getServicesFor(devID);
    //
    StringBuffer ret = new StringBuffer("<!-- DEVICE=");
    // The row holds the ID cell, then the service columns, then the AE title cell. For type 'D',
    // each DICOMService gets its own cell in enum order, plus a narrow separator cell where
    // needSeparator says so. A service cell is blank when QR columns are hidden, or when this
    // system is DB-only and the service lacks CWL support. Other types get a fixed run of cells
    // filling the same columns, with 'v' marks for their implied services and AFwd as the only
    // real input.
    ret.append(devID).append(" -->\n<TR class='BgShadow").append(shaded ? "_2" : "").append("'>\n");
    //
    // DEVICE ID
    ret.append("<TD>&nbsp;").append(devID).append("</TD>\n");
    //
    // >>> LEFT PART OF TABLE
    boolean childMode = DotcomConfig.selfDevice().isDbOnly();
    if (devType == 'D')
        for(DICOMService svc : DICOMService.values())
        {
            if (!showQr && svc.getServiceCode().startsWith("QR")){
            	ret.append("<TD>&nbsp;</TD>\n");
            }else if(childMode && (!svc.doesCWLSupportService())){
            	ret.append("<TD>&nbsp;</TD>\n");
            }else
            {
                String checkedFlag = "";
                if (services.contains(svc))
                {
                	checkedFlag = " checked=\"true\"";
                }
                ret.append("<TD align='center'><INPUT TYPE='CHECKBOX' NAME='ds_").append(svc.getServiceCode()).append("' VALUE='on'"+checkedFlag+"></TD>\n");
            }
            if (svc.needSeparator()) {
                ret.append("<TD class=BgShadow width=\"1\"></TD>\n");
            }
            
        }
    else {
        // AFwd is the only editable service for non-'D' types. A parent shows a fixed 'v'.
        // Read-only mode shows "on" or "off", with a hidden ds_AFwd input when set so the value is
        // still posted. Otherwise a checkbox is ticked from the stored services.
        boolean forwards = services.contains(DICOMService.AFwd);
        String checkedFlag = forwards ? " checked=\"true\"" : "";
        String htmlInput = readOnly ? (forwards ? "<INPUT TYPE='hidden' NAME='ds_AFwd' VALUE='on'>on" : "off")
                                    : "<INPUT TYPE='CHECKBOX' NAME='ds_AFwd' VALUE='on'"+checkedFlag+">";
        ret.append("<TD>&nbsp;</TD>\n<TD>&nbsp;</TD>\n").append(devType == 'P' ? "<TD align=center>v</TD>" : "<TD align='center'>"+htmlInput+"</TD>").append("\n");
        ret.append("<TD>&nbsp;</TD>\n").append("<TD></TD>\n").append("<TD align=center>v</TD>\n").append("<TD align=center>v</TD>\n").append("<TD></TD>\n").append(showQr ? "<TD align=center>v</TD>" : "<TD>&nbsp;</TD>").append("\n")
           .append("<TD>&nbsp;</TD>\n").append("<TD></TD>\n").append("<TD>&nbsp;</TD>\n").append( "<TD>&nbsp;</TD>\n").append("<TD></TD>\n").append("<TD>&nbsp;</TD>\n").append( "<TD>&nbsp;</TD>\n").append("<TD></TD>\n").append("<TD>&nbsp;</TD>\n").append("<TD></TD>\n").append("<TD>&nbsp;</TD>\n").append("<TD></TD>\n");
        
    }
    // >>> RIGHT PART OF TABLE
    // AET field
    if (readOnly)
    {
        // In read-only mode the title is printed as text and also posted through a hidden
        // __AET<id> field, because editDevice reads that field for every DICOM-like device.
        ret.append("<TD>"+AET+"<INPUT TYPE='hidden' NAME='__AET").append(devID).append("' ID='__AET").append(devID).append("' VALUE='").append(AET).append("'></TD>\n</TR>\n");
    }else
    {
        ret.append("<TD><INPUT TYPE='TEXT' NAME='__AET").append(devID).append("' ID='__AET").append(devID).append("' VALUE='").append(AET).append("' SIZE=16 MAXLENGTH=16></TD>\n</TR>\n");
    }
    return ret.toString();
  }


  /** Applies the service checkboxes for a given device. Returns bag of flags
      for program edit process. */
  public static int processDeviceServiceCheckboxes(MultipartRequest m, String devID) throws SQLException {

    // Synchronizes the device's service rows with the posted checkboxes. exists starts as the
    // prefixed names of the stored services. Each posted name found there is removed as unchanged,
    // and each name not found is inserted as newly ticked. Browsers do not post unticked
    // checkboxes, so whatever remains in exists was unticked and is deleted, mandatory services
    // excepted. Flows that depended on a removed service are deleted too, and the interface config
    // files are rewritten at the end when report or order flows may have changed.
    int    tasks       = NOTHING;
    int    ret         = NOTHING;
    DeviceType devType = getType(devID);
    boolean hl7        = DeviceType.HL7 == devType;
    // HL7 devices need the HL7 restart and all other types the DICOM server restart. This flag is
    // set for every added name and every leftover entry.
    int    restart     = hl7 ? HL7RESTART : STORESCPRESTART;
    String checkBoxPrfx= hl7 ? "hs_" : "ds_";
    Set<String> exists = new HashSet<String>();//--> flags that configured in DB
    Statement Sm       = IMEnv.getDB().createStatement();

    //----------------->>> COLLECTING INFO ABOUT FLAGS
    // colect services
    PreparedStatement CS = IMEnv.getDB().prepareStatement("SELECT DEVICE,SERVICE FROM "+servTbl+","+trgTbl+" WHERE DEVICE=ID AND ID=? AND TYPE=?");
    // Requires an existing device: devType comes from getType, and a null type would fail at
    // getCodeStr.
    CS.setString(1, devID);
    CS.setString(2, devType.getCodeStr());
    ResultSet R  = CS.executeQuery();

    while(R.next())
        exists.add(checkBoxPrfx+R.getString("SERVICE"));

    // This query is not filtered by devID, so ds_AFwd counts as stored whenever any type 'C'
    // device has AFwd.
    if (!hl7) {
        // collect AFwd devices
        R  = Sm.executeQuery("SELECT DEVICE FROM "+servTbl+","+trgTbl+" WHERE DEVICE=ID AND TYPE='C' AND SERVICE='AFwd'");
        while(R.next())
            exists.add(checkBoxPrfx+"AFwd");
    }

    // preparing statements
    PreparedStatement IS = IMEnv.getDB().prepareStatement("INSERT INTO "+servTbl+" (DEVICE,SERVICE) VALUES (?,?)");

    //----------------->>> RUNNING THROUGH USER FLAGS TO ADD NEW OR RM DUPLICATES
    Enumeration<String> E = m.getParameterNames();
    while(E.hasMoreElements()) {
      String name = E.nextElement();
      // Names outside this device kind's prefix, such as p_host or the other kind's fields, are
      // ignored.
      if (!name.startsWith(checkBoxPrfx))  continue;
      if (exists.contains(name))//OK
          exists.remove(name);
      else { /*IT NEEDS TO BE ADDED*/
        ret |= restart;
        String value  = m.getParameter(name);// for Ackn
        // The service code is the four characters after the three-letter prefix; for example
        // "ds_QR_U" gives "QR_U".
        String serv   = name.substring(3,7);
        // hs_Ackn itself is never stored, since the table holds AkAs or AkSy instead. It therefore
        // always reaches this branch and sets the restart flag, and it is handled below rather
        // than inserted.
        if (!hl7 || !("Ackn".equals(serv))) {
	  IS.setString(1,devID);
	  IS.setString(2,serv);
	  IS.executeUpdate();
          ret |= RECOLLECTDOTCOM;
          
          // Adding a provider service changes which devices the interface config lists, so the
          // matching config file is regenerated at the end.
          if ("RM_P".equals(serv)||"RepP".equals(serv))
            	tasks |= REPORTWORKFLOWCONFIG;
          else if ("MWLP".equals(serv)||"OrdP".equals(serv))
            	tasks |= ORDERWORKFLOWCONFIG;
          
        } else { /*HL7 "Ackn" field*/
	  // The select value is "*", "AkAs" or "AkSy". "*" deletes any stored mode. A new mode
	  // replaces the stored row with an UPDATE, or is inserted when none exists, and picking the
	  // stored mode changes nothing. Example: with AkAs stored and AkSy posted, the code runs
	  // UPDATE ... SET SERVICE='AkSy' ... AND SERVICE='AkAs'.
	  boolean isAs = exists.contains("hs_AkAs");
	  boolean isSy = exists.contains("hs_AkSy");

	  if ("*".equals(value)) {
	    if (isAs || isSy)
	      Sm.executeUpdate("DELETE FROM "+servTbl+" WHERE DEVICE='"+Helper.sqlEncode(devID)+"' AND SERVICE IN ('AkAs','AkSy')");
	  } else if (!exists.contains("hs_"+value)) {
	    if (isSy || isAs) {
	      String from = isAs ? "AkAs" : "AkSy";
	      Sm.executeUpdate("UPDATE "+servTbl+" SET SERVICE='"+Helper.sqlEncode(value)+"' WHERE DEVICE='"+Helper.sqlEncode(devID)+"' AND SERVICE='"+from+"'");
	    } else {
	      IS.setString(1,devID);
	      IS.setString(2,value);
	      IS.executeUpdate();
	    }
	  }
	  // the "Ackn" select stands for both AkAs and AkSy
	  exists.remove("hs_AkAs");
	  exists.remove("hs_AkSy");
	}
      }
    }
    //----------> REMOVING SERVICES
    PreparedStatement DS = IMEnv.getDB().prepareStatement("DELETE FROM "+servTbl+" WHERE DEVICE=? AND SERVICE=?");
    // Every entry left here is a stored service whose checkbox was not posted. The restart flag is
    // set before the mandatory test, so a leftover mandatory service still requests a restart even
    // though its row stays.
    for(Iterator<String> iter = exists.iterator();iter.hasNext();) {
      ret |= restart;
      String name = iter.next();//FULL NAME...
      String devID_ = Helper.sqlEncode(devID);//ID/AET
      String serv   = name.substring(3,7);


      //------------------------ Mandatory services are never removed -------
      if (devType.isMandatory(serv))
          continue;
      //--- OK, service is uncheked by user and can be removed
      DS.setString(1,devID);
      DS.setString(2,serv);
      DS.executeUpdate();
      ret |= RECOLLECTDOTCOM;
      
     // remove workflows depending on the removed service
     {
      // Dropping a service removes the flows it takes part in, limited to the report or order
      // event letters. Provider services (RM_P, RepP, MWLP, OrdP) delete flows that have this
      // device as SOURCE. Requester services (RM_U, RepU, OrdU) delete flows that have it as
      // TARGET.
      String inStr4r = createInClause(REPORT);// create in string
      String inStr4o = createInClause(ORDER); // create in string

      // RM_P flows are dropped only when no RM_P row remains for the device; this SELECT runs
      // after the delete above.
      if ("RM_P".equals(serv)) { // RESOURCE MANAGER PRINTER
	ResultSet rs= Sm.executeQuery("SELECT SERVICE FROM "+servTbl+" WHERE DEVICE='"+Helper.sqlEncode(devID)+"' AND SERVICE='RM_P'");
	if (!rs.next()) {//-->>> PRINTER IS REMOVED -> CHECK WORKFLOWS
	  Sm.executeUpdate("DELETE FROM "+flowTbl+" WHERE SOURCE='"+devID_+"' AND OBJTYPE "+inStr4r);
	  tasks |= REPORTWORKFLOWCONFIG;
	}
      } else if ("RepP".equals(serv)) {
	Sm.executeUpdate("DELETE FROM "+flowTbl+" WHERE SOURCE='"+devID_+"' AND OBJTYPE "+inStr4r);
	tasks |= REPORTWORKFLOWCONFIG;
      } else if ("MWLP".equals(serv) || "OrdP".equals(serv)) {
	Sm.executeUpdate("DELETE FROM "+flowTbl+" WHERE SOURCE='"+devID_+"' AND OBJTYPE "+inStr4o);
	tasks |= ORDERWORKFLOWCONFIG;
      } else if ("RM_U".equals(serv) || "RepU".equals(serv)) {
	Sm.executeUpdate("DELETE FROM "+flowTbl+" WHERE TARGET='"+devID_+"' AND OBJTYPE "+inStr4r);
	tasks |= REPORTWORKFLOWCONFIG;
      } else if ("OrdU".equals(serv)) {
	Sm.executeUpdate("DELETE FROM "+flowTbl+" WHERE TARGET='"+devID_+"' AND OBJTYPE "+inStr4o);
	tasks |= ORDERWORKFLOWCONFIG;
      }
    }
    }//<--removing_loop

    // Both files are regenerated once, after all changes, so they reflect the final table state.
    if ((tasks & REPORTWORKFLOWCONFIG) != 0)// generate config if it needs to be ...
      Helper.writeTextFile(IMEnvBase.getEnv("IFACE_REPORT_CONFIG_FILE"), getIfaceConfig(REPORT));

    if ((tasks & ORDERWORKFLOWCONFIG) != 0)// generate config if it needs to be ...
      Helper.writeTextFile(IMEnvBase.getEnv("IFACE_ORDER_CONFIG_FILE"), getIfaceConfig(ORDER));

    return ret;
  }

  /**
   * Interface variant: parameters are s_<SERVICE> with "true" or "false" instead of checkbox
   * presence, so only the named services change. An acknowledgement parameter first deletes both
   * AkAs and AkSy, then inserts the named one when its value is "true". So s_AkAs=false clears the
   * mode, and this path sets no task flag. Other services are inserted when "true" and missing,
   * deleted when "false", and any other value is ignored.
   */
  public static int processDeviceServiceCheckboxesIface(MultipartRequest m, String devID) throws SQLException {

    int    ret = NOTHING;
    Statement Sm       = IMEnv.getDB().createStatement();
    ResultSet R;
    String dev = Helper.sqlEncode(devID);

    Enumeration<String> E = m.getParameterNames();
    while(E.hasMoreElements()) {
      String name = E.nextElement();
      if (name.startsWith("s_")) {
        // sqlEncode is applied before the value is placed inside quotes in the SQL statements
        // below.
        String serv = Helper.sqlEncode(name.substring(2));
	if(name.equalsIgnoreCase("s_AkAs") || name.equalsIgnoreCase("s_AkSy")) {
	  // firstly remove all Acknowledgement configurations from the DB
	  Sm.executeUpdate("DELETE FROM "+servTbl+" WHERE DEVICE='"+dev+"' AND SERVICE IN ('AkAs','AkSy')");
	  // then write new value
	  String tempValue = m.getParameter(name);
	  if(tempValue.equalsIgnoreCase("true")) {
	    Sm.executeUpdate("INSERT INTO "+servTbl+" (DEVICE,SERVICE) VALUES('"+dev+"','"+serv+"');");
	  }
	} else {
	  if((m.getParameter(name)).equalsIgnoreCase("true")) {//insert
	    R = Sm.executeQuery("SELECT DEVICE FROM "+servTbl+" WHERE DEVICE='"+dev+"' AND SERVICE='"+serv+"';");
	    if(!R.next()) {//means that this service is not configured for this device, so do it
	      Sm.executeUpdate("INSERT INTO "+servTbl+" (DEVICE,SERVICE) VALUES('"+dev+"','"+serv+"');");
	      ret = ret | STORESCPRESTART | RECOLLECTDOTCOM;           
	    }
	    R.close();
	  } else if ((m.getParameter(name)).equalsIgnoreCase("false")) {//remove
	    Sm.executeUpdate("DELETE FROM "+servTbl+" WHERE DEVICE='"+dev+"' AND SERVICE='"+serv+"';");
	    // Sets both flags even when no row existed to delete.
	    ret = ret | STORESCPRESTART | RECOLLECTDOTCOM;
	  }
	}
      }
    }
    return ret;
  }

  /** Applies workflow flags sent by the interface ("true"/"false" values).
      Returns bag of flags, -1 for an unknown object class. */
  public static int ifaceProcessWFTable(char objClass, IMSession session) throws SQLException, IMGeneralException {
    //
    String inStr = createInClause(objClass);// create in string
    // Interface variant of processWFTable: each posted flow name carries "true" or "false". A new
    // flow with "true" is inserted after checking that the reverse flow (target to source, same
    // event) is absent. A stored flow with "false" is deleted. Other combinations change nothing,
    // and flows that are not posted are left alone. Any change returns HL7RESTART |
    // RECOLLECTDOTCOM (72); an unknown class returns -1.
    if (inStr==null) return -1;//ERROR
    //
    int resTsk = 0;
    //
    Set<String> flags = new HashSet<String>(); /*-- source+X+Target --*/
    ResultSet R
        = IMEnv.getDB().createStatement().executeQuery("SELECT SOURCE,TARGET,OBJTYPE FROM "+flowTbl+" WHERE OBJTYPE "+inStr);
    while(R.next()) {
      String source = Helper.encodeByRty(R.getString("SOURCE"));
      String target = Helper.encodeByRty(R.getString("TARGET"));
      String objTyp = R.getString("OBJTYPE");
      flags.add(objTyp+source+"X"+target);
    }
    // preparing statements
    PreparedStatement IS
        = IMEnv.getDB().prepareStatement("INSERT INTO "+flowTbl+" (OBJTYPE,SOURCE,TARGET) VALUES (?,?,?)");
    PreparedStatement DS
        = IMEnv.getDB().prepareStatement("DELETE FROM "+flowTbl+" WHERE OBJTYPE=? AND SOURCE=? AND TARGET=?");
    PreparedStatement CR
        = IMEnv.getDB().prepareStatement("SELECT * FROM "+flowTbl+" WHERE OBJTYPE=? AND SOURCE=? AND TARGET=?");

    //----------------->>> RUNNING THROUGH FLOWS INFO TO ADD NEW OR RM DUPLICATES
    String types = m_flowEvents.getProperty(""+objClass,"");
    // The request wrapper kept in the session is reused when present; otherwise one is built from
    // the servlet request.
    IMRequest R1 = session.imRequest;
    if (R1==null)  R1 = new IMRequest(session.request);
    for(R1.initParSeq();R1.hasMoreParNames();) {
      String name = R1.nextParName();
      Helper.DEBUG("parNameFECi:", name);
      // Every parameter whose first character is an event letter of this class is parsed as a flow
      // name. For 'r', any parameter starting with D, P or F must therefore have the flow form.
      if (types.indexOf(""+name.charAt(0)) == -1)  continue;
      String flag = name.substring(1);
      
      if(!flags.contains(name)){//means that such configuration is new and it should be added
      	String value = R1.getVal(name);//it should be equal "true/false"
      	if(value.equals("true")){
	  // A flow name is event letter, encoded source, 'X', encoded target, and the split uses the
	  // first 'X'. For example "PaXb" gives source "a" and target "b", so the encoded source must
	  // not contain 'X'.
	  int  end    = name.indexOf('X');
	  //
	  String type  = "" + name.charAt(0);
	  String source  = Helper.decodeByRty(name.substring(1,end));
	  String target  = Helper.decodeByRty(name.substring(end+1));
	  //get information about possible circle connection
	  CR.setString(1,type);
	  CR.setString(2,target);
	  CR.setString(3,source);
	  R = CR.executeQuery();
	   if(R.next()){
	      throw new IMGeneralException(LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_CIRCLE_DETECTED") + ".<BR>","imadmin/dicom.jsp",LocalizedMessage.getSimpleMessage("GENERAL_DICOM_DEVICE_SETTING"),null);
	   }
	  IS.setString(1,type);
	  IS.setString(2,source);
	  IS.setString(3,target);
	  IS.executeUpdate();
      	  resTsk = resTsk | HL7RESTART | RECOLLECTDOTCOM;
	}
      }else{//means that there is the same configuration in DB
      	String value = R1.getVal(name);//it should be equal "true/false"
	if(value.equals("false")){//it should be removed
	  // flag is the name without its event letter, so the indexes here are one less than in the
	  // insert branch but give the same source and target.
	  int  end    = flag.indexOf('X');
	  //
	  String type  = "" + name.charAt(0);
	  String source  = Helper.decodeByRty(flag.substring(0,end));
	  String target  = Helper.decodeByRty(flag.substring(end+1));
	  
	  DS.setString(1,type);
	  DS.setString(2,source);
	  DS.setString(3,target);
	  DS.executeUpdate();
      	  resTsk = resTsk | HL7RESTART | RECOLLECTDOTCOM;
	}
      }
    }//for()

    return resTsk;
  }


  /** Process workflow config table */
  public static String processWFTable(char objClass, IMSession session) throws SQLException, IMGeneralException {
    //
    String inStr = createInClause(objClass);//create in string
    // Form variant: ticked workflow boxes are posted and unticked ones are not. Stored flows are
    // loaded into flags. Each posted name that is already stored is removed from flags, and each
    // new one is inserted after the reverse-flow check. Names left in flags were unticked and are
    // deleted. The summary lists every flow stored before the call as "set" and each deleted flow
    // as "unset"; inserted flows are not listed. The result is null for an unknown class or when
    // nothing was stored.
    if (inStr==null) return null;//ERROR
    //
    StringBuilder ret = new StringBuilder();
    // log is only used as detail in the exception thrown when a reverse flow is found.
    String log = "";
    //
    Set<String> flags = new HashSet<String>();//-- source+X+Target --
    ResultSet R
        = IMEnv.getDB().createStatement().executeQuery("SELECT SOURCE,TARGET,OBJTYPE FROM "+flowTbl+" WHERE OBJTYPE "+inStr);
    while(R.next()) {
      String source = Helper.encodeByRty(R.getString("SOURCE"));
      String target = Helper.encodeByRty(R.getString("TARGET"));
      String objTyp = R.getString("OBJTYPE");
      flags.add(objTyp+source+"X"+target);
      log = log + LocalizedMessage.getSimpleMessage("OPER_ADD") + " " + objTyp+source + "X" + target + "<BR>";
      ret.append("; set ").append(source).append(" X ").append(target);
    }

    // preparing statements
    PreparedStatement IS
        = IMEnv.getDB().prepareStatement("INSERT INTO "+flowTbl+" (OBJTYPE,SOURCE,TARGET) VALUES (?,?,?)");
    PreparedStatement DS
        = IMEnv.getDB().prepareStatement("DELETE FROM "+flowTbl+" WHERE OBJTYPE=? AND SOURCE=? AND TARGET=?");
    PreparedStatement CR
        = IMEnv.getDB().prepareStatement("SELECT * FROM "+flowTbl+" WHERE OBJTYPE=? AND SOURCE=? AND TARGET=?");
    //----------------->>> RUNNING THROUGH USER FLAGS TO ADD NEW OR RM DUPLICATES
    String types = m_flowEvents.getProperty(""+objClass,"");
    IMRequest R1 = session.imRequest;
    if (R1==null)  R1 = new IMRequest(session.request);
    for(R1.initParSeq();R1.hasMoreParNames();) {
      String name = R1.nextParName();
      log = log + "ParName: " + name + "<BR>";
      if (types.indexOf(""+name.charAt(0)) == -1)  continue;
      if (flags.contains(name)){
        log = log + LocalizedMessage.getSimpleMessage("GENERIC_CONTAINS") + " " + name + "<BR>";
        flags.remove(name);
      }else { //means that such configuration is new and it should be added
        log = log + LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_SWITCHED_ON") + " " + name + "<BR>";
        int  end    = name.indexOf('X');
        String type  = "" + name.charAt(0);
        String source  = Helper.decodeByRty(name.substring(1,end));
        String target  = Helper.decodeByRty(name.substring(end+1));
        //get information about possible circle connection
        CR.setString(1,type);
        CR.setString(2,target);
        CR.setString(3,source);
        R = CR.executeQuery();
        if(R.next()){
          throw new IMGeneralException(LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_CIRCLE_DETECTED") + ".<BR>" + log,"imadmin/dicom.jsp",LocalizedMessage.getSimpleMessage("GENERAL_DICOM_DEVICE_SETTING"),null);
        }
        IS.setString(1,type);
        IS.setString(2,source);
        IS.setString(3,target);
        IS.executeUpdate();
      }
    }
    //----------------->>> REM FLOWS
    Iterator<String> E = flags.iterator();
    while(E.hasNext()) {
      String name = E.next();
      int  end    = name.indexOf('X');
      String type  = "" + name.charAt(0);
      String source  = Helper.decodeByRty(name.substring(1,end));
      String target  = Helper.decodeByRty(name.substring(end+1));
      DS.setString(1,type);
      DS.setString(2,source);
      DS.setString(3,target);
      DS.executeUpdate();
      ret.append("; unset ").append(source).append(" X ").append(target);
    }

    // substring(2) drops the leading "; ". Example: with aXb and cXd stored and only aXb posted,
    // the result is "set a X b; set c X d; unset c X d".
    return ret.length()>2? ret.substring(2) : null;
  }

  /** Check SQL table for recursive flow */
  static boolean checkForCircle(String target, String source, String objType) throws SQLException{
    //get information about possible circle connection in DB
    PreparedStatement ps = IMEnv.getDB().prepareStatement("select TARGET from "+flowTbl+" where SOURCE=? and OBJTYPE=?");
    // Depth-first walk over flows of one event type, starting at source. It returns true as soon
    // as some chain of TARGET links from source reaches target. setMessageFlowFlag passes its
    // arguments swapped, to ask whether the new target already leads back to the new source.
    // Example: with B to C and C to A stored, adding A to B calls checkForCircle(A, B). B leads to
    // C and C leads to A, so the result is true.
    ps.setString(1, source);
    ps.setString(2, objType);
    ResultSet R = ps.executeQuery();
    while (R.next()) {
      String next = R.getString("TARGET");
      // Rows without a target are skipped rather than compared or followed.
      if (next == null)
        continue;
      if(target.equals(next)){
        R.close();
        return true;
      }
      if (checkForCircle(target, next, objType)) {
        R.close();
        return true;
      }
    }
    R.close();
    return false;
  }

  /** Switches a message flow between two devices on or off. Returns the
      message type (letter form) of the event according <code>m_flowEvents</code>
      table; throws if the event or a device is unknown */
  public static String setMessageFlowFlag(String objTyp, String srcID, String trgID, boolean fl) throws SQLException, IMException{
    // Validation runs before any write, in this order: unknown event, missing IDs, unknown
    // devices. objTyp is stored as the OBJTYPE of the flow row.
    String result = getMessageType(objTyp);
    if(result == null){
      throw new IMException(LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_INVALID_TRIGGER_EVENT"));
    }
    if(srcID == null || trgID == null){
      throw new IMException(LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_SOURCEDEVICE_TARGETDEVICE_NULL"));
    }
    // Parsed as (source is not LOCAL and unknown) or (target unknown). LOCAL is therefore accepted
    // only as a source, and a target must always be a stored device.
    if(!("LOCAL".equals(srcID)) && getType(srcID) == null || (getType(trgID) == null)){
      throw new IMException(LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_UNKNOWN_SOURCE_OR_TARGET_DEVICE"));
    }
    if(fl){   //on?
      PreparedStatement ps = IMEnv.getDB().prepareStatement("select * from "+flowTbl+" where SOURCE=? and TARGET=? and OBJTYPE=?");
      ps.setString(1, srcID);
      ps.setString(2, trgID);
      ps.setString(3, objTyp);
      ResultSet R = ps.executeQuery();

      // Switching on a flow that already exists returns at once, so repeating the call changes
      // nothing.
      if(R.next()){   //Flow alredy exists?
        R.close();
        return result;
      }
      R.close();
      //Circle configuration?
      if(checkForCircle(srcID, trgID, objTyp)){
        // Thrown when trgID already reaches srcID through stored flows of this event, which the
        // new flow would close into a loop.
        throw new IMException(LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_CIRCLE_TURN_FLAG_ON"));
      }
      else {
        ps = IMEnv.getDB().prepareStatement("INSERT INTO "+flowTbl+" (SOURCE, TARGET, OBJTYPE) VALUES (?, ?, ?)");
        ps.setString(1, srcID);
        ps.setString(2, trgID);
        ps.setString(3, objTyp);
        ps.executeUpdate();
      }
    }else {   //off?
      // Switching off deletes whatever matches; a missing flow is not an error.
      PreparedStatement ps = IMEnv.getDB().prepareStatement("DELETE from "+flowTbl+" where SOURCE=? and TARGET=? and OBJTYPE=?");
      ps.setString(1, srcID);
      ps.setString(2, trgID);
      ps.setString(3, objTyp);
      ps.executeUpdate();
    }
    return result;
  }


  /** For a given source device returns the flow targets with their events as
      <code>target[event,event]|target[event]</code>, or "-" if nothing is found */
  public static StringBuffer targetList(String srcID, char objClass) throws SQLException {
    // Rows arrive sorted by TARGET, so consecutive rows of one target share one bracket, and a new
    // target closes the previous bracket with "]|". Example: rows (B,D), (B,P), (C,F) give
    // "B[DIMSE_N_REPORT_EVENTS,HL7_REPORT_PRELIMINARY]|C[HL7_REPORT_APPROVED]". An event letter
    // without a name adds an empty entry. No rows, or an unknown class, gives "-".
    String inStr = createInClause(objClass);// create in string
    //
    if (inStr == null) return new StringBuffer("-");
    //
    StringBuffer ret = new StringBuffer();
    String src = Helper.sqlEncode(srcID);//ID/AET
    //
    String lastTarget = "";
    ResultSet R
        = IMEnv.getDB().createStatement().executeQuery(
            "SELECT TARGET, OBJTYPE FROM "+flowTbl+" WHERE SOURCE='"+src+"' AND OBJTYPE "+inStr+" order by TARGET");
    //
    while(R.next()) {
      if (!lastTarget.equals(R.getString("TARGET"))) {
        if (!"".equals(lastTarget)) ret.append("]|");
        ret.append(R.getString("TARGET")).append('[');
        lastTarget    = R.getString("TARGET");
      } else {
        ret.append(',');
      }
      ret.append(m_eventNames.getProperty(R.getString("OBJTYPE"),""));
    }
    if (0<ret.length())  { ret.append(']');  return ret; }
    else                   return new StringBuffer("-");
  }

  /** Returns string for Impath interface configuration according
      input message type. So called message flow list */
  public static String getIfaceConfig(char objClass) throws SQLException
  {
    // Writes one line per device holding the class's provider services: ID, type, host, port, AE
    // title or "-", VMD path or "-", then its targetList. The LOCAL line comes first, with five
    // "-" fields for the columns it lacks. Any objClass other than 'o' selects the report
    // services.
    String inStr1 = objClass == 'o' ? "('MWLP','OrdP')" : "('RM_P','RepP')";
    String vmdPath=IMEnvBase.getEnv("HL7_VMD_DIR")+"/";

    StringBuffer ret = new StringBuffer("LOCAL - - - - - ");
    ret.append(targetList("LOCAL", objClass)).append('\n');
    ResultSet R1
        = IMEnv.getDB().createStatement().executeQuery("SELECT DISTINCT ID,TYPE,HOST,PORT,AE FROM "+trgTbl+","+servTbl+" WHERE ID=DEVICE AND SERVICE IN "+inStr1);
    while(R1.next()) {
      String id = R1.getString("ID");
      String ae = R1.getString("AE");

      if (ae==null || "".equals(ae.trim())) ae="-";

      String dvmdFile = vmdPath+id+".vmd";
      boolean hasVmd  = new File(dvmdFile).exists();

      ret.append(id).append(' ').append(R1.getString("TYPE")).append(' ')
         .append(R1.getString("HOST")).append(' ')
         .append(R1.getString("PORT")).append(' ')
         .append(ae).append(' ')
         .append(hasVmd ? dvmdFile : "-").append(' ')
         .append(targetList(id, objClass)).append('\n');
    }
    return ret.toString();
  }

  /**
   * Writes the HL7 device list. First comes a LOCAL line with the application and facility IDs
   * from server.cfg ("-" when absent or empty). Then each type 'H' device gets a line with host,
   * port, acknowledgement letter (S for AkSy, A for AkAs, '-' for none) and its own IDs, for
   * example "H1 host 2575 S APP FAC".
   */
  public static void writeHL7Cfg() throws SQLException {
    StringBuffer ret = new StringBuffer();
    //LOCAL
    ret.append("LOCAL").append(" - - - ");
    IMProperties rec = new IMProperties();
    rec.recRead(IMEnvBase.getEnv("HL7_VAR")+"/server.cfg");
    String APPID = rec.getProperty("HL7_APP_ID");
    String FACID = rec.getProperty("HL7_FAC_ID");
    if(APPID == null || "".equals(APPID)) APPID = "-";
    if(FACID == null || "".equals(FACID)) FACID = "-";
    ret.append(APPID).append(' ').append(FACID).append('\n');

    // HL7 devices
    ResultSet D
        = IMEnv.getDB().createStatement().executeQuery("SELECT ID,HOST,PORT,APPLICID,FACILITYID FROM "+trgTbl+" WHERE TYPE='H' ORDER BY ID");
    ResultSet A
        = IMEnv.getDB().createStatement().executeQuery("SELECT * FROM "+servTbl+" WHERE SERVICE IN ('AkAs','AkSy') ORDER BY DEVICE");
    // Merge walk: devices and acknowledgement rows are both sorted by ID, and the acknowledgement
    // cursor advances only when its DEVICE equals the current device. This assumes every AkAs or
    // AkSy row belongs to a type 'H' device and that each device has at most one such row.
    boolean hasSrvNxt = A.next();
    while (D.next()){
      String devID = D.getString("ID");
      ret.append(devID).append(' ').append(D.getString("HOST"))
         .append(' ').append(D.getString("PORT")).append(' ');
      // Akn holds a char in an int and is cast back to char when appended.
      int Akn = '-';
      if (hasSrvNxt&&devID.equals(A.getString("DEVICE"))){
        if ("AkSy".equals(A.getString("SERVICE")))  Akn = 'S';
        else
          if ("AkAs".equals(A.getString("SERVICE"))) Akn = 'A';
        hasSrvNxt = A.next();
      }
      ret.append((char) Akn).append(' ');
      String AID = D.getString("APPLICID");
      String FID = D.getString("FACILITYID");
      // Only empty strings become "-"; a null ID is appended as the text "null".
      if ("".equals(AID)) AID = "-";
      if ("".equals(FID)) FID = "-";
      ret.append(AID).append(' ').append(FID).append('\n');
    }
    Helper.writeTextFile(IMEnvBase.getEnv("HL7_DEVICE_CONFIG"), ret.toString());
  }

  /**
   * Coercion.checkSyntax returns "" for a valid file. Otherwise the error text, passed through
   * Helper.protect, is written to the page as a script alert and false is returned. A failure to
   * write the alert is only logged, and the result is still false.
   */
  public static boolean isSyntaxOK(String coercionFile, IMSession session) {
    String errorMessage = Coercion.checkSyntax(coercionFile);
    if ("".equals(errorMessage))
      return true;
    else {//Syntax is wrong
      try {
        session.out.println("<script language=\"JavaScript\">");
        errorMessage=Helper.protect(errorMessage);
        session.out.println("alert(\""+LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_COERCION_SYNTAX") + "\\n"+errorMessage+"\")");
        session.out.println("</script>");
      }
      catch(IOException ioe) {
        Helper.DEBUG("DicomToolbox.isSyntaxOK", "EXCEPTION: "+Helper.throwable2String(ioe));
      }
    }
    return false;
  }

  /**
   * Writes the coercion file of a device:
   * <ol>
   * <li>checks the syntax of the content via a temporary "...map.tmp" file</li>
   * <li>renames the old file if the AE title changed</li>
   * <li>writes the new file if the content differs from the previous one;
   * empty content removes the file</li>
   * </ol>
   * Returns bag of flags.
   */
  public static int writeMapping(String oldAE, String newAE, String fileContent, IMSession session) {

    // The old content is read first, from the old title's file or from getMapping's default
    // header. The new content is syntax-checked in <AE>.map.tmp, which is deleted in both
    // outcomes; a syntax error returns CHANGECOERCION and leaves the real file untouched. On a
    // title change the old file is renamed. Trimmed texts are then compared: equal content returns
    // NOTHING, while different content is written (a blank one deletes the file) and returns
    // STORESCPRESTART. fileContent must not be null.
    String directory = IMEnvBase.getEnv("DICOM_VAR")+ "/mappings/";

    // SET OLD FILE (WITH OLD AE)
    String oldFileName = directory + oldAE  + ".map";
    File oldFile       = new File(oldFileName);
    String whatIsThere = getMapping(oldAE);

    // SET NEW FILE
    String fileName = directory + newAE + ".map";
    String tmpFname = fileName + ".tmp";

    // WRITE "TEST" CONTENT
    Helper.writeTextFile(tmpFname, fileContent);

    // check syntax of the temporary file
    if (!isSyntaxOK(tmpFname,session)) {
      Helper.writeTextFile(tmpFname, null);
      return CHANGECOERCION;
    } else {
      Helper.writeTextFile(tmpFname, null);//this removes file (by null)
    }//end if contentis ok

    // IF AE CHANGED OLD FILE SHOULD BE RENAMED
    if (!(oldAE.equals(newAE)) && oldFile.exists()) {
      oldFile.renameTo(new File(fileName));
    }

    // COMPARE AND UPDATE ON CHANGE
    File f = new File(fileName);
    // A missing file reads as the default header, so posting that header unchanged writes it out
    // as a new file and still returns NOTHING.
    if (whatIsThere.trim().equals(fileContent.trim())){//nothing to do:
        if (!f.exists()) Helper.writeTextFile(fileName, fileContent);// if a device has no data file
        return NOTHING;
      }

      // content differs
      if ("".equals(fileContent.trim()))
        fileContent = null;

      // restart server
      Helper.writeTextFile(fileName, fileContent);
      return STORESCPRESTART;
  }// WRITE MAPPING()


  // writes a global coercion file (pre, post, viewer)
  // empty content removes the mapping file
  // returns bag of flags
  public static int writeMappingGlobal(String file, String fileContent, String strSide, IMSession session, boolean propagate){
    // Same steps as writeMapping for a file under mappings/global/, without the rename. When
    // propagate is set, fileName goes to DotcomToolbox.proliferateFile after the write, including
    // when blank content deleted the file.
    String whatIsThere = getMappingGlobal(file, strSide);
    String fileName = IMEnvBase.getEnv("DICOM_VAR")+ "/mappings/global/"+file+".map";
    String tmpFname = fileName + ".tmp";
    Helper.writeTextFile(tmpFname, fileContent);
    if (!isSyntaxOK(tmpFname, session)) {
      Helper.writeTextFile(tmpFname, null);//this deletes temporary file
      return CHANGECOERCION; /*this means that syntax is wrong*/
    }
    Helper.writeTextFile(tmpFname, null);//this deletes temporary file
    File f = new File(fileName);
    if(whatIsThere.trim().equals(fileContent.trim())){
      if(!(f.exists())) Helper.writeTextFile(fileName, fileContent);// if a device has no data file
      return NOTHING;
    }
    if("".equals(fileContent.trim()))
      fileContent = null;
    Helper.writeTextFile(fileName, fileContent);//this creates/removes file
    if (propagate) {
      Helper.DEBUG("viewer coercion proliferate, file: "+fileName);
      DotcomToolbox.proliferateFile(fileName);
    }
    return STORESCPRESTART;
  }

  /** Deletes all stuff in DB associated with device from Configs for
      use with <code>removeDevice</code> */
  static void deviceDeletePostProcessing(String devID) throws SQLException {
    // The provider-service deletes and the per-class target-flow deletes must run before the
    // catch-all deletes, because their row counts decide which interface config files are
    // rewritten; run afterwards they would count zero. Example: a device that only provided RepP
    // sets provReport, so only the report config is regenerated.
    String devID_ = Helper.sqlEncode(devID);
    Statement s = IMEnv.getDB().createStatement();
    boolean provOrder = 0 < s.executeUpdate("DELETE FROM "+servTbl+" WHERE DEVICE='"+devID_+"' AND SERVICE IN ('MWLP','OrdP')");
    boolean provReport = 0 < s.executeUpdate("DELETE FROM "+servTbl+" WHERE DEVICE='"+devID_+"' AND SERVICE IN ('RM_P','RepP')");
    s.executeUpdate("DELETE FROM "+servTbl+" WHERE DEVICE='"+devID_+"'");

    // Builds the same IN list that createInClause would, here the thirteen order letters, each
    // quoted and comma-separated.
    String bag = m_flowEvents.getProperty("o", "");
    boolean orderFlowRemoved = false;
    if (bag.length() > 0) {
        StringBuilder bagSb = new StringBuilder(64);
        for (char c:bag.toCharArray())
            bagSb.append(",'").append(c).append("'");
        String query = "DELETE FROM "+flowTbl+" WHERE TARGET='"+devID_+"' AND OBJTYPE IN ("+bagSb.substring(1)+")";
        Syslog.debugLog("deviceDeletePostProcessing", "order flow - target query: '"+query+"'");
        orderFlowRemoved = 0<s.executeUpdate(query);
    }
    String bagR = m_flowEvents.getProperty("r", "");
    boolean reportFlowRemoved = false;
    if (bagR.length() > 0) {
        StringBuilder bagSb = new StringBuilder(64);
        for (char c:bagR.toCharArray())
            bagSb.append(",'").append(c).append("'");
        String query = "DELETE FROM "+flowTbl+" WHERE TARGET='"+devID_+"' AND OBJTYPE IN ("+bagSb.substring(1)+")";
        Syslog.debugLog("deviceDeletePostProcessing", "report flow - target query: '"+query+"'");
        reportFlowRemoved = 0<s.executeUpdate(query);
    }
    // Removes the remaining flows, including those where the device was the source.
    s.executeUpdate("DELETE FROM "+flowTbl+" WHERE SOURCE='"+devID_+"' OR TARGET='"+devID_+"'");

    Syslog.debugLog("deviceDeletePostProcessing",
        "Device "+devID_+": Order[provider:"+provOrder
        +",target:"+orderFlowRemoved+"] Report[provider:"+provReport
        +",target:"+reportFlowRemoved+"]");
    // A config file is regenerated only for a class the device took part in, as provider or as
    // target.
    if (provReport || reportFlowRemoved) {
      String fname = IMEnvBase.getEnv("IFACE_REPORT_CONFIG_FILE");
      Helper.writeTextFile(fname, getIfaceConfig(REPORT));
    }

    if (provOrder || orderFlowRemoved) {
      String fname = IMEnvBase.getEnv("IFACE_ORDER_CONFIG_FILE");
      Helper.writeTextFile(fname, getIfaceConfig(ORDER));
    }
  }

  /**
   * Checks that sourceFile is uploaded on the server.
   * If yes then replace targetFile by sourceFile.
   * @param sourceFile -  full path to the uploaded file
   * @param targetFile -  full path to the file to be replaced
   * @return           -  false if the content has not changed, true otherwise
   */
  public static boolean changeFileIfUploaded(String sourceFile, String targetFile)
  {
    // A null path, or an empty or unreadable upload, returns false and leaves the target
    // untouched. Otherwise the upload is moved onto the target with renameTo. The result tells
    // whether the content differs from what the target held, and a target that reads as null
    // counts as changed.
    Helper.DEBUG("DicomToolbox.changeFielIfUploaded", "sourceFielName=" + sourceFile + ", targetFielName=" + targetFile);
    if (sourceFile == null)
        return false;

    String content      = Helper.readTextFile(sourceFile);
    Helper.DEBUG("DicomToolbox.changeFielIfUploaded", "content is " + content);
    String targetFileValue;
    if(content == null || "".equals(content))return false;
    targetFileValue = Helper.readTextFile(targetFile);
    File src = new File(sourceFile); // this file has been just uploaded and is moved to target
    File dst = new File(targetFile);

    src.renameTo(dst);

    return !content.equals(targetFileValue);
  }

  /** Processes DICOM printer configuration.
      if fileContent equals null, the file is deleted */
  public static void setDicomPrinterCfg(String fileContent) {
    // Strips every '\r', turning CRLF line ends into LF. A null value skips this step and is
    // passed on, so the file is deleted.
    if(fileContent!=null){//remove carriage return characters
        String temp = "";
        for(int i=0; i < fileContent.length();i++){
          if(fileContent.charAt(i) != '\r') temp += fileContent.charAt(i);
        }
        fileContent = temp;
      }
      Helper.writeTextFile(IMEnvBase.getEnv("DCMTK_VAR")+"/printer.cfg", fileContent);
  }

  /** Finds DICOM device by ID. Returns its type or <code>null</code> if
      nothing is found */
  public static DeviceType getType(String devID) throws SQLException {
    // Looks up TYPE by ID and maps the letter back to a DeviceType. No row, or an unknown letter,
    // gives null, which editDevice and the flow methods treat as "no such device".
    ResultSet R1
        = queryWith("select TYPE from "+IMEnvBase.getEnv("TARGETTBL")+" where ID=?", devID);
    return R1.first() ? DeviceType.getByCodeStr(R1.getString("TYPE")) : null;
  }

  /** Runs a query with a single string parameter */
  private static ResultSet queryWith(String sql, String value) throws SQLException {
    // Used for SQL with exactly one '?' placeholder, which is bound to value.
    PreparedStatement ps = IMEnv.getDB().prepareStatement(sql);
    ps.setString(1, value);
    return ps.executeQuery();
  }

  /** Finds DICOM device by ID. Returns the value for the specified
      field or <code>null</code> if nothing is found */
  public static String getDeviceProperty(String deviceID, String property) throws SQLException {
    // property goes into the SQL text as a column name and is read back under that label, so it
    // must be a column of the target table.
    ResultSet R1
        = queryWith("select "+property+" from "+IMEnvBase.getEnv("TARGETTBL")+" where ID=?", deviceID);
    return R1.first() ? R1.getString(property) : null;
  }

  /** Removes device and its configuration. Returns bag of flags */
  public static int removeDevice(String devID) throws SQLException {
    // The device row is deleted first, so writeHL7Cfg below no longer lists the device. Every
    // removal returns RECOLLECTDOTCOM | TASKDRESTART (96). HL7 devices also lose their services,
    // flows and VMD file and add HL7RESTART (104). Work stations keep their service and flow rows
    // and return 96. All other types, including an ID without a type, clean up services and flows
    // and add STORESCPRESTART (97).
    String devID_ = Helper.sqlEncode(devID);//ID/AET
    DeviceType devType = getType(devID);
    int resTsk = RECOLLECTDOTCOM | TASKDRESTART;// restart/update dotcom info

    IMEnv.getDB().createStatement().executeUpdate("DELETE FROM "+IMEnvBase.getEnv("TARGETTBL")+" WHERE ID='"+devID_+"'");

    if(devType == DeviceType.HL7){
      deviceDeletePostProcessing(devID);//remove services and its workflow configurations
      writeHL7Cfg();//generate new config file
      //------------remove VMD file
      (new File(IMEnvBase.getEnv("HL7_VMD_DIR")+"/"+devID+".vmd")).delete();

      resTsk = resTsk | HL7RESTART;
    } else if (devType != DeviceType.WORK_STATION){
      deviceDeletePostProcessing(devID);//remove services and its workflow configurations

      resTsk = resTsk | STORESCPRESTART;
    }

    return resTsk;
  }//remove_device()

  /** Completely adds device information to DB. */
  public static DeviceType addDevice(IMSession session, String ID, String IP, String port, DeviceType deviceType, 
  							String protocol,String categoryID) throws IMGeneralException, SQLException{
    // The five connection limits are passed as "", which checkData accepts, so only ID, host and
    // port are validated here.
    String dataErrors = checkData(ID,IP,port,"","","","","");//ip/name is also checked
    if(!"".equals(dataErrors)){
      throw new IMGeneralException(dataErrors, "imadmin/dicom.jsp","DICOM device setting Error",null);
    }

    PreparedStatement NX = null;//--> devices..
    Statement Sx = IMEnv.getDB().createStatement();
    String tn = IMEnvBase.getEnv("TARGETTBL");
    ResultSet R;


    // Only the first stored parent is compared. Adding a parent with that parent's own ID passes
    // here but then fails the unique-ID check below.
    if(deviceType == DeviceType.PARENT){   // Can't add another parent.
      R = Sx.executeQuery("SELECT ID from "+tn+" WHERE TYPE='P'");
      if(R.next()) {
        if(!(ID.equals(R.getString("ID")))){
          throw new IMGeneralException(LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_PARENT_DEVICE"),"imadmin/dicom.jsp",LocalizedMessage.getSimpleMessage("GENERAL_DICOM_DEVICE_SETTING"),null);
        }
      }//else ok
    }
     
    // The licence limit compares CTDeviceCount from the session with the number of type 'D' rows.
    // A missing or non-numeric variable leaves max at 0, meaning no limit; with max 5 and five
    // devices stored, the sixth is refused. Errors while reading the count are swallowed, so it
    // counts as 0.
    if (deviceType == DeviceType.DICOM) { // check DICOM device licence
      int max = 0, dicLicNo = 0;
      // get number of DICOM devices
      R = Sx.executeQuery("SELECT COUNT(*) FROM "+tn+" WHERE TYPE='D'");
      if(R.next()){
        try {
          dicLicNo = R.getInt("COUNT(*)");
        } catch (Throwable t) {}
      }
      // get limit
      try{ max = Integer.parseInt(session.sessionVariables.getProperty("CTDeviceCount"));}
      catch(Throwable t){
        // Session variable not set, or set to incompatible value
      }
      if(max != 0 && max <= dicLicNo) {
        Format format[] = {null, null};
        Object[] arguments = {max, IMEnvBase.getEnv("COMP_NAME")};
        throw new IMGeneralException(LocalizedMessage.getCompoundMessage("EXCEPTION_DICOMTOOLBOX_NO_LICENSE_EXCEEDED", format, arguments, true),"imadmin/dicom.jsp",LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_ADD_DEVICE"), null);
      }
    } else if (deviceType == DeviceType.HL7 || deviceType == DeviceType.VIEWER || deviceType == DeviceType.WORK_STATION) {
		// These types are always stored with protocol "T", whatever was posted.
		protocol = "T";
	} 
    
	// IDs are unique across all device types, not per type.
	if(queryWith("SELECT ID FROM "+tn+" WHERE ID=?", ID).next()){
      throw new IMGeneralException(LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_ID_UNIQUE"),"imadmin/dicom.jsp",LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_ADD_DEVICE"),null);
    }

    String cmd = "INSERT INTO "+tn+" (ID,HOST,HOSTNAME,PORT,TYPE,PROTOCOL,CATEGORYID) VALUES ";
    InetAddress ia = null;

    // The host must resolve: HOST stores the resolved address and HOSTNAME the text as entered.
    try {ia = InetAddress.getByName(IP);}
    catch(Throwable t){
      throw new IMGeneralException(LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_UNKNOWN_HOST_ADDING"),"imadmin/dicom.jsp",LocalizedMessage.getSimpleMessage("GENERAL_DICOM_DEVICE_SETTING"),null);
    }

    String hostAddress = ia.getHostAddress();

    cmd += "(?,?,?,?,?,?,?)";

    PreparedStatement IN = IMEnv.getDB().prepareStatement(cmd);
    IN.setString(1, ID);
    IN.setString(2, hostAddress);
    IN.setString(3, IP);
    IN.setString(4, port);
    IN.setString(5, deviceType.getCodeStr());
    IN.setString(6, protocol);
    IN.setString(7, categoryID);
    IN.executeUpdate();
    // Rewritten after the insert so the new HL7 device appears in the HL7 config.
    if(deviceType == DeviceType.HL7) writeHL7Cfg();

    // add predefined services
    EnumSet<DICOMService> mandatorySOP = deviceType.getMandatoryServices();
    // Inserts the type's mandatory services, for example StrU, StrP, QR_U and AFwd for a parent.
    // The set is empty for DICOM, HL7, viewer and work station types.
    if (!mandatorySOP.isEmpty()) {
      String tblName = IMEnvBase.getEnv("DEVSERVTBL");
      NX = IMEnv.getDB().prepareStatement("INSERT INTO "+tblName+" (DEVICE,SERVICE) VALUES (?,?)");
      NX.setString(1, ID);
      for (DICOMService svc : mandatorySOP) {
          NX.setString(2, svc.getServiceCode());
          NX.executeUpdate();
      }
    }
      return deviceType;
  }

  /** Returns an AE title of the PBUILDER family that is not yet used
      on the given host ("PBUILDER", "PBUILDER0", ...) */
  public static String getAeFor(String IP) {
    // Collects the AE titles used on the host, ignoring types 'H' and 'W'. Returns "PBUILDER" when
    // it is free, otherwise the first free PBUILDER<n> counting from 0; with PBUILDER and
    // PBUILDER0 taken, the result is "PBUILDER1". A database error falls back to "PBUILDER".
    try {
      //--- GET ALL AE TITLES OF THE HOST:
      ResultSet R1
          = queryWith("select AE from "+IMEnvBase.getEnv("TARGETTBL")+" where HOST=? AND TYPE NOT IN ('H', 'W')", IP);
      Set<String> allAes = new HashSet<String>();
      while (R1.next()) {
	allAes.add(R1.getString("AE"));
      }
      if (!allAes.contains("PBUILDER"))//GOOD
	return "PBUILDER";

      int idx = 0;
      while (allAes.contains("PBUILDER"+idx))
      {
	idx++;
      }
      return "PBUILDER"+idx;
    } catch (SQLException e) { return "PBUILDER"; }
  }


  /** Searches a device by IP and Application entity title.
      Returns ID of device or null if no entry is found */
  public static String getId4IpAe(String IP, String AE) {
    try {
     // BINARY forces a byte-wise, case-sensitive comparison of AE. HL7, work station and viewer
     // rows are excluded, and the first matching ID is returned. editDevice uses this to refuse a
     // title already used on the same address.
     PreparedStatement ps
         = IMEnv.getDB().prepareStatement("select ID from "+IMEnvBase.getEnv("TARGETTBL")+" where HOST=? AND TYPE NOT IN ('H', 'W', 'V') AND BINARY AE=?");
     ps.setString(1, IP);
     ps.setString(2, AE);
     ResultSet R1 = ps.executeQuery();
      if (!R1.first()) return null;
      return R1.getString("ID");
     } catch (SQLException e) { return null; }
   }

  /** Searches a device by Application entity title and TYPE.
      Returns ID of device or null if no entry is found */
  public static String getId4Ae(String AE, String TYPE) {
    try {
     PreparedStatement ps
         = IMEnv.getDB().prepareStatement("select ID from "+IMEnvBase.getEnv("TARGETTBL")+" where  TYPE=? AND BINARY AE=?");
     ps.setString(1, TYPE);
     ps.setString(2, AE);
     ResultSet R1 = ps.executeQuery();
      if (!R1.first()) return null;
      return R1.getString("ID");
     } catch (SQLException e) { return null; }
   }

  /** Returns IP address for a host name or <code>null</code> if the host
      cannot be resolved. */
  public static String getIPFor(String host) throws IMGeneralException {
    // Resolves names and numeric addresses alike; any resolution failure returns null instead of
    // throwing.
    String addr = null;
    try {
      InetAddress ia = InetAddress.getByName(host);
      addr = ia.getHostAddress();
    } catch (Throwable t) {
      return null;
    }
    return addr;
  }

  /** Sets common fields for OPERLOG */
  static void addCommonLog(OperLogEntry log, String user,
        String deviceId, String ipHost, String port, String protocol, String deviceType, String deviceCategory) {
    // Fills the fields shared by every device-edit log entry. The other add*Log helpers add the
    // type-specific parts before log.log is called.
    log.setField(OperLogEntry.FIELD.USER,              user);
    log.setField(OperLogEntry.FIELD.DEVICE_ID,         deviceId);
    log.setField(OperLogEntry.FIELD.DEVICE_HOST,       ipHost);
    log.setField(OperLogEntry.FIELD.DEVICE_PORT,       port);
    log.setField(OperLogEntry.FIELD.DEVICE_PROTOCOL,   protocol);
    log.setField(OperLogEntry.FIELD.DEVICE_TYPE,       deviceType);
  }
  /** Sets fields for services of OPERLOG */
  static void addDicomServicesLog(OperLogEntry log, MultipartRequest mp) {
    // Values are the raw posted parameters: "on" for a ticked box, null when the box was not
    // posted.
    log.setField(OperLogEntry.FIELD.DEVICE_AUTOGET,    mp.getParameter("ds_AGet"));
    log.setField(OperLogEntry.FIELD.DEVICE_AUTORTV,    mp.getParameter("ds_ARtv"));
    log.setField(OperLogEntry.FIELD.DEVICE_AUTOFWD,    mp.getParameter("ds_AFwd"));
    log.setField(OperLogEntry.FIELD.DEVICE_UNEDIT,     mp.getParameter("ds_UnEd"));
    log.setField(OperLogEntry.FIELD.DEVICE_STORE_U,    mp.getParameter("ds_StrU"));
    log.setField(OperLogEntry.FIELD.DEVICE_STORE_P,    mp.getParameter("ds_StrP"));
    log.setField(OperLogEntry.FIELD.DEVICE_QR_U,       mp.getParameter("ds_QR_U"));
    log.setField(OperLogEntry.FIELD.DEVICE_QR_P,       mp.getParameter("ds_QR_P"));
    log.setField(OperLogEntry.FIELD.DEVICE_MWL_U,      mp.getParameter("ds_MWLU"));
    log.setField(OperLogEntry.FIELD.DEVICE_MWL_P,      mp.getParameter("ds_MWLP"));
    log.setField(OperLogEntry.FIELD.DEVICE_RESMAN_U,   mp.getParameter("ds_RM_U"));
    log.setField(OperLogEntry.FIELD.DEVICE_RESMAN_P,   mp.getParameter("ds_RM_P"));
    log.setField(OperLogEntry.FIELD.DEVICE_MITRA_P,    mp.getParameter("ds_MRep"));
    log.setField(OperLogEntry.FIELD.DEVICE_COMMIT_U,   mp.getParameter("ds_ComU"));
  }
  /** Sets fields for HL7 services of OPERLOG */
  static void addHL7ServicesLog(OperLogEntry log, MultipartRequest ml, String vmd, String AID, String FID) {
    // vmd is the name of the upload parameter, so the logged value is whatever was posted for that
    // field.
    log.setField(OperLogEntry.FIELD.DEVICE_HL7_VMD,     ml.getParameter(vmd));
    log.setField(OperLogEntry.FIELD.DEVICE_HL7_ACK,     ml.getParameter("hs_Ackn"));
    log.setField(OperLogEntry.FIELD.DEVICE_HL7_PATIENT_U,     ml.getParameter("hs_PatU"));
    log.setField(OperLogEntry.FIELD.DEVICE_HL7_PATIENT_P,     ml.getParameter("hs_PatP"));
    log.setField(OperLogEntry.FIELD.DEVICE_HL7_ORDER_U,    ml.getParameter("hs_OrdU"));
    log.setField(OperLogEntry.FIELD.DEVICE_HL7_ORDER_P,     ml.getParameter("hs_OrdP"));
    log.setField(OperLogEntry.FIELD.DEVICE_HL7_REPORT_U,     ml.getParameter("hs_RepU"));
    log.setField(OperLogEntry.FIELD.DEVICE_HL7_REPORT_P,     ml.getParameter("hs_RepP"));
    log.setField(OperLogEntry.FIELD.DEVICE_HL7_APPID,     AID);
    log.setField(OperLogEntry.FIELD.DEVICE_HL7_FACID,     FID);
  }
  /** Sets fields HL7 tail for OPERLOG
      @param error null for success*/
  static void addHL7LogTail(OperLogEntry log, String error) {
    log.setField(OperLogEntry.FIELD.DEVICE_EDIT_ERROR_MESSAGE, error);
  }
  /** Sets fields viewer tail for OPERLOG
      @param error - null for success*/
  static void addViewerLogTail(OperLogEntry log, String AE, String error) {
    log.setField(OperLogEntry.FIELD.DEVICE_AE, AE);
    log.setField(OperLogEntry.FIELD.DEVICE_EDIT_ERROR_MESSAGE, error);
  }
  /** Sets fields of OPERLOG tail DICOM.
      For Child device the redirection data is necessary */
  static void addDicomLogTail(OperLogEntry log, String AE, String redirectLocal, String redirectUrl, String childLanIP, String error) {
    // editDevice fills the redirection fields only for child devices; other callers pass null.
    log.setField(OperLogEntry.FIELD.DEVICE_AE, AE);
    log.setField(OperLogEntry.FIELD.DEVICE_REDIRECT_LOCAL, redirectLocal);
    log.setField(OperLogEntry.FIELD.DEVICE_REDIRECT_URL, redirectUrl);
    log.setField(OperLogEntry.FIELD.DEVICE_CHILD_LAN_IP, childLanIP);
    log.setField(OperLogEntry.FIELD.DEVICE_EDIT_ERROR_MESSAGE, error);
  }

  /** Verifies configuration and makes last saving of config files,
      DICOM folders and AET, then return <code>int</code> with
      RESTART/update actions. */
  public static int editDevice(IMSession session, MultipartRequest mp) throws SQLException,IMGeneralException,IOException {
    // Validates the posted form, then applies changes by device kind. For HL7 devices that means
    // the IDs and the VMD file; for work stations and viewers, the AE title. DICOM-like devices
    // get their DeviceConfig options, SOP class list, AE title, coercion mapping and child
    // redirection files. Then, unless dontWriteAE, the service checkboxes and common fields are
    // stored, and HL7 devices get a rewritten HL7 config. Every change ORs its task bits into
    // resTsk. A validation error throws IMGeneralException, possibly after earlier writes have
    // been made.
    int resTsk = NOTHING;
    Defs defs  = new Defs(session, null);
    Syslog l = new Syslog("DicomToolbox", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
    ResultSet R;
    PreparedStatement UP;

    Statement Sx  = IMEnv.getDB().createStatement();
    String tn         = IMEnvBase.getEnv("TARGETTBL");

    String devID    = mp.getParameter("p_id");
    if(devID == null) devID = "";
    if( devID.length() == 0 ) {
      throw new IMGeneralException(LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_PID_EMPTY"),"imadmin/dicom.jsp",LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_MISSING_DEVICE_ID"),null);
    }
    DeviceType devType = getType(devID);

    if(devType == null) {
        Format[] formats = {null};
        Object[] arguments = {devID};
      throw new IMGeneralException(LocalizedMessage.getCompoundMessage("EXCEPTION_DICOMTOOLBOX_NO_DEVICE_ID_EXISTS", formats, arguments, true),"imadmin/dicom.jsp",LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_INVALID_DEVICE_ID"), null);
    }

    //-------------------------Read up variables
    String ip       = mp.getParameter("p_host");
    String realIP = getIPFor(ip);
    if(realIP == null) {
        Format[] formats = {null};
        Object[] arguments = {ip};
        throw new IMGeneralException(LocalizedMessage.getCompoundMessage("EXCEPTION_DICOMTOOLBOX_UNABLE_RESOLVE_PARHOST", formats, arguments, true),"imadmin/dicom.jsp",LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_HOSTNAME_ERROR"),null);
    }

    String port     = mp.getParameter("p_port");
    String protocol = mp.getParameter("p_protocol");
    String category = mp.getParameter("p_category");
    String maxConnections = mp.getParameter("p_resourceno");
    if (maxConnections==null) {
        maxConnections="";
    }
    String maxConnectionsDicom = mp.getParameter("p_resourcenodicom");
    if (maxConnectionsDicom==null) {
        maxConnectionsDicom="";
    }
    String maxConnectionsHttp = mp.getParameter("p_resourcenohttp");
    if (maxConnectionsHttp==null) {
		maxConnectionsHttp="";
    }
    String maxConnectionsReg = mp.getParameter("p_resourcenoreg");
    if (maxConnectionsReg==null) {
		maxConnectionsReg="";
    }
    String maxConnectionsDbaseReg = mp.getParameter("p_resourcenodbasereg");
    if (maxConnectionsDbaseReg==null) {
		maxConnectionsDbaseReg="";
    }
    String vmd_dir=IMEnvBase.getEnv("HL7_VMD_DIR");

    //-------------------------Checking it all before going on
    boolean dontWriteAE = devType == DeviceType.PARENT || devType == DeviceType.CHILD;
    // Parent and child devices are written only by a session holding the "@" right. Otherwise
    // their AE title, services and common fields stay unchanged, while the per-kind steps below
    // still run.
    dontWriteAE = dontWriteAE && !session.hasRight("@");

    // Unlike addDevice, this also validates the posted connection limits; nulls were turned into
    // "" above, so empty fields pass.
    String dataErrors = checkData(devID, ip, port, maxConnections, maxConnectionsDicom, maxConnectionsHttp, maxConnectionsReg, maxConnectionsDbaseReg);
    if(!"".equals(dataErrors))
      throw new IMGeneralException(dataErrors, "imadmin/dicom.jsp",LocalizedMessage.getSimpleMessage("GENERAL_DICOM_DEVICE_SETTING"),null);

    if (devType == DeviceType.HL7) {
      // The HL7 form posts fields named after the stored ID, such as __AID<id>. Both must be
      // present, since equals is called on them.
      R = queryWith("SELECT ID,APPLICID,FACILITYID FROM "+tn+" WHERE TYPE='H' AND ID=?", devID);
      R.first();
      String devID_  = R.getString("ID");

      String AID      = mp.getParameter("__AID"+devID_);
      String FID      = mp.getParameter("__FID"+devID_);
      String rcv_aid  = R.getString("APPLICID");
      String rcv_fid  = R.getString("FACILITYID");

      // UPDATING STUFF
      if (!AID.equals(rcv_aid)) {
	Sx.executeUpdate("UPDATE "+tn+" SET APPLICID='"+Helper.sqlEncode(AID)+"' WHERE ID='"+Helper.sqlEncode(devID_)+"'");        resTsk = resTsk | HL7RESTART;
      }

      // UPDATING STUF
      if (!FID.equals(rcv_fid)) {
	Sx.executeUpdate("UPDATE "+tn+" SET FACILITYID='"+Helper.sqlEncode(FID)+"' WHERE ID='"+Helper.sqlEncode(devID_)+"'");
        resTsk = resTsk | HL7RESTART;
      }

      // The upload field is named vmd<id>, as in rowHL7Table, and its value is read as the path of
      // the uploaded file.
      if (changeFileIfUploaded(mp.getParameter("vmd"+devID_), vmd_dir+"/"+devID_+".vmd")) {
        resTsk = resTsk | HL7RESTART;
      }
      //>>> LAST LOG SPHERE
      OperLogEntry log= new OperLogEntry(OperLogEntry.LEVEL.ADMIN, "deviceedit");
      addCommonLog(log, defs.getUser(), devID, ip, port, protocol, devType.getCodeStr(), category);
      addHL7ServicesLog(log, mp, "vmd"+devID_, AID, FID);
      log.log(l, 6);
    }//if hl7
    else if (devType == DeviceType.WORK_STATION || devType == DeviceType.VIEWER) {
        String AET;
        // The title is checked and written only when it changed or nothing is stored yet; this
        // branch sets no task flag.
        AET    = mp.getParameter("__AET"+devID);
        R = queryWith("SELECT AE FROM "+tn+" WHERE TYPE!='H' AND ID=?", devID);
        R.first();
        OperLogEntry log= new OperLogEntry(OperLogEntry.LEVEL.ADMIN, "deviceedit");
        addCommonLog(log, defs.getUser(), devID, ip, port, protocol, devType.getCodeStr(), category);
       // ---------------------------------------------------------------------------------------------------------------
        if(!("".equals(R.getString("AE"))) && AET.equals(R.getString("AE"))){//---DONOTHING---AE not changed
        }
        else {
          String tmp = "";
          try {
              AET = DeviceConfig.convert2AE(AET, "Workstation ID", false);
          }
          catch (IMException e)
          {
	    addViewerLogTail(log,AET, "error in Workstation ID");
	    log.log(l, 3);//3 is ERROR
            throw new IMGeneralException(e.getMessage() + "\n", "imadmin/dicom.jsp",LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_WORKSTATIONID"),null);
          }
          // A title already used by another device of the same type is refused, and the failure is
          // logged before the throw.
          if ((tmp=getId4Ae(AET, devType.getCodeStr()))!=null) {//---CHANGEFAIL---title already used
	    addViewerLogTail(log, AET, "this title exists");
	    log.log(l, 3);//3 is ERROR
            Format formats[] = {null, null};
            String devType_lower = (devType == DeviceType.WORK_STATION ? LocalizedMessage.getSimpleMessage("tabWorkstation").toLowerCase() : LocalizedMessage.getSimpleMessage("GENERIC_VIEWER").toLowerCase());
            Object[] arguments = {devType_lower, tmp};
            throw new IMGeneralException(LocalizedMessage.getCompoundMessage("EXCEPTION_DICOMTOOLBOX_VW_EXISTS_AETITLE", formats, arguments, true), "imadmin/dicom.jsp", LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_WORKSTATIONID"), null);
          }
          //change AE title
          UP = IMEnv.getDB().prepareStatement("UPDATE "+tn+" SET AE=? WHERE ID=?");
          UP.setString(1,AET);
          UP.setString(2, devID);
          UP.executeUpdate();
          // LOGGING SUCCESS
          addViewerLogTail(log, AET, null);
	  log.log(l, 6);//6 is INFO

        }
    } else { /*DICOM-like devices*/
	//Changing the configuration options.
        DeviceConfig xc = new DeviceConfig(devID, true); //get it
        // Each setter's boolean result is used as "value changed" and adds a restart flag. These
        // options are read from session.request, not from mp. "Default" in a select becomes null,
        // which the settings table shows as following the system value.
        String newOpt = session.request.getParameter("transferSyntax");
        if (xc.setPreferredTS("Default".equals(newOpt) ? null : newOpt)) { resTsk = resTsk | STORESCPRESTART; }
        // storescuFlag is applied only when its storescuFlagCB box was ticked; otherwise null
        // clears the device override. The *CB names come from printDeviceSettingsRow.
        newOpt = null== session.request.getParameter("storescuFlagCB") ? null : session.request.getParameter("storescuFlag");
        if (xc.setStorescuFlags(newOpt)) { resTsk = resTsk | STORESCPRESTART; }
        newOpt = session.request.getParameter("caseInsensitive");
        if (xc.setCaseInsensitive(DeviceConfig.stringToDcBool(newOpt))) { resTsk = resTsk | STORESCPRESTART; }
        newOpt = session.request.getParameter("emptyMatching");
        if (xc.setEmptyMatching(DeviceConfig.stringToDcBool(newOpt))) { resTsk = resTsk | STORESCPRESTART; }
        newOpt = session.request.getParameter("removePrivateTags");
        if (xc.setRemovePrivateTags(DeviceConfig.stringToDcBool(newOpt))) { resTsk = resTsk | STORESCPRESTART; }
        // Numeric overrides follow the same pattern. An unticked box leaves UNSET, meaning the
        // system value applies. A ticked box must hold a valid number, or the edit is aborted with
        // a localized message.
        int intVar = DeviceConfig.UNSET; // use the system setting
        if (null!=session.request.getParameter("queryRetrieveLimitCB")) {
            try {
                intVar = DeviceConfig.convert2Int(session.request.getParameter("queryRetrieveLimit"), "Query/Retrieve limit", 0, Integer.MIN_VALUE);
            } catch (IMException e) {
                throw new IMGeneralException(e.getMessage() + "\n", "imadmin/dicom.jsp", LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_QR_LIMIT"), null);
            }
        }
        if (xc.setQueryRetrieveLimit(intVar)) { resTsk = resTsk | STORESCPRESTART; }
        intVar = DeviceConfig.UNSET;
        if (null!=session.request.getParameter("sendTimeoutCB")) {
            try {
                intVar = DeviceConfig.convert2Int(session.request.getParameter("sendTimeout"), "Send timeout", 0, Integer.MIN_VALUE);
            } catch (IMException e) {
                throw new IMGeneralException(e.getMessage() + "\n", "imadmin/dicom.jsp", LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_SEND_TIMEOUT"), null);
            }
        }
        if (xc.setSendTimeout(intVar)) { resTsk = resTsk | STORESCPRESTART; }
        intVar = DeviceConfig.UNSET;
        if (null!=session.request.getParameter("receiveTimeoutCB")) {
            try {
                intVar = DeviceConfig.convert2Int(session.request.getParameter("receiveTimeout"), "Receive timeout", 0, Integer.MIN_VALUE);
            } catch (IMException e) {
                throw new IMGeneralException(e.getMessage() + "\n", "imadmin/dicom.jsp", LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_RECEIVE_TIMEOUT"), null);
            }
        }
        if (xc.setReceiveTimeout(intVar)) { resTsk = resTsk | STORESCPRESTART; }
        intVar = DeviceConfig.UNSET;
        if (null!=session.request.getParameter("connectionTimeoutCB")) {
            try {
                intVar = DeviceConfig.convert2Int(session.request.getParameter("connectionTimeout"), "Connection timeout", 0, Integer.MIN_VALUE);
            } catch (IMException e) {
                throw new IMGeneralException(e.getMessage() + "\n", "imadmin/dicom.jsp", LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_CONNECTION_TIMEOUT"), null);
            }
        }
        if (xc.setConnectionTimeout(intVar)) { resTsk = resTsk | STORESCPRESTART; }
        intVar = DeviceConfig.UNSET;
        if (null!=session.request.getParameter("waitTimeoutCB")) {
            try {
                intVar = DeviceConfig.convert2Int(session.request.getParameter("waitTimeout"), "Wait timeout", 0, Integer.MIN_VALUE);
            } catch (IMException e) {
                throw new IMGeneralException(e.getMessage() + "\n", "imadmin/dicom.jsp", LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_WAIT_TIMEOUT"), null);
            }
        }
        if (xc.setWaitTimeout(intVar)) { resTsk = resTsk | STORESCPRESTART; }
        newOpt = session.request.getParameter("sendingUpdates");
        if (xc.setSendingUpdates(DeviceConfig.stringToDcBool(newOpt))) { resTsk = resTsk | STORESCPRESTART; }
        newOpt = session.request.getParameter("keepAlive");
        // Keep-alive, the HL7 report trigger and the CD writer need the task manager restart
        // rather than the DICOM server restart; passJobInfo changes request no restart.
        if (xc.setKeepAliveBetweenStudies(DeviceConfig.stringToDcBool(newOpt))) { resTsk = resTsk | TASKDRESTART; }
        newOpt = session.request.getParameter("hardEdit");
        if (xc.setHardEdit("Default".equals(newOpt) ? null : newOpt)) { resTsk = resTsk | STORESCPRESTART; }
        // Written only when the enterprise has HL7, the same condition under which the settings
        // table offers the field; the table additionally requires that this system is not DB-only.
        if (devType == DeviceType.DICOM && DotcomConfig.getConfig().hasHl7InEnterprise()) {
            // modify only if HL7 is present in enterprise
            newOpt = session.request.getParameter("triggerORU");
            if (xc.setTriggerHL7Reports(DeviceConfig.stringToDcBool(newOpt))) { resTsk = resTsk | TASKDRESTART; }
        }
        if (devType == DeviceType.DICOM) {
            newOpt = session.request.getParameter("cdWriter");
            if (xc.setCDWriterFlag(DeviceConfig.stringToDcBool(newOpt))) { resTsk = resTsk | TASKDRESTART; }
            newOpt = session.request.getParameter("passJobInfo");
            xc.setPassJobInfoFlag(DeviceConfig.stringToDcBool(newOpt));
        }
        xc.save(); // save options


        // WRITE SOP CLASS LIST
        String devSopFile=IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + devID + ".lst";
        // A ticked sopCB writes header comments plus the posted list, without carriage returns, to
        // <id>.lst.tmp. An identical result is discarded; a different one replaces the list and
        // requests a DICOM restart. An unticked sopCB removes an existing list, which also
        // requests a restart.
        newOpt = session.request.getParameter("sopCB");
        if ("on".equals(newOpt)) {
            File f1 = new File(devSopFile);
            File f2 = new File(devSopFile+".tmp");
            FileWriter fw = new FileWriter(f2);
            Format formats[] = {null};
            Object arguments[] = {devID};
            fw.write("#\n# "+LocalizedMessage.getCompoundMessage("JSPUTIL_DICOMTOOLBOX_LIST_SOP_SUPPORTED", formats, arguments, true)+"\n");
            fw.write("#\n# "+LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_GENERATE_FILE")+"\n");
            fw.write("# "+LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_USE_WEB_GUI")+"\n#\n");
            String sopClasses = session.request.getParameter("sopClasses");
            sopClasses=Helper.replace(sopClasses,"\r", "");
            fw.write(sopClasses);
            fw.close();
            if(Helper.filesAreIdentical(f1,f2)){
              f2.delete();
            } else {
              f2.renameTo(f1);
            resTsk = resTsk | STORESCPRESTART;
            }
          } else {//remove file
            File f1 = new File(devSopFile);
            if(f1.exists()){
              f1.delete();
              resTsk = resTsk | STORESCPRESTART;
            }
          }
        // >>> MAIN CYCLE
        String reprint =null;
        String oldAET    =null;
        String AET       =null;
        R = queryWith("SELECT ID, AE FROM "+tn+" WHERE TYPE!='H' AND ID=?", devID);
        R.first();
        String devID_  = R.getString("ID");
        AET    = mp.getParameter("__AET"+devID_);
        reprint ="";
        oldAET    = R.getString("AE");

        OperLogEntry log= new OperLogEntry(OperLogEntry.LEVEL.ADMIN, "deviceedit");
        addCommonLog(log, defs.getUser(), devID, ip, port, protocol, devType.getCodeStr(), category);
        addDicomServicesLog(log, mp);

        // An empty stored title always counts as a change. The new title is validated and checked
        // against devices on the resolved address. oldAET is then set to the new title, so
        // writeMapping below receives two equal titles and works only on the new title's file.
        if ("".equals(oldAET) || !AET.equals(oldAET)) {
          String tmp = "";

          try{
              AET = DeviceConfig.convert2AE(AET, "AETitle", false);
          }catch (IMException e)
          {
              addDicomLogTail(log, AET,null, null, null, "bad AETitle");
              log.log(l, 3);//3 is ERROR
              throw new IMGeneralException(e.getMessage() + "\n", "imadmin/dicom.jsp",LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_AETITLE"),null);
          }

          if((tmp=getId4IpAe(realIP, AET))!=null){//---CHANGEFAIL---IP and AE already used
            addDicomLogTail(log, AET,null, null, null, LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_AETITLE_EXISTS"));
            log.log(l, 3);//3 is ERROR
            Format formats[] ={null};
            Object[]  arguments = {tmp};
            throw new IMGeneralException(LocalizedMessage.getCompoundMessage("EXCEPTION_DICOMTOOLBOX_DEVICE_EXISTS_IP_AETITLE",formats,arguments,true),"imadmin/dicom.jsp",LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_AETITLE"),null);
          }
          oldAET=AET;
          reprint += ",AE='"+Helper.sqlEncode(AET)+"'";
          // RECOLLECTDOTCOM is set on a title change even when dontWriteAE keeps the title from
          // being stored.
          resTsk=resTsk|RECOLLECTDOTCOM;
        }
        if(!"".equals(reprint)){//update records
        if(!dontWriteAE){
          Sx.executeUpdate("UPDATE "+tn+" SET "+reprint.substring(1)+" WHERE ID='"+Helper.sqlEncode(devID_)+"'");
          resTsk = resTsk|STORESCPRESTART;
        }
        }
        String mappingContent = session.request.getParameter("content");
        // Coercion rules are written for the title in AET; a syntax error adds CHANGECOERCION
        // instead of a restart flag.
        resTsk = resTsk | writeMapping(oldAET, AET, mappingContent, session);

        if (devType == DeviceType.CHILD) {
          boolean serverLocal = "true".equals(session.request.getParameter("cRedirServerLocal"));
          String redirURL = session.request.getParameter("cRedirURL");
          if ("".equals(redirURL)) {
            redirURL = null;
          }
          String localIPs = session.request.getParameter("cRedirLocalIPs");

          // The first line is "# ServerLocal: ...", followed by "# Host: ..." when a URL was
          // given. getChildLocalIPsForm reads these marker lines back and treats the remaining
          // lines as the LAN address list.
          StringBuffer sb = new StringBuffer();
          sb.append("# ServerLocal: " + serverLocal + "\n");
          if (redirURL != null) {
            sb.append("# Host: " + redirURL + "\n");
          }
          sb.append(localIPs);

          File f = new File(IMEnvBase.getEnv("DICOM_VAR") + "/devices");
          if (!f.exists())
            f.mkdirs();
          Helper.writeTextFile(IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + devID + "_localIPs.cfg", sb.toString());
          RedirectToolbox.readConfig();

          String defRedirProt = mp.getParameter("cDefRedirProt");
          // The protocol is written to <id>.cfg only when it differs from the stored one, and the
          // redirect config is reloaded after each file change.
          if (!getDefaultRedirProtocol(devID).equals(defRedirProt)) {
            // default redirection protocol has changed
            IMProperties.setValueInFile(IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + devID + ".cfg", DEFAULTREDIRECTPROTOCOL, defRedirProt);
            RedirectToolbox.readConfig();
          }

          //
          // LOGTAIL FOR OPERLOG
          addDicomLogTail(log, AET, session.request.getParameter("cRedirServerLocal"), redirURL, localIPs, null);
          log.log(l, 6);//6 is INFO
        } else {
          //LOGTAIL FOR OPERLOG
          addDicomLogTail(log, AET, null, null, null, null);
          log.log(l, 6);//6 is INFO
        }
    }//else (DICOM-like)
    if(!dontWriteAE){
      // Services and common fields are stored after the per-kind steps; the service result adds
      // its own restart and recollect flags.
      resTsk = resTsk|processDeviceServiceCheckboxes(mp, devID);//apply services configuration

      R =queryWith("SELECT CATEGORYID, RESOURCENO, RESOURCEDICOM, RESOURCEHTTP, RESOURCEREG, RESOURCEDBASEREG FROM "+tn+" WHERE ID=?", devID);
      R.first();
      String rcv_cat_ = R.getString("CATEGORYID");
      String rcv_res_ = R.getString("RESOURCENO");
      if (rcv_res_==null) {
		  rcv_res_="";
      }
      String rcv_resdicom_ = R.getString("RESOURCEDICOM");
      if (rcv_resdicom_==null) {
		  rcv_resdicom_="";
      }
      String rcv_reshttp_ = R.getString("RESOURCEHTTP");
      if (rcv_reshttp_==null) {
		  rcv_reshttp_="";
      }
      String rcv_resreg_ = R.getString("RESOURCEREG");
      if (rcv_resreg_==null) {
		  rcv_resreg_="";
      }
      String rcv_resdbasereg_ = R.getString("RESOURCEDBASEREG");
      if (rcv_resdbasereg_==null) {
		  rcv_resdbasereg_="";
      }

      Helper.DEBUG("TODO before: "+resTsk);
      Helper.DEBUG("oldCategory:'"+rcv_cat_+"', category:'"+category+"', oldResno:'"+rcv_res_+"', resno:'"+maxConnections+"'");
      // A change to the category or to any of the five connection limits needs the task manager
      // restart. Stored nulls were mapped to "", so an unset column equals an empty field.
      if( !Helper.equals(rcv_cat_, category) ||
          !Helper.equals(rcv_res_, maxConnections) ||
          !Helper.equals(rcv_resdicom_, maxConnectionsDicom) ||
          !Helper.equals(rcv_resreg_, maxConnectionsReg) ||
          !Helper.equals(rcv_resdbasereg_, maxConnectionsDbaseReg) ||
          !Helper.equals(rcv_reshttp_, maxConnectionsHttp) ){
        // install task manager restart action if category or resources changed
        resTsk = resTsk | TASKDRESTART;
      }
      Helper.DEBUG("TODO: "+resTsk);
      //update common Config(all include)
      UP = IMEnv.getDB().prepareStatement("UPDATE "+tn+" SET PORT=?, "+
                    "HOSTNAME=?, "+
                    "PROTOCOL=?, "+
                    "CATEGORYID=?, "+
                    "RESOURCENO=?, "+
                    "RESOURCEDICOM=?, "+
                    "RESOURCEHTTP=?, "+
                    "RESOURCEREG=?, "+
                    "RESOURCEDBASEREG=?, "+
                    "HOST=? WHERE ID=?");
      UP.setString(1, port);
      // HOSTNAME keeps the posted text and HOST the resolved address, as in addDevice.
      UP.setString(2, ip);
      UP.setString(3, protocol);
      UP.setString(4, category);
      UP.setString(5, maxConnections);
      UP.setString(6, maxConnectionsDicom);
      UP.setString(7, maxConnectionsHttp);
      UP.setString(8, maxConnectionsReg);
      UP.setString(9, maxConnectionsDbaseReg);
      UP.setString(10, realIP);
      UP.setString(11, devID);
      UP.executeUpdate();
    }

    if(devType == DeviceType.HL7){//---HL7...
      // Rewritten last so that APPLICID or FACILITYID changes made above are included.
      writeHL7Cfg();
    }
    return resTsk;
  }

  // adds device; returns bag of flags
  public static int addDeviceIface(IMSession session, MultipartRequest mp) throws SQLException,IMIfaceException,IMGeneralException{
    // Requires ID, host, protocol, port and type; a missing category falls back to the WAN
    // category. type is a DeviceType letter in either case. Returns STORESCPRESTART |
    // RECOLLECTDOTCOM (65), or HL7RESTART | RECOLLECTDOTCOM (72) for HL7 devices.
    int i = NOTHING;
    String devID    = mp.getParameter("p_id");
    String ip       = mp.getParameter("p_host");
    String protocol = mp.getParameter("p_protocol");
    String port     = mp.getParameter("p_port");
    String type     = mp.getParameter("p_type");
    String category = mp.getParameter("p_category");
    if(devID == null || ip == null
    || protocol == null || port == null || type == null) {
      throw new IMIfaceException(session,LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_SPECIFY_PARAMETERS"));
    }

  	if (category == null) {
  		category=DEFAULTDEVICECATEGORY_WAN;
  		Helper.DEBUG("Category should be defined in addDeviceIface");
  	}

    DeviceType devType = DeviceType.getByCodeStr(type.toUpperCase());
    addDevice(session,devID,ip,port,devType, protocol,category);
    i = devType == DeviceType.HL7 ?
    i | HL7RESTART : i | STORESCPRESTART;
    return i | RECOLLECTDOTCOM;
  }


  // edits device; returns bag of flags
  public static int editDeviceIface(IMSession session, MultipartRequest mp) throws SQLException,IMGeneralException,IOException,IMIfaceException {
    // Interface variant of editDevice: only posted parameters change anything. Host, protocol,
    // category and port become a SET list in upstring; protocol "TCP" in any case stores "T", and
    // any other value stores "S". HL7 devices may change their application and facility IDs and
    // VMD file, other types their AE title. Then, unless dontWriteAE, services are applied through
    // processDeviceServiceCheckboxesIface and upstring is stored.
    int resTsk = NOTHING;
    Defs defs  = new Defs(session, null);
    Syslog l = new Syslog("DicomToolbox", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
    ResultSet R;

    Statement Sx  = IMEnv.getDB().createStatement();
    String tn         = IMEnvBase.getEnv("TARGETTBL");

    String devID    = mp.getParameter("p_id");

    if(devID == null || devID.length()==0)
      throw new IMIfaceException(session,LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_NO_DEVICE_SPECIFIED"));

    DeviceType devType = getType(devID);

    if(devType == null)
      throw new IMIfaceException(session,LocalizedMessage.getCompoundMessage("EXCEPTION_DICOMTOOLBOX_INVALID_DEVICE_SPECIFIED", new Format[]{null}, new Object[]{devID}, true));

    String upstring="";
    String ip=mp.getParameter("p_host");
    String realIP="";
    // realIP stays "" when no host is posted, so the AE conflict check below then searches for
    // devices with an empty HOST.
    if(ip!=null){
        realIP = getIPFor(ip);
        if(realIP == null)
            throw new IMGeneralException(LocalizedMessage.getCompoundMessage("EXCEPTION_DICOMTOOLBOX_UNABLE_RESOLVE_PARHOST", new Format[]{null}, new Object[]{ip}, true),"imadmin/dicom.jsp",LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_HOSTNAME_ERROR"),null);
        upstring +=",HOSTNAME='"+Helper.sqlEncode(ip)+"'";
        upstring +=",HOST='"+realIP+"'";
    }
	String protocol =mp.getParameter("p_protocol");
	if(protocol!=null){
		upstring+=",PROTOCOL='"+(protocol.equalsIgnoreCase("TCP")?"T":"S")+"'";
	}
	String category=mp.getParameter("p_category");
	if(category!=null){
		upstring+=",CATEGORYID='"+Helper.sqlEncode(category)+"'";
	}
    String port     = mp.getParameter("p_port");
    if(port!=null){
        upstring+=",PORT='"+Helper.sqlEncode(port)+"'";
	}

    String vmd_dir=IMEnvBase.getEnv("HL7_VMD_DIR");

    // Same rule as in editDevice: parent and child devices need the "@" right for their title,
    // services and common fields.
    boolean dontWriteAE = (devType == DeviceType.PARENT || devType == DeviceType.CHILD) && !session.hasRight("@");

    if (devType == DeviceType.HL7) {
      R = queryWith("SELECT ID,APPLICID,FACILITYID FROM "+tn+" WHERE TYPE='H' AND ID=?", devID);
      R.first();

      String AID      = mp.getParameter("p_appId");
      String FID      = mp.getParameter("p_facId");

      // UPDATING STUFF
      if (AID != null && !AID.equals(R.getString("APPLICID"))) {
			Sx.executeUpdate("UPDATE "+tn+" SET APPLICID='"+Helper.sqlEncode(AID)+"' WHERE ID='"+Helper.sqlEncode(devID)+"'");        
        resTsk = resTsk | HL7RESTART;
      }

      // UPDATING STUF
      if (FID!=null && !FID.equals(R.getString("FACILITYID"))) {
			Sx.executeUpdate("UPDATE "+tn+" SET FACILITYID='"+Helper.sqlEncode(FID)+"' WHERE ID='"+Helper.sqlEncode(devID)+"'");
        resTsk = resTsk | HL7RESTART;
      }

      if (changeFileIfUploaded(mp.getParameter("p_vmdFile"), vmd_dir+"/"+devID+".vmd")) {
	resTsk = resTsk | HL7RESTART;
      }
      //>>> LAST LOG SPHERE
      OperLogEntry log= new OperLogEntry(OperLogEntry.LEVEL.ADMIN, "deviceedit");
      addCommonLog(log, defs.getUser(), devID, ip, port, protocol, devType.getCodeStr(), category);
      addHL7ServicesLog(log, mp, "vmd"+devID, AID, FID);
      log.log(l, 6);
    } else {
        R = queryWith("SELECT ID, AE FROM "+tn+" WHERE TYPE!='H' AND ID=?", devID);

        R.first();
        String devID_  = R.getString("ID");
        String AET    = mp.getParameter("p_aetitle");
		String reprint = "";

        // A changed title is validated and refused when another device on the same address already
        // uses it; both failures are logged before the throw.
        if( AET != null && !AET.equals(R.getString("AE"))){//---AE changed
				try{
                    AET = DeviceConfig.convert2AE(AET, "AETitle", false);
    			}catch (IMException e)
    			{
					OperLogEntry log= new OperLogEntry(OperLogEntry.LEVEL.ADMIN, "deviceedit");
					addCommonLog(log, defs.getUser(), devID, ip, port, protocol, devType.getCodeStr(), category);
					addDicomServicesLog(log, mp);
					addDicomLogTail(log, AET, null, null, null, "bad AETitle");
        			log.log(l, 3);//3 is ERROR
					throw new IMGeneralException(e.getMessage() + "\n", "imadmin/dicom.jsp",LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_AETITLE"),null);
	    		}

                String tmp="";
                //check for AET duplication
                if((tmp=getId4IpAe(realIP, AET))!=null){//---FAIL---IP and AE already used
					OperLogEntry log= new OperLogEntry(OperLogEntry.LEVEL.ADMIN, "deviceedit");
					addCommonLog(log, defs.getUser(), devID, ip, port, protocol, devType.getCodeStr(), category);
					addDicomServicesLog(log, mp);
					addDicomLogTail(log, AET, null, null, null, "AETitle exists");
        			log.log(l, 3);//3 is ERROR
					Format formats[] = {null};
					Object arguments[] = {tmp};
					throw new IMGeneralException(LocalizedMessage.getCompoundMessage("EXCEPTION_DICOMTOOLBOX_DEVICE_EXISTS_IP_AETITLE", formats, arguments, true),"imadmin/dicom.jsp",LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_AETITLE"),null);
				}
				reprint+=",AE='"+Helper.sqlEncode(AET)+"'";
        }

        // The title is stored only when it changed and dontWriteAE is false.
        if(!("".equals(reprint)) && !dontWriteAE){
          Sx.executeUpdate("UPDATE "+tn+" SET "+reprint.substring(1)+" WHERE ID='"+Helper.sqlEncode(devID_)+"'");
          resTsk = resTsk|STORESCPRESTART;
        }

    }

    if(!dontWriteAE){
      resTsk = resTsk|processDeviceServiceCheckboxesIface(mp, devID);//apply services configuration

      // Common fields are stored only for writable devices, after the services.
      if(!upstring.equals(""))
        Sx.executeUpdate("UPDATE "+tn+" SET "+upstring.substring(1)+" WHERE ID='"+Helper.sqlEncode(devID)+"'");
    }

    if(devType == DeviceType.HL7){//---HL7...
      writeHL7Cfg();
    }
    return resTsk;
  }

  // ************************************* JSP outputs

  // for TODO list (restart Server, etc.)
  // writes form to confirm actions
  public static String getTodoConfirmForm(IMSession session, String message, int todoFlags){
    StringBuffer js = new StringBuffer("");
    js.append("<table border=1 width=\"100%\" cellspacing=0 cellpadding=0>\n");
    js.append("<form method=post>\n");
    js.append("<input type=hidden name=\"p_op\" value=\"todo\">\n");
    js.append("<tr><td class=BgShadow>\n");
    js.append("<BR>&nbsp;&nbsp;<font size=\"4\">").append(message).append("</font><BR>&nbsp;\n");
    js.append("</td></tr>\n");
    js.append("<tr><td class=BgShadow>\n");
    js.append("<table cellspacing=0 cellpadding=0>\n");
    for (int i=1, id=1; todoFlags>0; todoFlags>>=1, i<<=1, ++id) {
      if ((todoFlags&1)!=0)
        js.append("<tr><td><input type=checkbox name=\"p_todo_"+i+"\" value=\""+i+"\" checked=true>").append(TODONAMES[id-1]).append("</td></tr>\n");
    }

    js.append("<tr><td align=right>&nbsp;<br>");
    js.append(JSHelper.getJsInputLocalizedButton(session, "BUTTON_OK", "" ,""));
    js.append("<br>&nbsp;</td></tr></table>\n");
    js.append("</td></tr></form></table>\n");

    return js.toString();
  }


  // ************************************* JSP screens
  public static void writeRules(JspWriter stream, String title, String[][] rules) throws IOException
  {
        // The first cell of each rule is indented and prefixed with a dash, and the remaining
        // cells follow in order. Cell texts are written as given, so they may contain markup.
        stream.write("&nbsp;<B>"+title+":</B>");
        stream.write("<table width=\"100%\" border=0 cellpadding=0 cellspacing=0>\n");
        for(int i=0; i<rules.length; i++){
            stream.write("<TR class=BgMedLight valign=\"top\">\n");
            stream.write("<TD width=\"20%\" style=\"vertical-align: top; white-space: nowrap;\">&nbsp;&nbsp;&nbsp;-&nbsp;"+rules[i][0]+"</TD>");
            for (int j=1; j<rules[i].length; j++)
            {
                stream.write("<TD style=\"vertical-align: top;\">"+rules[i][j]+"</TD>");
            }
            stream.write("</TR>\n");
    }
    stream.write("</TABLE>\n");
  }

  /** Returns code for Coersion rules form */
  public static String getMappingForm(IMSession session, String devID, String formName) {
    // Per-device form: not global, full table, with the content read from the device's mapping
    // file.
    return getMappingForm(session, devID, formName, false, false, null);
  }


  /**
   * With isGlobal set, devID names the global rule set: "pre", "post", or anything else for the
   * viewer rules.
   */
  public static String getMappingForm(IMSession session, String devID, String formName, boolean isGlobal) {
    return getMappingForm(session, devID, formName, isGlobal, false, null);
  }

  /**
   * Returns code for Coersion rules form
   * @param session
   * @param devID - device ID or global mapping name (pre, post, viewer)
   * @param formName - name of form in JS
   * @param isGlobal
   * @param shortTable - false for regular use, true for use in anonymization tool
   * @param coercionFile - file to read the coercion content from when shortTable is set
   * @return
   */
  public static String getMappingForm(IMSession session, String devID, String formName, boolean isGlobal, boolean shortTable, String coercionFile) {
    // Content source: shortTable reads coercionFile, falling back to a header line if it is
    // missing. A global form maps "pre" to Preceding, "post" to Trailing and anything else to
    // Viewer, and reads mappings/global/<devID>.map. Otherwise getMapping reads
    // mappings/<devID>.map.
    String whatIsThere ="";
    String globalType="";
    if (shortTable)
    {
        whatIsThere = Helper.readTextFile(coercionFile);
        if (whatIsThere == null)
            whatIsThere = "# " + devID + " Action DICOM mapping \n";
    }
    else
    {
        if (isGlobal) {
          if ("pre".equals(devID))       globalType = "Preceding";
          else if ("post".equals(devID)) globalType = "Trailing";
          else                           globalType = "Viewer";
      whatIsThere = getMappingGlobal(devID, globalType);
    } else {
      whatIsThere = getMapping(devID);
    }
  }
    
  StringBuilder  st = new StringBuilder("<TABLE width=\"100%\" border=1 cellpadding=0 cellspacing=0 class=BgShadow>");
  st.append("<tr><td colspan=2>\n");
  if (isGlobal) {
    // The title key is built from globalType, for example
    // "JSPUTIL_DICOMTOOLBOX_PRECEDING_GLOBAL_DATA_COERCION_RULES".
    st.append("<br>&nbsp;&nbsp;<font size=4>").append(LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_"+globalType.toUpperCase()+"_GLOBAL_DATA_COERCION_RULES")).append("</font><br>&nbsp;\n");
  } else if (shortTable) {
    st.append("&nbsp;&nbsp;").append(LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_DATA_COERCION_RULES"));
  } else {
    st.append("<br>&nbsp;&nbsp;<font size=4>").append(LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_DATA_COERCION_RULES")).append("</font><br>&nbsp;\n");
  }
  st.append("</td></tr>\n");

  // A per-device form shows the preceding global rules above the editor and the trailing ones
  // below it, HTML-encoded and read-only.
  if (!isGlobal && !shortTable) {
    String globalMapping = getMappingGlobal("pre", "Preceding");
    st.append("<TR valign=\"top\">");
    st.append("<TD><font size=4>").append("&nbsp;").append(LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_PRECEDING_GLOBAL_DATA_COERCION_RULES")).append("</font></TD><TD>").append(Helper.htmlEncode(globalMapping, true, true)).append("</TD><TR>");
    st.append("<tr><td colspan=2>\n");
    st.append("&nbsp;<font size=4>");
    Format formats[] = {null};
    Object arguments[] = {devID};
    st.append(LocalizedMessage.getCompoundMessage("JSPUTIL_DICOMTOOLBOX_DATA_COERCION_RULES_FOR", formats, arguments, true));
    st.append("</font>&nbsp;\n");
    st.append("</td></tr>\n");
  } 

  st.append("<TR valign=\"top\">\n");
  st.append("<TD align=center colspan=2>\n");


  st.append("<TEXTAREA wrap=\"off\" cols=60 rows=25 name=content>"+whatIsThere+"</TEXTAREA><BR><BR>\n");
  //List of fields from database here
  String[] tables = {"Dcstudy", "Dcobject", ""};
  IMFieldManager tifm = new IMFieldManager("Dcfields", "Dctypes", tables);


  //printing them
  st.append("<SELECT name=tags>\n");
  String tmp;
  String[] allFields = tifm.getFields();
  
  // TreeSet keys of the form "header|field" sort the fields by header name, while the field name
  // keeps equal headers apart. The part after the first '|' is recovered below; for example
  // "Patient Name|PATNAME" gives "PATNAME".
  Set<String> sortedFields = new TreeSet<String>();
  
  // sort by name 
  for(int i=0; i<allFields.length; i++){
	  sortedFields.add(tifm.getHeaderName(allFields[i]) + "|" + allFields[i]);
  }
  
  Iterator<String> li = sortedFields.iterator();
  for(String currentTag; li.hasNext(); ) {
	  currentTag = li.next();
      currentTag = currentTag.substring(currentTag.indexOf('|') + 1);
      tmp = tifm.getHeaderName(currentTag);
      String dicomTag = tifm.getDicomTag(currentTag);
      String customTag = tifm.getCustomField(currentTag);
      
      // A field with a DICOM tag of at least nine characters inserts "(" + its first nine + ")". A
      // custom field inserts USER(name) and is marked [USER]. Fields with neither are left out.
      if (dicomTag != null && !"".equals(dicomTag) && dicomTag.length()>=9) {
          st.append("<OPTION value=\"("+dicomTag.substring(0,9)+")\">"+tmp);
      } else if (customTag != null && !"".equals(customTag)) {
          st.append("<OPTION value=\"USER(" + customTag + ")\">" + tmp + " [USER]");
      }
  }
  st.append("</SELECT>\n");
  //
  st.append("<a href=\"#\">");
  Properties prop = new Properties();
  // Appends the selected option's value to the textarea named content in the given form.
  prop.setProperty("onclick", "document.forms."+formName+".content.value+=document.forms."+formName+".tags.options[document.forms."+formName+".tags.selectedIndex].value; return false;");
  st.append(JSHelper.getJsLocalizedButton("BUTTON_ADD_TAG", "BUTTON_ADD_TAG_TITLE", false, prop));
  st.append("</A>\n");
  st.append("&nbsp;&nbsp;");
  //
  st.append("<A href=\"#\">");
  prop.setProperty("onclick", "window.open('/help/EPHelp/administration_pages/device_configuration/data_coercion_rules.htm', 'CoercionRules', 'menubar=no,location=no,resizable=yes,scrollbars=yes,status=yes,width=900,height=820'); return false;");
  st.append(JSHelper.getJsLocalizedButton("BUTTON_HELP", "BUTTON_HELP_SHOW_SYNTAX", false, prop));
  st.append("</A>");

  if (isGlobal) {
    st.append("&nbsp;&nbsp;");
    // Global forms get their own save link, which posts CoercionSave<devID>. The propagate box,
    // ticked by default, is offered only for the viewer rules.
    st.append("<A HREF=\"javascript:doSubmit(self.document."+formName+",'CoercionSave"+devID+"');\">");
    st.append(JSHelper.getJsLocalizedButton("BUTTON_SAVE", "ALT_TEXT_SAVE_"+globalType.toUpperCase()+"_COERCION_RULES", false)+"</A>");
    // Propagate only for viewer
    if ("viewer".equals(devID)) {
        st.append("&nbsp;<INPUT TYPE=\"CHECKBOX\" NAME=\"cPropagate\" VALUE=true CHECKED >&nbsp;" + LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_PROPAGATE"));
    }
  }
  st.append("</td></tr>");

  if (!isGlobal && !shortTable) {
    String globalMapping = getMappingGlobal("post", "Trailing");
    st.append("<TR valign=\"top\">");
    st.append("<TD><font size=4>").append("&nbsp;").append(LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_TRAILING_GLOBAL_DATA_COERCION_RULES")).append("</font></TD><TD>").append(Helper.htmlEncode(globalMapping, true, true)).append("</TD><TR>");
  }
  st.append("</TABLE>\n");

  return st.toString();    
  }

  // check box, or its read-only text ("on"/"off") when disabled
  public static String getCheckBox(String name, String value, Set<String> allValues, boolean disabled) {
	  
	  // When disabled, a ticked box becomes the text "on" plus a hidden input with the same name
	  // and value, so a submit still posts it; an unticked box becomes the text "off".
	  boolean isChecked = allValues.contains(name);
	  
	  return disabled ?
	  		  (isChecked ? "<INPUT TYPE='hidden' NAME='" +name+ "' VALUE='"+value+"'>on" : "off"):
		      ("<INPUT TYPE='CHECKBOX' NAME='" +name+ "' VALUE='"+value+"'"+(isChecked ? " checked=\"true\"" : "")+">");
  }

  public static String getAvailableFieldsForLayout(IMSession session, String layoutName, String formName, String targFldName, String ID)
  {
      // print to stream
      StringBuffer js = new StringBuffer();
      // The select is named tags<ID> so several pickers can share one form, and calculated and
      // internal fields are not offered. The Add button appends the chosen field name to the form
      // field targFldName.
      js.append("<SELECT name=tags"+ID+">\n");
      //
      IMBaseFieldManager fm = DBLayoutFactory.getDefaultFieldManager(session, layoutName);
      //
      String[] allS = fm.getFields();
      for (int i=0; i<allS.length; i++)
      {
          String aField = allS[i];
          if (!IMBaseFieldManager.staticIsCalculated(aField) && !IMBaseFieldManager.INTERNALFIELDS.contains(aField)) {
              String hName = fm.getHeaderName(aField);
              js.append("<OPTION value=\""+aField+"\">"+hName+"</OPTION>");
          }
      }
      js.append("</SELECT>\n");
      // add tag
      js.append("<A href=\"#\">");
      Properties prop = new Properties();
      prop.setProperty("onclick", "document.forms."+formName+"."+targFldName+".value+=document.forms."+formName+".tags"+ID+".options[document.forms."+formName+".tags"+ID+".selectedIndex].value; return false;");
      js.append(JSHelper.getJsLocalizedButton("BUTTON_ADD_TAG", "BUTTON_NULL", false, prop));
      js.append("</A>\n");
      return js.toString();
  }

  // prints a row: label, system value, override checkbox and device value field
  static void printDeviceSettingsRow(JspWriter out, String label, String name, String sysValue, String devValue) throws IOException {
    // Row for one overridable setting: the checkbox <name>CB marks an override, and the text field
    // <name> holds its value. Without a device value the box is unticked and the field shows the
    // system value; focusing the field ticks the box. editDevice reads the field only when the *CB
    // box was posted.
    out.print("<TR><TD>");
    out.print(label);
    out.print("</TD><TD>");
    out.print(sysValue);
    out.println("</TD>");
    out.print("<TD width=\"2%\"><INPUT TYPE=CHECKBOX NAME=\"");
    out.print(name);
    out.print("CB\"");
    if (devValue != null) {
      out.print(" CHECKED");
    }
    out.println("></TD>");
    out.print("<TD><INPUT TYPE=\"TEXT\" NAME=\"");
    out.print(name);
    out.print("\" VALUE=\"");
    out.print(devValue == null ? sysValue : devValue);
    out.print("\" onFocus=\"");
    out.print(name);
    out.println("CB.checked=true\"></TD></TR>");
  }

  // DeviceConfig.UNSET as device value means "not set"
  static void printDeviceSettingsRow(JspWriter out, String label, String name, int sysValue, int devValue) throws IOException {
    // UNSET becomes null, so the row shows the system value with the box unticked.
    printDeviceSettingsRow(out, label, name, "" + sysValue, devValue == DeviceConfig.UNSET ? null : "" + devValue);
  }

  /**
   * A null selection marks the "Default" option; otherwise the option whose value equals selected
   * is marked.
   */
  static void printOption(JspWriter out, String value, String label, String selected) throws IOException {
    out.print("<OPTION value=\"" + value + "\"");
    if (selected == null && value.equals("Default")) {
      out.print(" SELECTED");
    } else if (value.equals(selected)) {
      out.print(" SELECTED");
    }
    out.print(">");
    out.println(label);
  }

  public static void printAdditionalDicomSettingsTable(IMSession session, String devID, DeviceType devType) throws IOException, IMException {
    // Prints the device's overrides next to the system values from SystemConfig, and every select
    // or field name matches a parameter editDevice reads. Tri-state settings offer "Default",
    // "false" and "true"; Default is chosen when the device value is neither TRUE nor FALSE.
    SystemConfig sysCfg = new SystemConfig();
    DeviceConfig devCfg = new DeviceConfig(devID, true);
    // Localized yes and no, with the first letter upper case and the rest lower case; for example
    // "YES" becomes "Yes".
    String yes = LocalizedMessage.getSimpleMessage("termYES").substring(0, 1).toUpperCase() + LocalizedMessage.getSimpleMessage("termYES").substring(1).toLowerCase();
    String no  = LocalizedMessage.getSimpleMessage("termNO").substring(0, 1).toUpperCase() + LocalizedMessage.getSimpleMessage("termNO").substring(1).toLowerCase();
    session.out.println("<table width='100%' border=1 cellspacing=0 cellpadding=0 class=BgShadow>");
    session.out.print("<TR><TD colspan=4>");
    session.out.println("<br>&nbsp;&nbsp;<font size=\"4\">" + LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_ADDITIONAL_DICOM_SETTINGS") + "</font><br>&nbsp;</TD></TR>");
    session.out.print("<TR class=HeaderRow>");
    session.out.print(Helper.headerCell3D(LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_PROPERTY"), "center", 1));
    session.out.print(Helper.headerCell3D(LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_SYSTEM_SETTINGS"), "center", 1));
    session.out.print(Helper.headerCell3D(LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_CURRENT_VALUE"), "center", 2));
    session.out.println("</TR>");

    // transfer syntax
    session.out.print("<TR><TD>" + LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_TRANSFER_SYNTAX") + "</TD><TD>");
    session.out.print(DicomSrvToolbox.TRANSFER_SYNTAXES.getProperty(sysCfg.getPreferredTS()));
    session.out.print("</TD><TD>&nbsp;</TD>");
    session.out.println("<TD> <SELECT name=\"transferSyntax\">");
    String preferredTS = devCfg.getPreferredTS();
    printOption(session.out, "Default", LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_TRANSFER_SYNTAX_DEFAULT"), preferredTS);
    printOption(session.out, "xd", LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_TRANSFER_SYNTAX_SCU_DEFINED"), preferredTS);
    printOption(session.out, "xb", LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_TRANSFER_SYNTAX_P_BE_E_VR"), preferredTS);
    printOption(session.out, "xe", LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_TRANSFER_SYNTAX_P_LE_E_VR"), preferredTS);
    printOption(session.out, "xi", LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_TRANSFER_SYNTAX_P_LE_I_VR"), preferredTS);
    printOption(session.out, "xB", LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_TRANSFER_SYNTAX_O_BE_E_VR"), preferredTS);
    printOption(session.out, "xE", LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_TRANSFER_SYNTAX_O_LE_E_VR"), preferredTS);
    printOption(session.out, "xI", LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_TRANSFER_SYNTAX_O_LE_I_VR"), preferredTS);
    session.out.println("</SELECT></TD></TR>");

    printDeviceSettingsRow(session.out, LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_STORESCU_FLAG"), "storescuFlag", sysCfg.getStorescuFlags(), devCfg.getStorescuFlags());

    // case sensitivity (shown inverted: the setting is "case insensitive")
    session.out.print("<TR><TD>" + LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_CASE_SENSITIVE") + "</TD><TD>");
    // The stored setting is case-insensitive matching, while the row asks "case sensitive", so the
    // answers are inverted: a system FALSE shows yes, and option "true" is labelled no.
    session.out.print(sysCfg.getCaseInsensitive() == DeviceConfig.DcBool.FALSE ? yes : no);
    session.out.println("</TD><TD>&nbsp;</TD>");
    session.out.println("<TD><SELECT name=\"caseInsensitive\">");
    String caseSel = "Default";
    if (devCfg.getCaseInsensitive() == DeviceConfig.DcBool.FALSE) {
      caseSel = "false";
    } else if (devCfg.getCaseInsensitive() == DeviceConfig.DcBool.TRUE) {
      caseSel = "true";
    }
    printOption(session.out, "Default", LocalizedMessage.getSimpleMessage("GENERIC_DEFAULT"), caseSel);
    printOption(session.out, "true", no, caseSel);
    printOption(session.out, "false", yes, caseSel);
    session.out.println("</SELECT></TD></TR>");

    // empty matching
    session.out.print("<TR><TD>" + LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_EMPTY_MATCHING") + "</TD><TD>");
    session.out.print(sysCfg.getEmptyMatching() == DeviceConfig.DcBool.FALSE ? no : yes);
    session.out.println("</TD><TD>&nbsp;</TD>");
    session.out.println("<TD><SELECT name=\"emptyMatching\">");
    String emptySel = "Default";
    if (devCfg.getEmptyMatching() == DeviceConfig.DcBool.FALSE) {
      emptySel = "false";
    } else if (devCfg.getEmptyMatching() == DeviceConfig.DcBool.TRUE) {
      emptySel = "true";
    }
    printOption(session.out, "Default", LocalizedMessage.getSimpleMessage("GENERIC_DEFAULT"), emptySel);
    printOption(session.out, "false", no, emptySel);
    printOption(session.out, "true", yes, emptySel);
    session.out.println("</SELECT></TD></TR>");

    // remove private tags
    session.out.print("<TR><TD>" + LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_REMOVE_PRIVATE_TAGS") + "</TD><TD>");
    session.out.print(sysCfg.getRemovePrivateTags() == DeviceConfig.DcBool.TRUE ? yes : no);
    session.out.println("</TD><TD>&nbsp;</TD>");
    session.out.println("<TD><SELECT name=\"removePrivateTags\">");
    String privSel = "Default";
    if (devCfg.getRemovePrivateTags() == DeviceConfig.DcBool.FALSE) {
      privSel = "false";
    } else if (devCfg.getRemovePrivateTags() == DeviceConfig.DcBool.TRUE) {
      privSel = "true";
    }
    printOption(session.out, "Default", LocalizedMessage.getSimpleMessage("GENERIC_DEFAULT"), privSel);
    printOption(session.out, "false", no, privSel);
    printOption(session.out, "true", yes, privSel);
    session.out.println("</SELECT></TD></TR>");

    printDeviceSettingsRow(session.out, LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_QUERY_RETRIEVE_LIMIT"), "queryRetrieveLimit", sysCfg.getQueryRetrieveLimit(), devCfg.getQueryRetrieveLimit());
    printDeviceSettingsRow(session.out, LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_SEND_TIMEOUT"), "sendTimeout", sysCfg.getSendTimeout(), devCfg.getSendTimeout());
    printDeviceSettingsRow(session.out, LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_RECEIVE_TIMEOUT"), "receiveTimeout", sysCfg.getReceiveTimeout(), devCfg.getReceiveTimeout());
    printDeviceSettingsRow(session.out, LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_CONNECTION_TIMEOUT"), "connectionTimeout", sysCfg.getConnectionTimeout(), devCfg.getConnectionTimeout());
    printDeviceSettingsRow(session.out, LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_WAIT_TIMEOUT"), "waitTimeout", sysCfg.getWaitTimeout(), devCfg.getWaitTimeout());

    // sending updates
    session.out.print("<TR><TD>" + LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_SENDING_UPDATES") + "</TD><TD>");
    session.out.print(sysCfg.getSendingUpdates() == DeviceConfig.DcBool.FALSE ? no : yes);
    session.out.println("</TD><TD>&nbsp;</TD>");
    session.out.println("<TD><SELECT name=\"sendingUpdates\">");
    String updSel = "Default";
    if (devCfg.getSendingUpdates() == DeviceConfig.DcBool.FALSE) {
      updSel = "false";
    } else if (devCfg.getSendingUpdates() == DeviceConfig.DcBool.TRUE) {
      updSel = "true";
    }
    printOption(session.out, "Default", LocalizedMessage.getSimpleMessage("GENERIC_DEFAULT"), updSel);
    printOption(session.out, "false", no, updSel);
    printOption(session.out, "true", yes, updSel);
    session.out.println("</SELECT></TD></TR>");

    // association heartbeat
    session.out.print("<TR><TD>" + LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_ASSOCIATION_HEARTBEAT") + "</TD><TD>");
    session.out.print(sysCfg.getKeepAliveBetweenStudies() == DeviceConfig.DcBool.FALSE ? no : yes);
    session.out.println("</TD><TD>&nbsp;</TD>");
    session.out.println("<TD><SELECT name=\"keepAlive\">");
    String aliveSel = "Default";
    if (devCfg.getKeepAliveBetweenStudies() == DeviceConfig.DcBool.FALSE) {
      aliveSel = "false";
    } else if (devCfg.getKeepAliveBetweenStudies() == DeviceConfig.DcBool.TRUE) {
      aliveSel = "true";
    }
    printOption(session.out, "Default", LocalizedMessage.getSimpleMessage("GENERIC_DEFAULT"), aliveSel);
    printOption(session.out, "false", no, aliveSel);
    printOption(session.out, "true", yes, aliveSel);
    session.out.println("</SELECT></TD></TR>");

    // hard edit
    session.out.print("<TR><TD>" + LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_HARD_EDIT") + "</TD><TD>");
    String hardEditName = LocalizedMessage.getSimpleMessage(DicomSrvToolbox.HARDEDIT_OPTIONS.getProperty(sysCfg.getHardEdit()));
    session.out.print(hardEditName.substring(0, 1).toUpperCase() + hardEditName.substring(1).toLowerCase());
    session.out.print("</TD><TD>&nbsp;</TD>");
    session.out.println("<TD> <SELECT name=\"hardEdit\">");
    String hardEdit = devCfg.getHardEdit();
    if (hardEdit == null) {
      hardEdit = "Default";
    }
    printOption(session.out, "Default", LocalizedMessage.getSimpleMessage("GENERIC_DEFAULT"), hardEdit);
    printOption(session.out, "AUTO", LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_HARD_EDIT_AUTO"), hardEdit);
    printOption(session.out, "NO", no, hardEdit);
    printOption(session.out, "YES", yes, hardEdit);
    session.out.println("</SELECT></TD></TR>");

    if (devType == DeviceType.DICOM && DotcomConfig.getConfig().hasHl7InEnterprise() && !DotcomConfig.selfDevice().isDbOnly()) {
      session.out.print("<TR><TD>" + LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_TRIGGER_HL7_REPORT") + "</TD><TD>");
      session.out.print(sysCfg.getTriggerHL7Reports() == DeviceConfig.DcBool.FALSE ? no : yes);
      session.out.println("</TD><TD>&nbsp;</TD>");
      session.out.println("<TD><SELECT name=\"triggerORU\">");
      String oruSel = "Default";
      if (devCfg.getTriggerHL7Reports() == DeviceConfig.DcBool.FALSE) {
        oruSel = "false";
      } else if (devCfg.getTriggerHL7Reports() == DeviceConfig.DcBool.TRUE) {
        oruSel = "true";
      }
      printOption(session.out, "Default", LocalizedMessage.getSimpleMessage("GENERIC_DEFAULT"), oruSel);
      printOption(session.out, "false", no, oruSel);
      printOption(session.out, "true", yes, oruSel);
      session.out.println("</SELECT></TD></TR>");
    }
    if (devType == DeviceType.DICOM) {
      session.out.print("<TR><TD>" + LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_CD_WRITER") + "</TD><TD>");
      session.out.print(sysCfg.getCDWriterFlag() == DeviceConfig.DcBool.FALSE ? no : yes);
      session.out.println("</TD><TD>&nbsp;</TD>");
      session.out.println("<TD><SELECT name=\"cdWriter\">");
      String cdSel = "Default";
      if (devCfg.getCDWriterFlag() == DeviceConfig.DcBool.FALSE) {
        cdSel = "false";
      } else if (devCfg.getCDWriterFlag() == DeviceConfig.DcBool.TRUE) {
        cdSel = "true";
      }
      printOption(session.out, "Default", LocalizedMessage.getSimpleMessage("GENERIC_DEFAULT"), cdSel);
      printOption(session.out, "false", no, cdSel);
      printOption(session.out, "true", yes, cdSel);
      session.out.println("</SELECT></TD></TR>");

      session.out.print("<TR><TD>" + LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_PASS_JOB_INFO") + "</TD><TD>");
      session.out.print(sysCfg.getPassJobInfoFlag() == DeviceConfig.DcBool.TRUE ? yes : no);
      session.out.println("</TD><TD>&nbsp;</TD>");
      session.out.println("<TD><SELECT name=\"passJobInfo\">");
      String jobSel = "Default";
      if (devCfg.getPassJobInfoFlag() == DeviceConfig.DcBool.TRUE) {
        jobSel = "true";
      }
      if (devCfg.getPassJobInfoFlag() == DeviceConfig.DcBool.FALSE) {
        jobSel = "false";
      }
      printOption(session.out, "Default", LocalizedMessage.getSimpleMessage("GENERIC_DEFAULT"), jobSel);
      printOption(session.out, "false", no, jobSel);
      printOption(session.out, "true", yes, jobSel);
      session.out.println("</SELECT></TD></TR>");
    }

    // supported storage SOP classes: system list and device list
    session.out.println("<TR><TD>" + LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_SUPPORTED_STORAGE_SOP_CLASSES") + "</TD>");
    // The system list comes from DICOM_VAR, or else from the copy under DICOM_HOME/cfg, and blank
    // and '#' lines are skipped. Disabled selects are not submitted, so only sopCB and the hidden
    // sopClasses field, which starts empty, reach editDevice.
    session.out.println("<TD><select name=\"systemSOP\" multiple size=10 disabled>");
    String devSopFile = IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + devID + ".lst";
    boolean hasDevSop = new File(devSopFile).exists();
    String sysSopFile = IMEnvBase.getEnv("DICOM_VAR") + "/storageSOPClasses.lst";
    if (!new File(sysSopFile).exists()) {
      sysSopFile = IMEnvBase.getEnv("DICOM_HOME") + "/cfg/storageSOPClasses.lst";
    }
    if (new File(sysSopFile).exists()) {
      String[] lines = Helper.readTextFile(sysSopFile).split("\n");
      for (int i = 0; i < lines.length; i++) {
        if (!"".equals(lines[i]) && !lines[i].startsWith("#")) {
          session.out.print("<option value=\"" + lines[i].trim() + "\">");
          session.out.print(lines[i].trim());
          session.out.println("</option>");
        }
      }
    }
    session.out.println("</select></TD>");
    session.out.println("<TD><INPUT TYPE=\"CHECKBOX\" NAME=\"sopCB\" VALUE=\"on\"");
    if (hasDevSop) {
      session.out.println(" checked");
    }
    session.out.println(">\n<INPUT TYPE=\"HIDDEN\" NAME=\"sopClasses\" VALUE=\"\"></TD>");
    session.out.println("<TD nowrap><select name=\"deviceSOP\" multiple size=10 disabled>");
    if (hasDevSop) {
      String[] lines = Helper.readTextFile(devSopFile).split("\n");
      for (int i = 0; i < lines.length; i++) {
        if (!"".equals(lines[i]) && !lines[i].startsWith("#")) {
          session.out.print("<option value=\"" + lines[i].trim() + "\">");
          session.out.print(lines[i].trim());
          session.out.println("</option>");
        }
      }
    }
    session.out.println("</select>");
    session.out.println("<A href=\"javascript:openSopClassEditWindow('" + devID + "')\">" + Button.getJsImage(session, "editColumns", 24, 24, "") + "</A>");
    session.out.println("</TD>");
    session.out.println("</TR></table>");
    session.out.flush();
  }

  /**
   * Without the "@" right, the table is shown without a form and every box appears as "on"/"off"
   * text. Rows are LOCAL plus the devices providing RM_P or RepP; columns are the devices
   * requesting RM_U or RepU. An HL7 column splits into preliminary (P) and final (F) boxes, and
   * any other column holds one D box. colspan counts these columns for the Save row.
   */
  public static String getReportWorkflowForm(IMSession ses) throws SQLException
  {
    // check privileges
    boolean disabled =  ses.regRights.indexOf("@") == -1;
    //
    Set<String> flags = getCheckedWorkflowBoxes(REPORT);
    //
    StringBuffer js = new StringBuffer("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0 width=\"100%\" class=BgShadow>\n");
    js.append("<tr><td><br>&nbsp;&nbsp;<font size=\"4\">").append(LocalizedMessage.getSimpleMessage("IMADMIN_DICOM_REPORT_FLOW")).append("</font><br>&nbsp;</td></tr>\n");
    js.append("<tr><td>\n");
    //
    if (!disabled) js.append("<FORM NAME='wfReport' METHOD='POST'>\n");
    // get all servers
    js.append("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0>\n");
    String prv[][] = deviceCanServe("RM_P,RepP", true);
    int    cls     = prv.length;
    String req[][] = deviceCanServe("RM_U,RepU", false);
    int    rls     = req.length;
    // PRINT A TABLE HEADER
    int colspan = 0;
    js.append("<TR class=HeaderRow>");
    js.append(Helper.headerCell3D(" "+LocalizedMessage.getSimpleMessage("GENERIC_FROM")+" \\ "+LocalizedMessage.getSimpleMessage("GENERIC_TO")+" ", "center", 1));
    // for all requesters
    for (int i=0; i<rls; i++) {
      if ("H".equals(req[i][1])){
        js.append(Helper.headerCell3D(" "+req[i][0]+" ", "center", 2));
        colspan += 2;
      } else {
        js.append(Helper.headerCell3D(" "+req[i][0]+" ", "center", 1));
        colspan += 1;
      }
    }
    js.append("</TR>");
    // printing HL7/DICOM links
    js.append("<TR class=HeaderRow>");
    js.append(Helper.headerCell3D(" "));

    for (int i=0; i<rls; i++) {
	if ("H".equals(req[i][1])){
	    // HL7 has two columns
	    js.append(Helper.headerCell3D(" "+LocalizedMessage.getSimpleMessage("GENERIC_PRELIM")+" ", "center", 1));
	    js.append(Helper.headerCell3D(" "+LocalizedMessage.getSimpleMessage("GENERIC_FINAL")+" ", "center", 1));
	} else js.append(Helper.headerCell3D(" DIMSE-N ", "center", 1));
    }
    
    js.append("</TR>");
    // for all providers create a row
    for (int i=0; i<cls; i++) {
      String PRV=Helper.encodeByRty(prv[i][0]);

		js.append("<TR><TD>").append(prv[i][0]).append("</TD>");
	  for (int j=0; j<rls; j++) {
        String REQ=Helper.encodeByRty(req[j][0]);
        js.append("<TD align='center'>");

		// no flow from a device to itself
        if (prv[i][0].equals(req[j][0])) { js.append("&nbsp;");
		  // A device never flows to itself, so its cell stays blank. An HL7 device also gets a
		  // second blank cell so the row keeps its width.
		  if ("H".equals(prv[i][1])){
			  // HL7 has two columns
			  js.append("</TD><TD align='center'>");
			  js.append("&nbsp;");
		  }
        } else if ("H".equals(req[j][1])) {
          // Box names match getCheckedWorkflowBoxes and processWFTable: event letter, encoded
          // provider, 'X', encoded requester.
          js.append(getCheckBox("P" + PRV + "X" + REQ, "on", flags, disabled));
		  js.append("</TD><TD align='center'>");
          js.append(getCheckBox("F" + PRV + "X" + REQ, "on", flags, disabled));
		} else {
          js.append(getCheckBox("D" + PRV + "X" + REQ, "on", flags, disabled));
		}
		js.append("</TD>");
	  }// for()
	js.append("</TR>");
    }
    // THE END...
    if (!disabled) {
      js.append("<INPUT TYPE=\"HIDDEN\" NAME=\"p_op\">\n");
      js.append("<TR><TD colspan="+(colspan+1)+" align=right>\n");
      js.append("<A HREF=\"javascript:doSubmit(self.document.wfReport,'wfRep');\" onMouseOver=\"window.status='Set Report Workflow'; return true\">"+JSHelper.getJsLocalizedButton("BUTTON_SAVE", "ALT_TEXT_SET_REPORT_WORKFLOW", false)+"</a>&nbsp;&nbsp;\n");
      js.append("</TD></TR>\n");
    }
    js.append("</TABLE>\n");
    if (!disabled) { js.append("</FORM>\n"); }
    js.append("</td>\n");
    js.append("</tr>\n");
    js.append("</table>\n");
    return js.toString();
  }

  /**
   * Same layout as the report form, with three differences. Providers offer MWLP or OrdP and
   * requesters OrdU. Each HL7 requester has one column per order event letter, thirteen in all,
   * headed by JSPUTIL_DICOMTOOLBOX_ORDER_<letter>. Non-HL7 requesters get no header column, only
   * one blank body cell.
   */
  public static String getOrderWorkflowForm(IMSession ses) throws SQLException
  {
    // check privileges
    boolean disabled =  ses.regRights.indexOf("@") == -1;
    //
    Set<String> flags = getCheckedWorkflowBoxes(ORDER);
    //
    StringBuffer js = new StringBuffer("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0 width=\"100%\" class=BgShadow>\n");
    js.append("<tr><td><br>&nbsp;&nbsp;<font size=\"4\">").append(LocalizedMessage.getSimpleMessage("IMADMIN_DICOM_ORDER_FLOW")).append("</font><br>&nbsp;</td></tr>\n");
    js.append("<tr><td>\n");
    //
    if (!disabled) js.append("<FORM NAME='wfOrder' METHOD='POST'>\n");
     // get all servers
    js.append("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0>\n");
    String prv[][]     = deviceCanServe("MWLP,OrdP", true);
    int    cls        = prv.length;
    String req[][]     = deviceCanServe("OrdU",      false);
    int    rls        = req.length;
    String fields     = m_flowEvents.getProperty("o");
    int    ls         = fields.length();
    // PRINT A TABLE HEADER
    int colspan = 0;
    js.append("<TR class=HeaderRow>");
    js.append(Helper.headerCell3D(" "+LocalizedMessage.getSimpleMessage("GENERIC_FROM")+" \\ "+LocalizedMessage.getSimpleMessage("GENERIC_TO")+" ", "center", 1));
    for (int i=0; i<rls; i++) {
      if ("H".equals(req[i][1])){
        js.append(Helper.headerCell3D(" "+req[i][0]+" ", "center", ls));
        colspan += ls;
      }
    }

    js.append("</TR>");
    // printing HL7 event links
    js.append("<TR class=HeaderRow>");
    js.append(Helper.headerCell3D(" "));
    for (int i=0; i<rls; i++)

       if ("H".equals(req[i][1]))
            for(int l=0; l<ls; l++)
                js.append(Helper.headerCell3D(" "+LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_ORDER_"+fields.charAt(l))+" ", "center", 1));

    js.append("</TR>");
    // for all prv create a row
    for (int i=0; i<cls; i++) {
      String PRV=Helper.encodeByRty(prv[i][0]);

		js.append("<TR><TD>").append(prv[i][0]).append("</TD>\n");
	  for (int j=0; j<rls; j++) {
        String REQ=Helper.encodeByRty(req[j][0]);

		// no flow from a device to itself
        if (prv[i][0].equals(req[j][0])) {
          // For an HL7 device, the self cells are blanked in every event column.
          if ("H".equals(prv[i][1])) {
            for(int l=0; l<ls; l++)
              js.append(" <TD align='center'>").append("&nbsp;</TD>\n");
            js.append("\n");
          }
        } else if ("H".equals(req[j][1])) {
          for(int l=0; l<ls; l++) {
            char event = fields.charAt(l);
            js.append(" <TD align='center'>");
            js.append(getCheckBox(event + PRV + "X" + REQ, "on", flags, disabled));
            js.append("</TD>\n");
          }
          js.append("\n");
        }
		else js.append("<TD align='center'>").append("&nbsp;</TD>\n");
      }
      js.append("</TR>\n");
    }
    // THE END...
    if (!disabled) {
      js.append("<INPUT TYPE=\"HIDDEN\" NAME=\"p_op\">\n");
      js.append("<TR><TD colspan=").append(colspan+1).append(" align=right>\n");
      js.append("<A HREF=\"javascript:doSubmit(self.document.wfOrder,'wfOrd');\" onMouseOver=\"window.status='Set Order Workflow'; return true\">"+JSHelper.getJsLocalizedButton("BUTTON_SAVE", "ALT_TEXT_SET_ORDER_WORKFLOW", false)+"</a>&nbsp;&nbsp;\n");
      js.append("</TD></TR>\n");
    }
    js.append("</TABLE>\n");
    if (!disabled) { js.append("</FORM>\n"); }
    js.append("</td></tr></table>\n");
    return js.toString();
  }

  public static String getChildLocalIPsForm(IMSession session, String deviceID, String masterServerName) {

    // Splits the stored file into its parts. A "# Host:" line gives the redirect URL, with
    // substring(8) skipping "# Host: ". The "# ServerLocal:" line is dropped. All other lines,
    // trimmed, refill the LAN list. A missing file leaves both parts empty.
    String localIPs = Helper.readTextFile(IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + deviceID + "_localIPs.cfg");
    String redirURL = "";
    StringBuffer localIPs2 = new StringBuffer("");
    if (localIPs != null) {
      StringTokenizer st = new StringTokenizer(localIPs, "\n");

      while (st.hasMoreTokens()) {
        String line = st.nextToken().trim();

        if (line.startsWith("# Host:")) {
          redirURL = line.substring(8).trim();
          continue;
        }
        if (line.startsWith("# ServerLocal:"))
          continue;

        localIPs2.append(line + "\n");
      }
    }

    StringBuffer st = new StringBuffer("<TABLE width=\"100%\" border=1 cellpadding=0 cellspacing=0>");
    st.append("<tr><td class=BgShadow colspan=3>\n");
    st.append("<br>&nbsp;&nbsp;<font size=4>").append(LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_REDIRECTION_SETTINGS")).append("</font><br>&nbsp;\n");
    st.append("</td></tr>\n");
    st.append("<tr><td class=BgShadow>\n");
    st.append("<nobr>" + LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_REDIRECTION_URL") + ": <input type=text name='cRedirURL' value='" + Helper.htmlEncode(redirURL) + "'></nobr></td>\n");

    // build list of example
    String serverIP = IMEnvBase.getEnv("SERVERIP");
    String lanIPFormatExample1 = "192.168.1.*&nbsp;or&nbsp;192.168.1.0/24<BR>\n";

    // The format hint uses this server's own network: an address a.b.c.d shows "a.b.c.*" or
    // "a.b.c.0/24". Without a dot, the fixed example stays.
    int i = serverIP.lastIndexOf(".");
    if (i != -1) {
      String prefix = serverIP.substring(0, i) + ".*&nbsp;or&nbsp;";
      lanIPFormatExample1 = prefix + serverIP.substring(0, i) + ".0/24<BR>\n";
    }
    // build text
    st.append("<TD class=BgMedLight>" + LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_LAN_IP_CHILD") + "<BR><FONT size=-1><I>" + LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_FORMATS").toLowerCase() + ":<BR>" + lanIPFormatExample1 + "</I></FONT></TD>\n");

    st.append("<TD class=BgMedLight>\n");
    st.append("<TEXTAREA name=\"cRedirLocalIPs\" cols=25 rows=5>" + Helper.htmlEncode(localIPs2.toString()) + "</TEXTAREA>\n");
    st.append("<br><a href=\"JavaScript:previewIPs(document.dcmForm.cRedirLocalIPs.value)\">" + JSHelper.getJsLocalizedButton("BUTTON_TEST", "BUTTON_NULL", false) + "</a></td></tr>");

    // https is preselected only when the stored default protocol is exactly "https".
    boolean isHTTPS = "https".equals(getDefaultRedirProtocol(deviceID));

    st.append("<tr><td class=BgShadow>" + LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_DEFAULT_REDIRECTION_RULE") + ": <select name=cDefRedirProt><option value=\"http\">http</option><option value=\"https\"" + (isHTTPS ? " selected" : "") + ">https</option></select>://" + masterServerName + "</td><td class=BgMedLight colspan=2><i>*.*.*.*</i></td></tr>");

    st.append("</Table>\n");

    return st.toString();
  }

  public static void doTasks(IMSession session, int todoFlags) throws IOException {
    // Runs the handled tasks in this order: DICOM, HL7 and task manager restarts, then the
    // recollect. Each handled bit is subtracted. Any bit left afterwards, such as the workflow
    // config or CHANGECOERCION bits, is logged as an error and raises RuntimeException. Example:
    // 97 runs the DICOM restart, the task manager restart and the recollect, then returns; 16
    // throws. The same log entry is reused, so each restart logs the component set just before it.
    Defs defs = new Defs(session, null);
    Syslog l = new Syslog("DicomToolbox", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
    OperLogEntry log = new OperLogEntry(OperLogEntry.LEVEL.ADMIN, "componentrestart");
    log.setField(OperLogEntry.FIELD.USER,defs.getUser());
    // here follows the tasks
    if((todoFlags & STORESCPRESTART) != 0) {
      DicomSrvToolbox.restart("dicom");
      todoFlags -= STORESCPRESTART;
      log.setField(OperLogEntry.FIELD.COMPONENT_RESTART, "dicom");
      log.log(l,  6);
    }
    if((todoFlags & HL7RESTART) != 0) {
      DicomSrvToolbox.restart("hl7");
      todoFlags -= HL7RESTART;
      log.setField(OperLogEntry.FIELD.COMPONENT_RESTART, "hl7");
      log.log(l,  6);
    }
    if ((todoFlags & TASKDRESTART) != 0) {
      DicomSrvToolbox.restart("taskd");
      todoFlags -= TASKDRESTART;
      log.setField(OperLogEntry.FIELD.COMPONENT_RESTART, "taskd");
      log.log(l,  6);
    }
    if ((todoFlags & RECOLLECTDOTCOM) != 0) {
      // The bit is subtracted before the recollect runs, so a failure, which is shown on the page
      // as a message box rather than thrown, does not also trigger the unhandled-code error.
      try {
        todoFlags -= RECOLLECTDOTCOM;
        new Recollector(true).recollect();
      }
      catch (IMDCRecollectException ex) {
          MessageBox m = new MessageBox(ex.getTitle(), "70%");
          m.setMessage("<BR/><BR/>"+ex.getMessage()+"<BR/>");
          m.print(session.out);
      }
      catch (Throwable t) {
        MessageBox m = new MessageBox(LocalizedMessage.getSimpleMessage("GENERAL_ERROR_TITLE"), "70%");
        m.setMessage("<BR/><BR/>"+LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_DOTCOM_INFO_NOT_COLLECTED")+"<BR/><BR/><BR/>"+t.toString());
        m.print(session.out);
      }
    }
    if (todoFlags == 0) return;
    log.setField(OperLogEntry.FIELD.MESSAGE,"error");
    log.log(l,  3);
    throw new RuntimeException(LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_UNHANDLED_TODO_CODE") + " :"+todoFlags);
  }

  /** Reads DICOM mapping file from server */
  public static String getMapping(String AETitle) {
    // A missing file reads as a one-line header naming the title, and writeMapping compares posted
    // content against this text.
    String st = Helper.readTextFile(IMEnvBase.getEnv("DICOM_VAR") + "/mappings/"+AETitle+".map");
    if (st == null) {
      st = "# DICOM mapping for AETITLE '"+AETitle+"'\n";
    }
    return st;
  }

  /** Reads global DICOM mapping file from server; returns a default
      header if the file does not exist */
  public static String getMappingGlobal(String devID, String type) {
    // A missing file gives a localized header for "Preceding", "Trailing" or "Viewer"; any other
    // type gets a generic header naming it.
    String st = Helper.readTextFile(IMEnvBase.getEnv("DICOM_VAR") + "/mappings/global/"+devID+".map");
    if (st == null) {
      if ("Preceding".equals(type)) {
        st = "# "+LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_PRECEDING_GLOBAL_DICOM_MAPPING");
      } else if ("Trailing".equals(type)) {
        st = "# "+LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_TRAILING_GLOBAL_DICOM_MAPPING");
      } else if ("Viewer".equals(type)) {
        st = "# "+LocalizedMessage.getSimpleMessage("JSPUTIL_DICOMTOOLBOX_VIEWER_GLOBAL_DICOM_MAPPING");
      } else {
        st = "# "+type+" Global DICOM mapping \n";
      }
    }
    return st;
  }

    public static String getDefaultRedirProtocol(String devid) {
        // Reads the key from the device's <id>.cfg, with "http" passed as the fallback value.
        // editDevice and getChildLocalIPsForm compare the result with the posted or offered
        // protocol.
        return IMProperties.readValueFromFile(IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + devid + ".cfg", DEFAULTREDIRECTPROTOCOL, 0, "http");
    }

}
