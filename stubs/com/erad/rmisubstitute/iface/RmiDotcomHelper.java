// Stand-in for the maker's server-to-server (RMI substitute) layer, which no registry serves.
package com.erad.rmisubstitute.iface;

import com.erad.rmisubstitute.LocalException;
import com.erad.rmisubstitute.RMIContext;
import com.erad.rmisubstitute.RmiPeerType;
import com.erad.rmisubstitute.param.core.RmiDirection;

import mellevex.exception.IMException;

import java.net.URL;
import java.sql.SQLException;
import java.util.Properties;

/** What another server may ask this one about the dotcom hierarchy. */
public interface RmiDotcomHelper {
  URL getUrl(String pHttpParams, String path) throws LocalException;
  String getSelfDeviceID();
  String getParentDeviceID() throws LocalException;
  Properties checkPeer(String dID, String ip) throws Throwable;
  boolean isSelfDbOnly();
  boolean isParentDbOnly();
  String getDeviceTowardOwner(String master, boolean parent) throws IMException, SQLException;
  String getServerNameTowards(String devID) throws IMException;
  String selfBackupTarget() throws IMException;
  String[] selfChildren() throws IMException;
  String getParentIDFromDB() throws SQLException;
  boolean amIDBOnly();
  String getBackupTargetFromDB() throws SQLException;
  String[] getChildrenFromDB() throws SQLException;
  String readSelfID();
  boolean isSelfObjectless();
  boolean isSameDeviceVersion(String deviceId) throws Exception;
  Integer getMainVersion(String deviceId) throws Exception;
  Integer getMainVersionSelf() throws Exception;
  int doUpload(String peerId, String studyId, String dir, String seriesIDList);
  String getNextToExtended(RmiPeerType peerType, String deviceId, RmiDirection direction) throws Exception;
  Iterable<String> getDevicesHavingStudy(String studyUid) throws Exception;
  Properties getHubsFromDB(RMIContext context, String[] devices);
  Iterable<String> getAllRmiPeers();
  Iterable<String> getDotcomServers(boolean parent) throws SQLException;
}
