package mellevex.http.rmi;

import com.erad.rmisubstitute.LocalException;
import com.erad.rmisubstitute.RMIContext;
import com.erad.rmisubstitute.RmiPeerType;
import com.erad.rmisubstitute.iface.RmiDotcomHelper;
import com.erad.rmisubstitute.param.core.RmiDirection;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.HttpSettings;
import mellevex.exception.IMException;
import mellevex.http.IMProxy;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.DicomToolbox;
import mellevex.jsputil.DotcomToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.Helper;
import mellevex.util.StoreState;

import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Implements RmiDotcomHelper by handing each call to DotcomConfig, DotcomToolbox, Dotcom,
 * StoreState or StudyToolbox, or by running one direct database query. The class has no fields, so
 * no state is shared between calls. A checked IMException is handled in one of three ways
 * depending on the method: it is wrapped in LocalException with Helper.toString text, logged
 * through Helper.defaultCatch and rethrown as RuntimeException, or logged and replaced by an empty
 * result. A few methods return a fixed null without consulting any source.
 */
public class RmiDotcomHelperImpl implements RmiDotcomHelper {
	@Override
	public URL getUrl(String pHttpParams, String path) throws LocalException {
		// Any failure, whether parsing pHttpParams or building the URL, surfaces to the caller as
		// a LocalException carrying Helper.toString of the cause.
		try {
			HttpSettings hs = new HttpSettings(pHttpParams);
			return IMProxy.createURL(hs.getScheme(), hs.getHost(), hs.getPort(), path);
		} catch (Exception e) {
			throw new LocalException(Helper.toString(e));
		}
	}

	@Override
	public String getSelfDeviceID() {
		// Returns DotcomConfig.selfId() as is, with no fallback; readSelfID uses staticReadSelfID
		// instead, and MetaInfo falls back to that when this value is null.
		return DotcomConfig.selfId();
	}

	@Override
	public String getParentDeviceID() throws LocalException {
		try {
			return DotcomConfig.selfParent();
		} catch (IMException e) {
			throw new LocalException(Helper.toString(e));
		}
	}

	/**
	 * Gets remote connection check data.
	 */
	@Override
	public Properties checkPeer(String dID, String ip) throws Throwable {
		// The interface declares Throwable, so any error from the address check propagates
		// unchanged.
		return DotcomToolbox.checkIPAddress(dID, ip);
	}

	/**
	 * {@link RmiDotcomHelper#isSelfDbOnly()}
	 */
	@Override
	public boolean isSelfDbOnly() {
		try {
			// IMException is logged and then rethrown unchecked, because this interface method
			// declares no checked exceptions.
			return DotcomConfig.selfDevice().isDbOnly();
		} catch (IMException e) {
			Helper.defaultCatch(e);
			// Should never be here!
			throw new RuntimeException(e);
		}
	}

	/**
	 * {@link RmiDotcomHelper#isParentDbOnly()}
	 */
	@Override
	public boolean isParentDbOnly() {
		try {
			return DotcomConfig.isParentDbOnly();
		} catch (IMException e) {
			Helper.defaultCatch(e);
			// Should never be here!
			throw new RuntimeException(e);
		}
	}

	/**
	 * {@link RmiDotcomHelper#getDeviceTowardOwner(String, boolean)}
	 */
	@Override
	public String getDeviceTowardOwner(String master, boolean parent) throws IMException, SQLException {
		// The false second argument is fixed here; only master and parent come from the caller.
		return Dotcom.getProxyID(master, false, parent);
	}

	/**
	 * {@link RmiDotcomHelper#getServerNameTowards(String)}
	 */
	@Override
	public String getServerNameTowards(String devID) throws IMException {
		return DotcomConfig.getConfig().getServerNameTowards(devID);
	}

	/**
	 * {@link RmiDotcomHelper#selfBackupTarget()}
	 */
	@Override
	public String selfBackupTarget() throws IMException {
		// Always null, whatever the configuration holds.
		return null;
	}

	/**
	 * {@link RmiDotcomHelper#selfChildren()}
	 */
	@Override
	public String[] selfChildren() throws IMException {
		return DotcomConfig.selfChildren();
	}

	/**
	 * {@link RmiDotcomHelper#getParentIDFromDB()}
	 */
	@Override
	public String getParentIDFromDB() throws SQLException {
		return DotcomToolbox.getParentID();
	}

	/**
	 * {@link RmiDotcomHelper#amIDBOnly()}
	 */
	@Override
	public boolean amIDBOnly() {
		return DotcomToolbox.amIDBOnly();
	}

	/**
	 * {@link RmiDotcomHelper#getBackupTargetFromDB()}
	 */
	@Override
	public String getBackupTargetFromDB() throws SQLException {
		// Always null, matching selfBackupTarget.
		return null;
	}

	/**
	 * {@link RmiDotcomHelper#getChildrenFromDB()}
	 */
	@Override
	public String[] getChildrenFromDB() throws SQLException {
		return DotcomToolbox.getChildren();
	}

	/**
	 * {@link RmiDotcomHelper#readSelfID()}
	 */
	@Override
	public String readSelfID() {
		return DotcomConfig.staticReadSelfID();
	}

