/*
 * Keeps one named settings block in an IMProperties. dcSerialize writes each key as a Property
 * composite holding Key and Value string fields, in sorted key order. dcDeserialize replaces the
 * map with a new one and fills it from those fields, throwing DCException on any malformed entry.
 * The no-argument constructor is the one the factory in DCSerializableObject calls before setting
 * the name and deserializing.
 */
package mellevex.dotcom;

import mellevex.util.IMProperties;

import java.util.TreeSet;

/**
 * A block of settings of a device, saved as Property fields of Key and Value so that any key
 * survives.
 */
public class DeviceProperties extends DCSerializableObject {
  IMProperties m_properties;

  public DeviceProperties() {
    m_properties = new IMProperties();
  }

  public DeviceProperties(String name, IMProperties properties) {
    m_dcName = name;
    m_properties = properties;
  }

  public IMProperties getProperties() {
    return m_properties;
  }

  public String getProperty(String key) {
    return m_properties.getProperty(key);
  }

  public String getProperty(String key, String defaultValue) {
    return m_properties.getProperty(key, defaultValue);
  }

  @Override
  protected void dcSerialize(DCCompositeField field) {
    // Sorting with TreeSet gives the same field order on every save, whatever the map's iteration
    // order.
    for (String key : new TreeSet<String>(m_properties.stringPropertyNames())) {
      DCCompositeField property = new DCCompositeField("Property");
      property.addSubField(new DCStringField("Key", key));
      property.addSubField(new DCStringField("Value", m_properties.getProperty(key)));
      field.addSubField(property);
    }
  }

  @Override
  protected void dcDeserialize(DCCompositeField field) throws DCException {
    // The map is replaced first, so if a later entry throws, the object keeps only the properties
    // read before it.
    m_properties = new IMProperties();
    DCField[] fields = field.getSubFields();
    if (fields == null) return;
    for (DCField property : fields) {
      String key = null;
      String value = null;
      DCField[] parts = getSubFieldsFrom(property);
      // A Property that holds text instead of subfields gives null parts, so its key stays null
      // and it is rejected.
      for (int i = 0; parts != null && i < parts.length; ++i) {
        if ("Key".equals(parts[i].getName())) key = getStringFrom(parts[i]);
        else if ("Value".equals(parts[i].getName())) value = getStringFrom(parts[i]);
      }
      // A Property missing Key or Value is rejected, but an empty <Value></Value> is accepted as
      // "". A repeated key keeps its last value.
      if (!"Property".equals(property.getName()) || key == null || value == null) {
        throw new DCException("Invalid property in " + m_dcName);
      }
      m_properties.setProperty(key, value);
    }
  }
}
