/*
 * Describes one network interface of a device: its own ID, the owning device's ID, a host name, an
 * IP address and a port. dcSerialize writes all five as string subfields. dcDeserialize reads them
 * back in any order and rejects the configuration if any is absent, so an interface round-trips
 * through the dotcom serialized form. DicomInterface calls both methods through super, so changes
 * to field names or checks here affect it too. Equality goes by interface ID alone, and
 * toRmiInterface converts to the RMI parameter type with a device type code added.
 */
package mellevex.dotcom;

import com.erad.rmisubstitute.param.dotcom.RmiDeviceInterface;

import mellevex.jsputil.DicomToolbox;

import java.io.IOException;
import java.io.Writer;

//==============================================================================

public class DeviceInterface extends DCSerializableObject
{
  //----------------------------------------------------------------------------
  // Data
  //----------------------------------------------------------------------------

  String m_id ;
  /**
   * ID of the device this interface belongs to, serialized as "DeviceId".
   */
  String m_device ;
  String m_host ;
  String m_ip ;
  /**
   * Port number. During deserialization the value -1 marks it as not yet read.
   */
  int    m_port ;

  //----------------------------------------------------------------------------
  // Constructors
  //----------------------------------------------------------------------------

  protected DeviceInterface() {
    // Fields stay null or 0, and m_dcName is not set, until dcDeserialize fills them.
    super() ;
  }

  //............................................................................

  DeviceInterface(RmiDeviceInterface rdi) {
    m_id = rdi.getId() ;
    m_device = rdi.getDevice() ;
    m_host = rdi.getHost() ;
    m_ip = rdi.getIp() ;
    m_port = rdi.getPort() ;
    m_dcName = "DeviceInterface" ;
  }

  //............................................................................

  public DeviceInterface(String id, String device, String host, String ip, int port) {
    m_id = id ;
    m_device = device ;
    m_host = host ;
    m_ip = ip ;
    m_port = port ;
    m_dcName = "DeviceInterface" ;
  }

  //----------------------------------------------------------------------------
  // Serialization
  //----------------------------------------------------------------------------

  protected void dcSerialize(DCCompositeField dcc) {

    DCStringField dcsId = new DCStringField("InterfaceId", m_id) ;
    DCStringField dcsDevice = new DCStringField("DeviceId", m_device) ;
    DCStringField dcsHost = new DCStringField("Host", m_host) ;
    DCStringField dcsIp = new DCStringField("IPAddress", m_ip) ;
    // The port is stored as its decimal string and parsed back with Integer.parseInt; for example,
    // 104 becomes "104".
    DCStringField dcsPort = new DCStringField("Port", String.valueOf(m_port)) ;

    dcc.addSubField(dcsId) ;
    dcc.addSubField(dcsDevice) ;
    dcc.addSubField(dcsHost) ;
    dcc.addSubField(dcsIp) ;
    dcc.addSubField(dcsPort) ;
  }

  //............................................................................

  protected void dcDeserialize(DCCompositeField dcc) throws DCException {

    // Every field is reset first so the checks after the loop can detect each one that is missing;
    // -1 stands for no port.
    m_id = null ;
    m_device = null ;
    m_host = null ;
    m_ip = null ;
    m_port = -1 ;

    DCField[] fields = dcc.getSubFields() ;
    if (null == fields) throw new DCException("No subfields for DeviceInterface configuration") ;

    for (int i = 0; i < fields.length; ++i) {

      // Subfields may come in any order and unknown names are skipped. If a name repeats, the last
      // occurrence wins.
      if ("InterfaceId".equals(fields[i].getName())) {
        m_id = getStringFrom(fields[i]) ;
      }

      else if ("DeviceId".equals(fields[i].getName())) {
        m_device = getStringFrom(fields[i]) ;
      }

      if ("Host".equals(fields[i].getName())) {
        m_host = getStringFrom(fields[i]) ;
      }

      if ("IPAddress".equals(fields[i].getName())) {
        m_ip = getStringFrom(fields[i]) ;
      }

      if ("Port".equals(fields[i].getName())) {
        String strPort = getStringFrom(fields[i]) ;
        try {
          m_port = Integer.parseInt(strPort) ;
        }
        catch (Throwable thrEx) {
          // Any parse failure, such as "abc" or an empty value, becomes a DCException. The message
          // uses m_id as read so far, which is still null if "Port" comes before "InterfaceId".
          throw new DCException("Invalid port number " + strPort + " in interface configuration " + m_id) ;
        }
      }
    }

    if (null == m_id) throw new DCException("DeviceInterface configuration contains no Interface ID") ;
    if (null == m_device) throw new DCException("DeviceInterface configuration contains no Device ID") ;
    if (null == m_host) throw new DCException("DeviceInterface configuration contains no Host") ;
    if (null == m_ip) throw new DCException("DeviceInterface configuration contains no IP Address") ;
    // A "Port" value that parses to -1 cannot be told apart from a missing port, so it is rejected
    // here as well.
    if (-1 == m_port) throw new DCException("DeviceInterface configuration contains no Port Number") ;
 }

  //----------------------------------------------------------------------------
  // Accessors
  //----------------------------------------------------------------------------

  public String getId() {
    return m_id ;
  }

  //............................................................................

  public String getDevice() {
    return m_device ;
  }

  //............................................................................

  public String getHost() {
    return m_host ;
  }

  //............................................................................

  public String getIp() {
    return m_ip ;
  }

  //............................................................................

  public int getPort() {
    return m_port ;
  }

  //----------------------------------------------------------------------------
  // Equality by ID, also against a plain ID string
  //----------------------------------------------------------------------------

  public boolean equals(Object obj) {

    if (null == obj) return false ;

    if (obj instanceof DeviceInterface) {

      DeviceInterface other = (DeviceInterface) obj ;
      // Same rule as Device: two null IDs are equal, and a String argument is compared as an ID.
      // Device, host, IP and port are not compared.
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
    // For example, ID "if1", device "dev1", host "h", IP "ip" and port 104 print "if1[dev1]
    // h(ip):104" followed by a newline.
    wr.write(m_id + "[" + m_device + "] " + m_host + "(" + m_ip + ")" + ":" + m_port + "\n") ;
  }

  //----------------------------------------------------------------------------
  // Convenience method
  //----------------------------------------------------------------------------

  public RmiDeviceInterface toRmiInterface(DicomToolbox.DeviceType dt) {

    // A null device type is sent as "-" in place of a type code.
    String typeCode = (null == dt) ? "-" : dt.getCodeStr() ;
    return new RmiDeviceInterface(m_id, m_device, typeCode, m_host, m_ip, m_port) ;
  }

  //----------------------------------------------------------------------------
}

//==============================================================================
