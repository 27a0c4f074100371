package mellevex.jsputil;

import com.erad.rmisubstitute.call.proliferate.ProliferateDotcomConfig;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * This server's place among the dotcom servers, from its device table, files and configuration.
 */
public class DotcomToolbox {

  static List<String> idsOfType(String type) throws SQLException {
    PreparedStatement ps = IMEnv.getDB().prepareStatement("select ID from " + IMEnvBase.getEnv("TARGETTBL") + " where TYPE=? order by ID");
    ps.setString(1, type);
    ResultSet rs = ps.executeQuery();
    List<String> ids = new ArrayList<String>();
    while (rs.next()) ids.add(rs.getString("ID"));
    rs.close();
    return ids;
  }

  /** The parent server's ID from the device table, or null. */
  public static String getParentID() throws SQLException {
    List<String> ids = idsOfType("P");
    return ids.isEmpty() ? null : ids.get(0);
  }

  public static String[] getChildren() throws SQLException {
    return idsOfType("C").toArray(new String[0]);
  }

  /** Whether this server's process mode ($CONF/self.rec) is Database. */
  public static boolean amIDBOnly() {
    return "Database".equals(IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/self.rec", "ProcessMode"));
  }

  static DotcomDevice device(String deviceId) throws IMException {
    DotcomDevice device = DotcomConfig.getConfig().getDevice(deviceId);
    if (device == null) throw new IMException("Unknown dotcom server " + deviceId);
    return device;
  }

  /** Whether the server runs the same version as this one. */
  public static boolean isSameDeviceVersion(String deviceId) throws Exception {
    Integer[] self = DicomSrvToolbox.getVersionParts();
    Integer[] other = device(deviceId).getVersionParts();
    for (int i = 0; i < Math.max(self.length, other.length); ++i) {
      Integer a = i < self.length ? self[i] : null;
      Integer b = i < other.length ? other[i] : null;
      if (a == null ? b != null : !a.equals(b)) return false;
    }
    return true;
  }

  public static Integer getMainVersion(String deviceId) throws Exception {
    Integer[] version = device(deviceId).getVersionParts();
    return version.length == 0 ? null : version[0];
  }

  public static Integer getMainVersionSelf() throws Exception {
    return DicomSrvToolbox.getVersionParts()[0];
  }

  /** Tries a TCP connection to ip at the device's port: "result" is OK or FAILED, "message" says why. */
  public static Properties checkIPAddress(String dID, String ip) throws Exception {
    Properties props = new Properties();
    String port = DicomToolbox.getDeviceProperty(dID, "PORT");
    if (port == null) throw new IMException("Unknown device " + dID);
    props.setProperty("device", dID);
    props.setProperty("ip", ip);
    props.setProperty("port", port);
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(ip, Integer.parseInt(port)), 3000);
      props.setProperty("result", "OK");
      props.setProperty("message", "Connected to " + ip + ":" + port);
    } catch (Exception e) {
      props.setProperty("result", "FAILED");
      props.setProperty("message", e.toString());
    }
    return props;
  }

  /**
   * Sends the files of the listed series (comma separated, each a folder under dir) to the peer's
   * DICOM interface with dcmtk's storescu. Returns its exit status, -1 without sending for an
   * unknown peer or no files.
   */
  public static int doUpload(String peerId, String studyId, String dir, String seriesIDList, IMSession session) {
    try {
      PreparedStatement ps = IMEnv.getDB().prepareStatement("select HOST, PORT, AE from " + IMEnvBase.getEnv("TARGETTBL") + " where ID=?");
      ps.setString(1, peerId);
      ResultSet rs = ps.executeQuery();
      if (!rs.next()) return -1;
      List<String> cmd = new ArrayList<String>();
      cmd.add("storescu");
      cmd.add("-aec");
      cmd.add(rs.getString("AE"));
      cmd.add(rs.getString("HOST"));
      cmd.add(rs.getString("PORT"));
      int first = cmd.size();
      for (String series : seriesIDList.split(",")) {
        File[] files = new File(dir, series.trim()).listFiles(File::isFile);
        for (int i = 0; files != null && i < files.length; ++i) cmd.add(files[i].getPath());
      }
      if (cmd.size() == first) return -1;
      return Helper.runCommand(cmd.toArray(new String[0]), null);
    } catch (SQLException e) {
      Helper.ERRORLOG("Uploading study " + studyId + " to " + peerId + " failed: " + e);
      return -1;
    }
  }

  /** Hands the file to the proliferation to the other servers; a failure is logged. */
  public static void proliferateFile(String file) {
    try {
      new ProliferateDotcomConfig(false).proliferateOnly(RMISubstitute.getContext());
    } catch (IMException e) {
      Helper.ERRORLOG("Proliferating " + file + " failed: " + e.getMessage());
    }
  }
}
