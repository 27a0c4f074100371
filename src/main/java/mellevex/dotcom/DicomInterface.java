/*
 * Extends a device interface with DICOM details: an AE title, a protocol and a set of service
 * names. Serialization and deserialization first run the DeviceInterface versions on the same
 * composite field, then write or read the extra subfields. A DicomInterface therefore round-trips
 * with all base fields plus "AETitle", "Protocol" and one "Service" subfield per service. Services
 * are kept in a HashSet, so duplicates collapse and their output order is not fixed.
 */
package mellevex.dotcom;

import com.erad.rmisubstitute.param.dotcom.RmiDicomInterface;

import mellevex.jsputil.DicomToolbox;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Iterator;

//==============================================================================

public class DicomInterface extends DeviceInterface
{
  //----------------------------------------------------------------------------
  // Data
  //----------------------------------------------------------------------------

  String m_aeTitle ;
  String m_protocol ;
  /**
   * Stays null after the protected no-argument constructor until dcDeserialize runs. dcSerialize,
   * print and the service methods therefore need one of the other constructors or an earlier
   * dcDeserialize.
   */
  HashSet<String> m_services ;

  //----------------------------------------------------------------------------
  // Constructors
  //----------------------------------------------------------------------------

  protected DicomInterface() {
    super() ;
  }

  //............................................................................

  DicomInterface(RmiDicomInterface rdi) {
    super(rdi) ;
    m_aeTitle = rdi.getAETitle() ;
    m_protocol = rdi.getProtocol() ;
    // The services are copied into a new set, so later changes to the RMI object's collection do
    // not reach this one.
    m_services = new HashSet<String>(rdi.getServices()) ;
    m_dcName = "DicomInterface" ;
  }

  //............................................................................

  public DicomInterface(String id, String device, String host, String ip, int port, String aeTitle, String protocol) {
    super(id, device, host, ip, port) ;
    m_aeTitle = aeTitle ;
    m_protocol = protocol ;
    m_services = new HashSet<String>() ;
    m_dcName = "DicomInterface" ;
  }

  //----------------------------------------------------------------------------
  // Serialization
  //----------------------------------------------------------------------------

  protected void dcSerialize(DCCompositeField dcc) {

    super.dcSerialize(dcc) ;

    // A null AE title or protocol is simply left out here, while dcDeserialize requires both.
    if (null != m_aeTitle) dcc.addSubField(new DCStringField("AETitle", m_aeTitle)) ;
    if (null != m_protocol) dcc.addSubField(new DCStringField("Protocol", m_protocol)) ;

    // An empty set writes no "Service" subfields, and dcDeserialize then yields an empty set.
    if (! m_services.isEmpty()) {
      for (String service : m_services) {
        dcc.addSubField(new DCStringField("Service", service)) ;
      }
    }
 }

  //............................................................................

  protected void dcDeserialize(DCCompositeField dcc) throws DCException {

    // The base call reads and checks the five interface fields first and throws before anything
    // below is reset if one is missing.
    super.dcDeserialize(dcc) ;

    m_aeTitle = null ;
    m_protocol = null ;
    // Reset so that no service from an earlier deserialization remains. Each "Service" subfield
    // adds one entry, and a repeated name is kept once.
    m_services = new HashSet<String>() ;

    DCField[] fields = dcc.getSubFields() ;
    if (null == fields) throw new DCException("No subfields for DeviceInterface configuration") ;

    for (int i = 0; i < fields.length; ++i) {

      if ("AETitle".equals(fields[i].getName())) {
        m_aeTitle = getStringFrom(fields[i]) ;
      }

      else if ("Protocol".equals(fields[i].getName())) {
        m_protocol = getStringFrom(fields[i]) ;
      }

      if ("Service".equals(fields[i].getName())) {
        m_services.add(getStringFrom(fields[i])) ;
      }
    }

    // Zero services is allowed; only the AE title and the protocol are required.
    if (null == m_aeTitle) throw new DCException("DicomInterface configuration contains no AE Title") ;
    if (null == m_protocol) throw new DCException("DicomInterface configuration contains no Protocol") ;
  }

  //----------------------------------------------------------------------------
  // Accessors
  //----------------------------------------------------------------------------

  public String getAETitle() {
    return m_aeTitle ;
  }

  //............................................................................

  public String getProtocol() {
    return m_protocol ;
  }

  //............................................................................

  public HashSet<String> getServices() {
    // Returns the live set, so changes made by the caller alter this interface's services.
    return m_services ;
  }

  //............................................................................

  public void addService(String serviceName) {
    m_services.add(serviceName) ;
  }

  //............................................................................

  public boolean hasService(String service) {
    return m_services.contains(service) ;
  }

  //----------------------------------------------------------------------------
  // Accept the given writer for formatted printing
  //----------------------------------------------------------------------------

  public void print(Writer wr) throws IOException {
    super.print(wr) ;
    // Continues after the base line, which already ends in a newline. For example, it prints "
    // AE1 [proto] { S1 S2 }" and a newline, or "{ }" when there are no services.
    wr.write("     " + m_aeTitle + " [" + m_protocol + "]") ;

    wr.write(" { ") ;

    Iterator<String> iter = m_services.iterator() ;
    while (iter.hasNext()) {
      wr.write(iter.next() + " ") ;
    }

    wr.write("}\n") ;
  }

  //----------------------------------------------------------------------------
  // Conversion to rmi form
  //----------------------------------------------------------------------------

  public RmiDicomInterface toRmiInterface(DicomToolbox.DeviceType dt) {

    // Overrides the base conversion with the DICOM RMI type. A null device type again becomes "-",
    // and each service is copied onto the RMI object one by one.
    String typeCode = (null == dt) ? "-" : dt.getCodeStr() ;
    RmiDicomInterface rdi = new RmiDicomInterface(m_id, m_device, typeCode, m_host, m_ip, m_port, m_aeTitle, m_protocol) ;

    Iterator<String> iter = m_services.iterator() ;
    while (iter.hasNext()) {
      rdi.addService(iter.next()) ;
    }

    return rdi ;
  }

  //----------------------------------------------------------------------------
}

//==============================================================================