	/**
	 * {@link RmiDotcomHelper#isSelfObjectless()}
	 */
	@Override
	public boolean isSelfObjectless() {
		try {
			return DotcomConfig.selfDevice().isNoObjectTable();
		} catch (IMException e) {
			Helper.defaultCatch(e);
			// Should never be here!
			throw new RuntimeException(e);
		}
	}

	/**
	 * {@link RmiDotcomHelper#isSameDeviceVersion(String)}
	 */
	@Override
	public boolean isSameDeviceVersion(String deviceId) throws Exception {
		return DotcomToolbox.isSameDeviceVersion(deviceId);
	}

	/**
	 * {@link RmiDotcomHelper#getMainVersion(String)}
	 */
	@Override
	public Integer getMainVersion(String deviceId) throws Exception {
		return DotcomToolbox.getMainVersion(deviceId);
	}

	/**
	 * {@link RmiDotcomHelper#getMainVersionSelf()}
	 */
	@Override
	public Integer getMainVersionSelf() throws Exception {
		return DotcomToolbox.getMainVersionSelf();
	}

	/**
	 * {@link RmiDotcomHelper#doUpload(String, String, String, String)}
	 */
	@Override
	public int doUpload(String peerId, String studyId, String dir, String seriesIDList) {
		// The fifth argument to doUpload is always null; the other four are passed through.
		return DotcomToolbox.doUpload(peerId, studyId, dir, seriesIDList, null);
	}

	@Override
	public String getNextToExtended(RmiPeerType peerType, String deviceId, RmiDirection direction) throws Exception {
		// This method is not implemented. No device is extended.
		return null;
	}

	/**
	 * {@link RmiDotcomHelper#getDevicesHavingStudy(String)}
	 */
	@Override
	public Iterable<String> getDevicesHavingStudy(String studyUid) throws Exception {
		// The state must be loaded before reading its devices, otherwise getDotcomDevices reads an
		// unpopulated state.
		StoreState state = new StoreState(studyUid);
		state.load();
		// Arrays.asList gives a fixed-size view of the array, so callers cannot add or remove
		// entries.
		return Arrays.asList(state.getDotcomDevices(true));
	}

	/**
	 * {@link RmiDotcomHelper#getHubsFromDB(RMIContext, String[])}
	 */
	@Override
	public Properties getHubsFromDB(RMIContext context, String[] devices) {
		// The session passes through Object so it can be cast to IMSession, and this throws
		// ClassCastException if it is another type.
		Map<String, Properties> map =
				StudyToolbox.getStudyProperties(new String[] { "OHUB" }, (IMSession) (Object) context.getSession(), devices);
		// Only requested devices that appear in the returned map get an entry; others are left out
		// rather than given an empty value.
		Properties properties = new Properties();
		for (String deviceId : devices) {
			if (map.containsKey(deviceId)) {
				// Properties.setProperty rejects a null value, so a map entry without an OHUB
				// property raises NullPointerException.
				properties.setProperty(deviceId, map.get(deviceId).getProperty("OHUB"));
			}
		}
		return properties;
	}

	/**
	 * {@link RmiDotcomHelper#getAllRmiPeers()}
	 */
	@Override
	public Iterable<String> getAllRmiPeers() {
		try {
			// On IMException the failure is logged and an empty Vector is returned, so callers
			// iterate over no peers instead of failing.
			return DotcomConfig.selfDevice().getNeighbors();
		} catch (IMException e) {
			Helper.defaultCatch(e);
			// Should never be here
			return new Vector<String>();
		}
	}

	/**
	 * {@link RmiDotcomHelper#getDotcomServers(boolean)}
	 */
	@Override
	public Iterable<String> getDotcomServers(boolean parent) throws SQLException {
		StringBuilder sb = new StringBuilder(32);
		// Builds the IN list as the CHILD and PARENT type codes, each in single quotes and
		// separated by a comma.
		sb.append("'").append(DicomToolbox.DeviceType.CHILD.getCode()).
		append("','").append(DicomToolbox.DeviceType.PARENT.getCode()).append("'");
		List<String> servers = new LinkedList<String>();
		// The table name comes from the TARGETTBL environment setting and is formatted into the
		// text, since JDBC cannot bind identifiers as parameters.
		String query = String.format(
				"SELECT ID FROM %s WHERE TYPE IN (%s)",
				IMEnvBase.getEnv("TARGETTBL"),
				sb);
		// The statement is prepared outside the try, so if preparation fails there is nothing to
		// close.
		PreparedStatement stmt = IMEnv.getDB().prepareStatement(query);
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			while (rs.next()) {
				String id = rs.getString("ID");
				// Rows with a null ID are skipped, so the list holds only non-null IDs in
				// result-set order.
				if (id != null) {
					servers.add(id);
				}
			}
		} finally {
			// rs stays null if executeQuery throws, so it is closed only when it was opened; the
			// statement is closed in every case.
			if (rs != null) {
				rs.close();
			}
			stmt.close();
		}
		return servers;
	}
}
