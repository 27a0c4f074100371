package mellevex.dotcom;

import java.util.ArrayList;
import java.util.List;

/**
 * A field holding other fields, in order.
 */
public class DCCompositeField extends DCField {
  List<DCField> m_subFields = new ArrayList<DCField>();

  public DCCompositeField(String name) {
    super(name);
  }

  public void addSubField(DCField field) {
    m_subFields.add(field);
  }

  /** The subfields, or null when there are none. */
  public DCField[] getSubFields() {
    return m_subFields.isEmpty() ? null : m_subFields.toArray(new DCField[0]);
  }
}
