package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Studies of the study table (Dcstudy).
 */
public class StudyToolbox {
  /** ID -> the given fields of that study; studies not found are left out, an error gives an empty map. */
  public static Map<String, Properties> getStudyProperties(String[] fields, IMSession session, String[] ids) {
    Map<String, Properties> result = new HashMap<String, Properties>();
    try {
      PreparedStatement ps = IMEnv.getDB().prepareStatement("select " + String.join(",", fields) + " from Dcstudy where ID=?");
      for (String id : ids) {
        ps.setString(1, id);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
          Properties props = new Properties();
          for (String field : fields) {
            if (rs.getString(field) != null) props.setProperty(field, rs.getString(field));
          }
          result.put(id, props);
        }
        rs.close();
      }
    } catch (SQLException e) {
      Helper.ERRORLOG("Reading studies failed: " + e);
    }
    return result;
  }
}
