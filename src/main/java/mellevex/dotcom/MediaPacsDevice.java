/*
 * Concrete ERAD device for a media PACS: it serialises under the tag "MediaPacsDevice" and
 * converts itself into an RmiMediaPacsDevice carrying its id plus the shared settings and
 * interfaces.
 */
package mellevex.dotcom;

import com.erad.rmisubstitute.param.dotcom.RmiMediaPacsDevice;

/**
 *  MediaPacs
 *
 */
public class MediaPacsDevice extends EradDevice {

    public MediaPacsDevice() {
        super();
    }

    public MediaPacsDevice(String devId) {
        super(devId);
    }

    MediaPacsDevice(RmiMediaPacsDevice rdev) {
        super(rdev);
    }

    @Override
    String getTagName() { return "MediaPacsDevice"; }

    @Override
    public RmiMediaPacsDevice toRmiDevice() {
        RmiMediaPacsDevice rdev = new RmiMediaPacsDevice(m_id);
        addCommonInfoTo(rdev);
        return rdev;
    }
}
