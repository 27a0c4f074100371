/*
 * Reads, once in its constructor, the definition rows of the given tables into an ordered map from
 * name to header, DICOM tag and custom field. Calculated and internal names go into static sets
 * shared by every instance and never cleared, so they gather names from every table read in the
 * process. Subclasses read the tag and custom field from positions 1 and 2 of each entry.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The fields of some tables, from the field definition table (NAME, TBL, HEADER, DICOMTAG,
 * CUSTOMFIELD, KIND: 'C' calculated, 'I' internal).
 */
public class IMBaseFieldManager {
  static final Set<String> CALCULATED = Collections.synchronizedSet(new HashSet<String>());
  /** The internal fields of every table read so far. */
  public static final Set<String> INTERNALFIELDS = Collections.synchronizedSet(new HashSet<String>());

  /**
   * The map keeps the NAME order of the query. A name defined in two tables keeps the row read
   * last.
   */
  final Map<String, String[]> m_fields = new LinkedHashMap<String, String[]>();

  protected IMBaseFieldManager(String fieldTable, String[] tables) {
    List<String> names = new ArrayList<String>();
    // Empty table names are dropped, and when none remain no query runs and the field list stays
    // empty.
    for (String table : tables) {
      if (!table.isEmpty()) names.add(table);
    }
    if (names.isEmpty()) return;
    try {
      // One placeholder per table, so two tables give "in (?,?)". The field table name is joined
      // into the text directly.
      PreparedStatement ps = IMEnv.getDB().prepareStatement("select NAME, HEADER, DICOMTAG, CUSTOMFIELD, KIND from "
          + fieldTable + " where TBL in (" + String.join(",", Collections.nCopies(names.size(), "?")) + ") order by NAME");
      for (int i = 0; i < names.size(); i++) ps.setString(i + 1, names.get(i));
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        String name = rs.getString("NAME");
        m_fields.put(name, new String[] { rs.getString("HEADER"), rs.getString("DICOMTAG"), rs.getString("CUSTOMFIELD") });
        if ("C".equals(rs.getString("KIND"))) CALCULATED.add(name);
        if ("I".equals(rs.getString("KIND"))) INTERNALFIELDS.add(name);
      }
      rs.close();
    } catch (SQLException e) {
      // On failure the error is only logged, and the fields read before it stay in the map.
      Helper.ERRORLOG("Reading the fields from " + fieldTable + " failed: " + e);
    }
  }

  public String[] getFields() {
    return m_fields.keySet().toArray(new String[0]);
  }

  public String getHeaderName(String field) {
    // An unknown field uses its own name as its header.
    return m_fields.containsKey(field) ? m_fields.get(field)[0] : field;
  }

  public static boolean staticIsCalculated(String field) {
    return CALCULATED.contains(field);
  }
}
