/*
 * Holds a device identified only by its ID string and converts it to and from the dotcom
 * serialized form. dcSerialize writes the ID as an "ID" string subfield, and dcDeserialize reads
 * it back and rejects input without one. Equality compares IDs and also accepts a bare ID string,
 * so a Device can be matched against a plain identifier.
 */
package mellevex.dotcom;

import com.erad.rmisubstitute.param.dotcom.RmiDevice;

import java.io.IOException;
import java.io.Writer;

//==============================================================================

public class Device extends DCSerializableObject
{
  /**
   * The device ID stays null after the no-argument constructor until dcDeserialize sets it.
   */
  String m_id ;

  //----------------------------------------------------------------------------
  // Constructors
  //----------------------------------------------------------------------------

  public Device() {
    super() ;
  }

  //............................................................................

  public Device(String id) {
    m_id = id ;
    // Only the constructors that take an ID set m_dcName; the no-argument one leaves it to the
    // superclass.
    m_dcName = "Device" ;
  }

  //............................................................................

  Device(RmiDevice rd) {
    m_id = rd.getId() ;
    m_dcName = "Device" ;
  }

  //----------------------------------------------------------------------------
  // Serialization
  //----------------------------------------------------------------------------

  protected void dcSerialize(DCCompositeField dcc) {

    DCStringField dcs = new DCStringField("ID", m_id) ;
    dcc.addSubField(dcs) ;
  }

  //............................................................................

  protected void dcDeserialize(DCCompositeField dcc) throws DCException {

    // The ID is cleared first so that a missing "ID" subfield is caught below rather than keeping
    // the old value.
    m_id = null ;

    DCField[] fields = dcc.getSubFields() ;
    if (null == fields) throw new DCException("No subfields for Device configuration") ;

    // Only the first "ID" subfield is used; the break skips any later ones.
    for (int i = 0; i < fields.length; ++i) {
      if ("ID".equals(fields[i].getName())) {
        m_id = getStringFrom(fields[i]) ;
        break ;
      }
    }

    if (null == m_id) throw new DCException("Device configuration contains no ID") ;
  }

  //----------------------------------------------------------------------------
  // Accessors
  //----------------------------------------------------------------------------

  public String getId() {
    return m_id ;
  }

  //----------------------------------------------------------------------------
  // Equality by ID, also against a plain ID string
  //----------------------------------------------------------------------------

  public boolean equals(Object obj) {

    if (null == obj) return false ;

    if (obj instanceof Device) {
      Device other = (Device) obj ;
      // Two null IDs count as equal. For example, a Device with ID "A" equals another Device with
      // "A" and also the string "A", but not a Device with a null ID.
      return (null == m_id) ? (null == other.m_id) : m_id.equals(other.m_id) ;
    }

    if (obj instanceof String) {
      String otherId = (String) obj ;
      return (null == m_id) ? (null == otherId) : m_id.equals(otherId) ;
    }

    return false ;

  }

  //----------------------------------------------------------------------------
  // Accept the given writer for formatted printing
  //----------------------------------------------------------------------------

  public void print(Writer wr) throws IOException {
    wr.write("Device: " + m_id + "\n") ;
  }

  //----------------------------------------------------------------------------
}

//==============================================================================
