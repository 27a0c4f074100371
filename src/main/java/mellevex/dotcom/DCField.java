package mellevex.dotcom;

/**
 * A named field of a serialized configuration: an XML element.
 */
public abstract class DCField {
  String m_name;

  protected DCField(String name) {
    m_name = name;
  }

  public String getName() {
    return m_name;
  }
}
