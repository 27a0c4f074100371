package mellevex.imtables;

/**
 * The fields of some tables with their DICOM tags ("gggg,eeee") and custom (USER) field names.
 */
public class IMFieldManager extends IMBaseFieldManager {
  public IMFieldManager(String fieldTable, String typeTable, String[] tables) {
    super(fieldTable, tables);
  }

  public String getDicomTag(String field) {
    return m_fields.containsKey(field) ? m_fields.get(field)[1] : null;
  }

  public String getCustomField(String field) {
    return m_fields.containsKey(field) ? m_fields.get(field)[2] : null;
  }
}
