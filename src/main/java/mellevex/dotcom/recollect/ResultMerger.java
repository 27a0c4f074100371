package mellevex.dotcom.recollect;

import com.erad.rmisubstitute.param.dotcom.DotcomResult;
import com.erad.rmisubstitute.param.dotcom.Problem;
import com.erad.rmisubstitute.param.dotcom.RmiDevice;
import com.erad.rmisubstitute.param.dotcom.RmiDeviceInterface;
import com.erad.rmisubstitute.param.dotcom.RmiDotcomDevice;
import com.erad.rmisubstitute.param.dotcom.RmiEradDevice;
import com.erad.rmisubstitute.param.dotcom.RmiExternalEradDevice;

import mellevex.dotcom.DeviceInterface;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.jsputil.DicomToolbox;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Merges collected information into single configuration.
 */
public class ResultMerger {
	String callerId;
	/**
	 * This is the caller's map, changed in place: merged entries are removed, and on a missing
	 * self result the whole map is replaced.
	 */
	HashMap<String, DotcomResult> results;
	/**
	 * selfId and selfInfo stay null until merge() runs, and every other method relies on them.
	 */
	public ResultMerger(String pCallerId, HashMap<String, DotcomResult> pResults) {
		callerId = pCallerId;
		results = pResults;
		selfId = null;
		selfInfo = null;
	}

	/**
	 * Joins all collected information into one configuration set.
	 */
	public void merge() {
		// selfId must be set before getDeviceInfo, and selfInfo before any child, parent or
		// fallback processing, because those write into selfInfo's result.
		selfId = DotcomConfig.staticReadSelfID();
		try {
			selfInfo = getDeviceInfo(selfId);
		} catch (DeviceInfoException e) {
			// There should be at least some information about itself 
			DotcomResult result = new DotcomResult();
			// Without the local device's own result nothing can be merged, so every collected
			// message is folded into one failed result keyed by selfId.
			result.fail(selfId, selfId, "Collected result does not contain information on local device");
			// Dump everything into the result
			for (Map.Entry<String, DotcomResult> superResult : results.entrySet()) {
				result.addProblems(superResult.getValue().getMessages());
			}
			results.clear();
			results.put(selfId, result);
			return;
		}
		RmiDotcomDevice self = selfInfo.getDevice();
		// A device with no interfaces leaves selfInfo with just its own collected result. Types
		// not listed in the switch are ignored.
		if (self.getInterfaces() != null) {
			for(RmiDeviceInterface deviceInterface : (Set<RmiDeviceInterface>) self.getInterfaces()) {
				DicomToolbox.DeviceType type = DicomToolbox.DeviceType.getByCodeStr(deviceInterface.getDeviceType());
				switch (type) {
				case CHILD:
					processChildResult(deviceInterface.getId());
					break;
				case PARENT:
					processParentResult(deviceInterface.getId());
					break;
				case BACKUP_SOURCE:
				case BACKUP_TARGET:
				case MEDIA_CREATOR:
				case MEDIA_PACS:
				case HL7:
				case DICOM:
				case WORK_STATION:
				case VIEWER:
					// Put a stub for consistency.
					selfInfo.getResult().putDeviceIfAbsent(new RmiDevice(deviceInterface.getId()));
					break;
				}
			}
		}
	}

	/**
	 * Move all connected devices indicated in an {@link DotcomResult} into main result, except
	 * self and current device.
	 * @param currentDeviceId device ID of the device the result was collected at.
	 * @param currentResult execution result collected at a device.
	 */
	private void moveBasicConnectedDevices(String currentDeviceId, DotcomResult currentResult) {
		// Move all other connected devices into this result
		for(Map.Entry<String, RmiDevice> entry : currentResult.getMap().entrySet()) {
			RmiDevice device = entry.getValue();
			// Self is skipped because selfInfo holds it, and the current device because the caller
			// already put its own entry.
			if (selfId.equals(entry.getKey()) || currentDeviceId.equals(entry.getKey())) {
				continue;
			} else if (device instanceof RmiDotcomDevice) {
				selfInfo.getResult().putDevice(device);
			} else if (device instanceof RmiExternalEradDevice) {
				// External Erad devices are skipped
			} else if (device instanceof RmiEradDevice) {
				selfInfo.getResult().putDevice(device);
			} else {
				selfInfo.getResult().putDeviceIfAbsent(device);
			}
		}
	}

	/**
	 * Processes a child device. Concretely, gets its recollected information and merges
	 * into the configuration.
	 * 
	 * @param dID device ID of the child device. 
	 */
	private void processChildResult(String dID) {
		// The child link is recorded even when its result is unusable, so the topology stays
		// complete.
		selfInfo.getDevice().addChild(dID);
		DeviceInformation current = null;
		try {
			current = getDeviceInfo(dID);
		} catch (DeviceInfoException e) {
			// Fall back so that nothing will be destroyed. 
			addPreviousConfig(dID);
			return;
		}
		// Null means dID is the caller with no good result; the caller has fresh data, so nothing
		// is replaced.
		if (current == null) {
			// The device is the caller, nothing to merge
			return;
		}
		// Add result of the current device
		selfInfo.getResult().putDevice(current.getDevice());
		// Replicate all errors and warnings into the main result
		selfInfo.getResult().addProblems(current.getResult().getMessages());
		// Move all other connected devices into the result.
		moveBasicConnectedDevices(dID, current.getResult());
		// The device's entry leaves the map once merged, so only the self entry and unprocessed
		// devices remain.
		results.remove(dID);
	}

