package mellevex.util;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnv;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Where a study is stored: the devices of the STORESTATE table holding it.
 */
public class StoreState {
  String m_studyUid;
  List<String> m_devices = new ArrayList<String>();

  public StoreState(String studyUid) {
    m_studyUid = studyUid;
  }

  public void load() throws SQLException {
    PreparedStatement ps = IMEnv.getDB().prepareStatement("select DEVICE from STORESTATE where STUDYUID=? order by DEVICE");
    ps.setString(1, m_studyUid);
    ResultSet rs = ps.executeQuery();
    m_devices.clear();
    while (rs.next()) m_devices.add(rs.getString("DEVICE"));
    rs.close();
  }

  /** The dotcom servers holding the study; this server only when includeSelf is set. */
  public String[] getDotcomDevices(boolean includeSelf) {
    DotcomConfig config = DotcomConfig.getConfig();
    List<String> result = new ArrayList<String>();
    for (String device : m_devices) {
      if (config.getDevice(device) != null && (includeSelf || !device.equals(config.getSelfId()))) result.add(device);
    }
    return result.toArray(new String[0]);
  }
}
