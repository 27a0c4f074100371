package mellevex.dotcom;

/**
 * A field holding text.
 */
public class DCStringField extends DCField {
  String m_value;

  public DCStringField(String name, String value) {
    super(name);
    m_value = value;
  }
}
