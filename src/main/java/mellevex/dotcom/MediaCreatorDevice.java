/*
 * Concrete ERAD device for media creation: it serialises under the tag "MediaCreatorDevice" and
 * converts itself into an RmiMediaCreatorDevice carrying its id plus the shared settings, version
 * and interfaces.
 */
package mellevex.dotcom;

import com.erad.rmisubstitute.param.dotcom.RmiMediaCreatorDevice;

/**
 * MediaCreator
 */
public class MediaCreatorDevice extends EradDevice {

    public MediaCreatorDevice() {
        super();
    }

    public MediaCreatorDevice(String devId) {
        super(devId);
    }

    MediaCreatorDevice(RmiMediaCreatorDevice rdev) {
        super(rdev);
    }

    @Override
    String getTagName() { return "MediaCreatorDevice"; }

    @Override
    public RmiMediaCreatorDevice toRmiDevice() {
        RmiMediaCreatorDevice rdev = new RmiMediaCreatorDevice(m_id);
        addCommonInfoTo(rdev);
        return rdev;
    }
}
