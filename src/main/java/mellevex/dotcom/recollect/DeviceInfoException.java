/*
 * Checked, message-only exception signalling that a device's collected information cannot be used.
 */
package mellevex.dotcom.recollect;

public class DeviceInfoException extends Exception {
	private static final long serialVersionUID = 1L;
	public DeviceInfoException(String pMessage) {
		super(pMessage);
	}
}
