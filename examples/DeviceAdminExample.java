// Does what the admin pages' container does for DicomToolbox: a session with a request and a page
// writer (spring-test's mocks), then adds a DICOM device, edits it through a posted form, prints
// parts of the pages (its row, its coercion rules, the report flows) and runs the follow-up tasks.
// Run from the checkout's top folder: bash examples/devices.sh
import mellevex.imsession.IMSession;
import mellevex.jsputil.DicomToolbox;
import mellevex.util.MultipartRequest;

import java.io.PrintWriter;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockJspWriter;

public class DeviceAdminExample {
  public static void main(String[] args) throws Exception {
    IMSession session = new IMSession("admin");
    session.regRights = "@";
    session.out = new MockJspWriter(new PrintWriter(System.out, true));
    if (DicomToolbox.getType("CT9") != null) DicomToolbox.removeDevice("CT9");

    System.out.println("added: " + DicomToolbox.addDevice(session, "CT9", "localhost", "104", DicomToolbox.DeviceType.DICOM, "T", "1"));

    MockHttpServletRequest request = new MockHttpServletRequest("POST", "/imadmin/dicom.jsp");
    request.setContentType("multipart/form-data");
    String[][] form = { { "p_id", "CT9" }, { "p_host", "localhost" }, { "p_port", "11112" }, { "p_protocol", "T" },
        { "p_category", "1" }, { "__AETCT9", "CT9_AE" }, { "ds_StrU", "on" }, { "ds_QR_P", "on" }, { "transferSyntax", "xe" },
        { "sendTimeoutCB", "on" }, { "sendTimeout", "45" }, { "content", "# rules of CT9\n(0010,0010) Anonymous\n" } };
    for (String[] field : form) request.addParameter(field[0], field[1]);
    session.request = request;
    int tasks = DicomToolbox.editDevice(session, new MultipartRequest(request, System.getenv("TMP")));
    System.out.println("edited, tasks: " + tasks);

    System.out.println(DicomToolbox.rowServTable("CT9", DicomToolbox.getDeviceProperty("CT9", "AE"), false, 'D', true, false));
    System.out.println(DicomToolbox.getMappingForm(session, "CT9_AE", "dcmForm"));
    System.out.println(DicomToolbox.getReportWorkflowForm(session));
    System.out.println(DicomToolbox.getTodoConfirmForm(session, "Apply the changes?", tasks));
    DicomToolbox.doTasks(session, tasks);
    session.out.flush();
  }
}
