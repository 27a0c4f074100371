/*
 * Represents a backup source device in the dotcom configuration. It adds to EradDevice the
 * serialization tag name "SourceDevice" and a conversion to the matching RMI parameter type. Each
 * of its three constructors hands its argument straight to the matching EradDevice constructor.
 */
package mellevex.dotcom;

import com.erad.rmisubstitute.param.dotcom.RmiBackupSourceDevice;

//==============================================================================

public class BackupSourceDevice extends EradDevice
{
  //----------------------------------------------------------------------------
  // Constructors
  //----------------------------------------------------------------------------

  public BackupSourceDevice() {
    super() ;
  }

  //............................................................................

  public BackupSourceDevice(String id) {
    super(id) ;
  }

  //............................................................................

  BackupSourceDevice(RmiBackupSourceDevice rdev) {
    super(rdev) ;
  }

  //----------------------------------------------------------------------------
  // DCSerializeable support
  //----------------------------------------------------------------------------

  String getTagName() {
    return "SourceDevice" ;
  }

  //----------------------------------------------------------------------------
  // Convenience methods
  //----------------------------------------------------------------------------

  public RmiBackupSourceDevice toRmiDevice() {
    // Builds the RMI form from the inherited ID, then passes it to the inherited addCommonInfoTo
    // so the common device data is added before it is returned.
    RmiBackupSourceDevice rsd = new RmiBackupSourceDevice(m_id) ;
    addCommonInfoTo(rsd) ;
    return rsd ;
  }

  //----------------------------------------------------------------------------
}

//==============================================================================