	/**
	 * Processes a parent device. Concretely, gets its recollected information and merges
	 * into the configuration.
	 * 
	 * @param dID device ID of the parent device. 
	 */
	private void processParentResult(String dID) {
		// The parent link is set before fetching its result, so it survives the fallback path.
		selfInfo.getDevice().setParent(dID);
		DeviceInformation current = null;
		try {
			current = getDeviceInfo(dID);
		} catch (DeviceInfoException e) {
			// Fall back so that nothing will be destroyed. 
			addPreviousConfig(dID);
			return;
		}
		if (current == null) {
			// The device is the caller, nothing to merge
			return;
		}
		// Add result of the current device
		selfInfo.getResult().putDevice(current.getDevice());
		// Replicate all errors and warnings into the main result
		selfInfo.getResult().addProblems(current.getResult().getMessages());
		// Move all other connected devices into the result.
		moveBasicConnectedDevices(dID, current.getResult());
		// The device's entry leaves the map once merged, as for children.
		results.remove(dID);
	}

	/**
	 * Parses the collected results for a device and returns the main device.
	 * @param dID unique identifier of the device.
	 * @return information of the device itself, or null if the device is the caller and
	 * no good result was collected for it.
	 * @throws DeviceInfoException when something goes wrong (e.g., the collected results
	 * does not indicate the complete information about the device itself).
	 */
	private DeviceInformation getDeviceInfo(String dID) throws DeviceInfoException {
		DotcomResult currentResult = results.get(dID);
		// A missing or failed result is tolerated only for the caller. For any other device it
		// aborts that device's merge.
		if (currentResult == null || !currentResult.isGood()) {
			// Caller information is allowed to be missing
			if (dID.equals(callerId)) {
				return null;
			}
			throw new DeviceInfoException(
					"Dotcom info could not be recollected from " + dID);
		}
		// A good result under the caller's ID is rejected, since the caller is expected not to be
		// among the collected results.
		if (dID.equals(callerId)) {
			throw new DeviceInfoException(
					"Collected dotcom info already contains results from the caller " + dID);
		}
		// Each device's result must contain an entry for the device itself under its own ID.
		RmiDevice self = currentResult.getMap().get(dID);
		if (self == null) {
			throw new DeviceInfoException(
					"Dotcom information collected at " + dID + " does not contain the device itself");
		}
		// Any failure building the info, such as the entry not being an RmiDotcomDevice, becomes a
		// DeviceInfoException.
		try{
		return new DeviceInformation(dID, currentResult, (RmiDotcomDevice) self);
		}catch( Throwable e){
			throw new DeviceInfoException(
					"Dotcom information collected at " + dID + " contains invalid device information about the device itself");
		}
	}

	/**
	 * Adds the previous configuration for the given device, i.e., the device's configuration
	 * before this collect round. This will be called when the new configuration cannot
	 * be determined due to some errors.
	 * 
	 * @param deviceId unique identifier of the device.
	 */
	void addPreviousConfig(String deviceId) {
		// Removing the entry keeps the unusable fresh result out of the final map. problems stays
		// null when nothing was collected.
		DotcomResult previousResult = results.remove(deviceId);
		List<Problem> problems = null;
		if (previousResult != null) {
			problems = previousResult.getMessages();
		}
		selfInfo.getResult().warn(selfId, selfId, "Fall back to previous configuration for " + deviceId, problems);
		// The caller and self are seeded first, so the recursive fallback never overwrites their
		// freshly collected entries.
		HashSet<String> addedDevices = new HashSet<String>(); 
		// Do not add itself, because it has just been collected. 
		if (callerId != null) {
			addedDevices.add(callerId);
		}
		addedDevices.add(selfId);
		addPreviousConfig(deviceId, addedDevices);
	}

	/**
	 * Adds the previous configuration for the given device, i.e., the device's configuration
	 * before this collect round. This will be called when the new configuration cannot
	 * be determined due to some errors.
	 * 
	 * @param deviceId unique identifier of the device.
	 * @param addedDevices keeps all devices has been or will be added. 
	 */
	void addPreviousConfig(String deviceId, Collection<String> addedDevices) {
		// Each device is added at most once, which also stops endless recursion when peers refer
		// to each other.
		if (addedDevices.contains(deviceId)) {
			return;
		}
		DotcomDevice device = DotcomConfig.getConfig().getDevice(deviceId);
		if (device == null) {
			// With no stored configuration the device is reported as failed, and its peers are not
			// followed.
			selfInfo.getResult().fail(selfId, selfId, "No previous configuration for " + deviceId);
			return;
		}
		selfInfo.getResult().putDevice(device.toRmiDevice());
		// Marked before recursing into peers, so a peer that points back returns at once.
		addedDevices.add(deviceId);
		if (device instanceof DotcomDevice) {
			for(String dID : device.getEradPeers()) {
				addPreviousConfig(dID, addedDevices);
			}
			for(DeviceInterface iface : device.getInterfaces()) {
				// Interfaces get placeholders only where no entry exists yet.
				selfInfo.getResult().putDeviceIfAbsent(new RmiDevice(iface.getId()));
			}
		}
	}

	String selfId;
	DeviceInformation selfInfo;
}
