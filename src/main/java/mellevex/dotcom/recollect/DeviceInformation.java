package mellevex.dotcom.recollect;

import com.erad.rmisubstitute.param.dotcom.DotcomResult;
import com.erad.rmisubstitute.param.dotcom.RmiDotcomDevice;

/**
 * Holds one device's ID together with the result collected at that device and the device's own
 * entry taken from that result; the constructor sets all three fields, and the package-private
 * getters only read them.
 */
class DeviceInformation {
	private String deviceId;
	private DotcomResult result;
	private RmiDotcomDevice device;

	DeviceInformation(String pDeviceId, DotcomResult pResult, RmiDotcomDevice pDevice) {
		deviceId = pDeviceId;
		result = pResult;
		device = pDevice;
	}

	String getDeviceId() {
		return deviceId;
	}

	DotcomResult getResult() {
		return result;
	}

	RmiDotcomDevice getDevice() {
		return device;
	}
}
