/*
 * Concrete ERAD device of the external kind: it serialises under the tag "ExternalEradDevice" and
 * converts itself into an RmiExternalEradDevice carrying its id plus the shared settings, version
 * and interfaces.
 */
package mellevex.dotcom;

import com.erad.rmisubstitute.param.dotcom.RmiExternalEradDevice;

/**
 *  An external ERAD device
 *
 */
public class ExternalEradDevice extends EradDevice {

    public ExternalEradDevice() {
        super();
    }

    public ExternalEradDevice(String devId) {
        super(devId);
    }

    ExternalEradDevice(RmiExternalEradDevice rdev) {
        super(rdev);
    }

    @Override
    String getTagName() { return "ExternalEradDevice"; }

    @Override
    public RmiExternalEradDevice toRmiDevice() {
        RmiExternalEradDevice rdev = new RmiExternalEradDevice(m_id);
        addCommonInfoTo(rdev);
        return rdev;
    }

}
