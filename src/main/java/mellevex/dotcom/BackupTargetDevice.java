/*
 * Represents a backup target device in the dotcom configuration. It adds to EradDevice the
 * serialization tag name "BackupDevice" and a conversion to the matching RMI parameter type. Each
 * of its three constructors hands its argument straight to the matching EradDevice constructor.
 */
package mellevex.dotcom;

import com.erad.rmisubstitute.param.dotcom.RmiBackupTargetDevice;

//==============================================================================

public class BackupTargetDevice extends EradDevice
{
  //----------------------------------------------------------------------------
  // Constructors
  //----------------------------------------------------------------------------

  public BackupTargetDevice() {
    super() ;
  }

  //............................................................................

  public BackupTargetDevice(String id) {
    super(id) ;
  }

  //............................................................................

  BackupTargetDevice(RmiBackupTargetDevice rdev) {
    super(rdev) ;
  }

  //----------------------------------------------------------------------------
  // DCSerializeable support
  //----------------------------------------------------------------------------

  String getTagName() {
    return "BackupDevice" ;
  }

  //----------------------------------------------------------------------------
  // Convenience methods
  //----------------------------------------------------------------------------

  public RmiBackupTargetDevice toRmiDevice() {
    // Builds the RMI form from the inherited ID, then passes it to the inherited addCommonInfoTo
    // so the common device data is added before it is returned.
    RmiBackupTargetDevice rbtd = new RmiBackupTargetDevice(m_id) ;
    addCommonInfoTo(rbtd) ;
    return rbtd ;
  }

  //----------------------------------------------------------------------------
}

//==============================================================================
