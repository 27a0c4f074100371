/*
 * Rebuilds the stored dotcom configuration from what the devices report and records how the run
 * went. The public recollect call runs reCollect, which collects results through the RMI context
 * and turns each good result's devices into local Device objects. reCollect writes them to a
 * temporary file and renames that file over the config file after backing up the old one, then may
 * proliferate the new config. recollect then derives one severity from the problems list shared by
 * these methods, writes operator log entries and throws on any warning or error. The static
 * collectDotcomInfo builds this server's own device description from settings files, its version
 * and the interface table.
 */
package mellevex.dotcom;

import com.erad.rmisubstitute.call.datacollector.DotcomConfigCollector;
import com.erad.rmisubstitute.call.proliferate.ProliferateDotcomConfig;
import com.erad.rmisubstitute.param.dotcom.DotcomResult;
import com.erad.rmisubstitute.param.dotcom.Problem;
import com.erad.rmisubstitute.param.dotcom.RmiBackupSourceDevice;
import com.erad.rmisubstitute.param.dotcom.RmiBackupTargetDevice;
import com.erad.rmisubstitute.param.dotcom.RmiDevice;
import com.erad.rmisubstitute.param.dotcom.RmiDotcomDevice;
import com.erad.rmisubstitute.param.dotcom.RmiExternalEradDevice;
import com.erad.rmisubstitute.param.dotcom.RmiMediaCreatorDevice;
import com.erad.rmisubstitute.param.dotcom.RmiMediaPacsDevice;

import mellevex.dotcom.recollect.DeviceInfoException;
import mellevex.dotcom.recollect.MetaInfo;
import mellevex.exception.IMDCRecollectException;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.DicomSrvToolbox;
import mellevex.jsputil.DicomToolbox;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.LocalizedMessage;
import mellevex.util.OperLogEntry;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/** 
* A class that encapsulates behavior to perform recollection of dotcom configuration
*/
public class Recollector {
    static String LOG_IDENTIFICATION = "DotcomConfig";

    /**
     * Set by the constructors; when true, reCollect calls proliferateConfig after a successful
     * save.
     */
    boolean proliferate;
    /**
     * Filled by runCollect, reCollect and the device conversion, then read by recollect; it is
     * never cleared, so a second recollect on the same instance also sees the first run's
     * problems.
     */
    List<Problem> problems;

    /**
     * Defaults to proliferating the saved configuration.
     */
    public Recollector() {
        this(true);
    }

    public Recollector(boolean proliferate) {
        this.proliferate = proliferate;
        problems = new LinkedList<Problem>();
    }

    /**
     * Returns the collected map only when the collector ran without throwing, returned a map, and
     * that map holds a good result for the initiating device; otherwise it records one ERROR
     * problem and returns null. Bad results for other devices are still returned, and reCollect
     * skips them.
     */
    private HashMap<String, DotcomResult> runCollect(MetaInfo metaInfo) {
        DotcomConfigCollector collector = new DotcomConfigCollector();
        HashMap<String, DotcomResult> results = null;
        DotcomResult selfResult = null;

        try {
            results = collector.run(RMISubstitute.getContext());
        } catch (Exception e) {
            problems.add(new Problem(metaInfo.getSelfId(), metaInfo.getSelfId(), Problem.Severity.ERROR, "Recollecting dotcom configuration failed"));
            return null;
        }

        if (results == null) {
            problems.add(new Problem(metaInfo.getSelfId(), metaInfo.getSelfId(), Problem.Severity.ERROR, "Recollecting dotcom configuration returned null"));
            return null;
        }

        selfResult = results.get(metaInfo.getSelfId());

        if (selfResult == null) {
            problems.add(new Problem(metaInfo.getSelfId(), metaInfo.getSelfId(), Problem.Severity.ERROR, "Initiating device is missing from collected dotcom configuration"));
            // no config stored
            return null;
        }

        if (!selfResult.isGood()) {
            problems.add(new Problem(metaInfo.getSelfId(), metaInfo.getSelfId(), Problem.Severity.ERROR, "Initiating device is missing from collected dotcom configuration (2)"));
            // no config stored
            return null;
        }

        return results;
    }

    /**
     * Copies an existing config file to TMP/backup as name.yyyyMMdd_HHmmss.bck, using the file's
     * last-modified time; a missing file or an IOException just means no backup.
     */
    private void backup(File configFile) {
        if (!configFile.exists()) {
            return;
        }

        try {
            String formattedDate = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(configFile.lastModified()));
            File dir = new File(IMEnvBase.getEnv("TMP") + "/backup");
            try {
                // The boolean result of mkdirs is ignored, so an already existing directory is not
                // an error.
                dir.mkdirs();
            } catch (Throwable th) {
                // nothing
            }

            File backupFile = new File(dir, configFile.getName() + "." + formattedDate + ".bck");
            Helper.copy(configFile, backupFile);            
        } catch (IOException ioe) {
            // nothing
        }
    }

    /**
     * Returns false if collecting or saving failed and true otherwise, even when problems were
     * recorded; recollect decides the final outcome from those problems.
     */
    private boolean reCollect() {
        MetaInfo metaInfo = new MetaInfo();
        metaInfo.onStart();

        HashMap<String, DotcomResult> results = runCollect(metaInfo);

        if (null == results) {
            return false;
        }

        // Reached only when runCollect returned results; an early return skips this call.
        metaInfo.onEnd();

        DotcomConfig dotcomConfig = new DotcomConfig();
        for (Map.Entry<String, DotcomResult> entry : results.entrySet()) {
            // Messages are kept for every result, including bad ones, before bad results are
            // skipped.
            problems.addAll(entry.getValue().getMessages());

            if (!entry.getValue().isGood()) {
                continue;
            }

            // A device that cannot be converted becomes an ERROR problem attributed to the
            // result's key, and the other devices are still added and saved; recollect later
            // throws because of that error.
            for (Map.Entry<String, RmiDevice> devEntry : entry.getValue().getMap().entrySet()) {
                try {
                    Device dev = fromRMIDevice(devEntry.getValue());
                    dotcomConfig.addDevice(dev);

                    // DotcomDevice entries are counted as servers, every other converted type as
                    // devices.
                    if (dev instanceof DotcomDevice) {
                        metaInfo.incrementServers();
                    } else {
                        metaInfo.incrementDevices();
                    }
                } catch (DeviceInfoException e) {
                    problems.add(new Problem(metaInfo.getSelfId(), entry.getKey(), Problem.Severity.ERROR, e.getMessage()));
                }
            }
        }

        // Only problems recorded up to here are handed over; a save failure below is added to the
        // list afterwards.
        metaInfo.addProblems(problems);

        DCRoot dcRoot = new DCRoot("DotcomConfig");
        dotcomConfig.dcSerialize(dcRoot);

        // The millisecond time plus a counter keeps two runs in the same millisecond from sharing
        // a temporary file.
        File tmpFile = new File(IMEnvBase.getEnv("CONF") + "/.dotcom.jcfg" + "_" + System.currentTimeMillis() + "_" + Helper.getCounter());
        File configFile = new File(DotcomConfig.DOTCOM_CONFIG_FILE);

        try {
            dcRoot.save(tmpFile, metaInfo.getHeader());
            // The old config is copied aside before the rename replaces it; backup never throws,
            // so a failed backup does not stop the save, but a failed rename does.
            backup(configFile);
            if (!tmpFile.renameTo(configFile)) {
                throw new IOException("Renaming " + tmpFile + " to " + configFile + " failed");
            }
        } catch (IOException ioe) {
            problems.add(new Problem(metaInfo.getSelfId(), metaInfo.getSelfId(), Problem.Severity.ERROR, "Saving dotcom configuration failed"));
            return false;
        } finally {
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
        }

        // A proliferation failure is only logged; the recollection still counts as successful.
        if (proliferate) {
            try {
                proliferateConfig();
            } catch (IMException ime) {
                Helper.ERRORLOG(Helper.throwable2String(ime));
            }
        }

        return true;
    }

    /**
     * Chooses the wrapper by exact simple class name, so a subclass of one of these RMI types,
     * having another simple name, is rejected as unrecognized rather than handled like its parent.
     */
    static Device fromRMIDevice(RmiDevice rmiDevice) throws DeviceInfoException {
        String simpleName = rmiDevice.getClass().getSimpleName();
        if ("RmiBackupSourceDevice".equals(simpleName)) {
            return new BackupSourceDevice((RmiBackupSourceDevice)rmiDevice);
        } else if ("RmiBackupTargetDevice".equals(simpleName)) {
            return new BackupTargetDevice((RmiBackupTargetDevice)rmiDevice);
        } else if ("RmiDotcomDevice".equals(simpleName)) {
            return new DotcomDevice((RmiDotcomDevice)rmiDevice);
        } else if ("RmiExternalEradDevice".equals(simpleName)) {
            return new ExternalEradDevice((RmiExternalEradDevice)rmiDevice);
        } else if ("RmiMediaCreatorDevice".equals(simpleName)) {
            return new MediaCreatorDevice((RmiMediaCreatorDevice)rmiDevice);
        } else if ("RmiMediaPacsDevice".equals(simpleName)) {
            return new MediaPacsDevice((RmiMediaPacsDevice)rmiDevice);
        } else if ("RmiDevice".equals(simpleName)) {
            return new Device(rmiDevice);
        }

        throw new DeviceInfoException("Unrecognized device " + rmiDevice.getClass().getSimpleName());
    }

    /**
     * Severity ends as ERROR if reCollect failed or threw or any problem is ERROR, as WARNING if
     * only warnings occurred, and stays null otherwise. Example: problems [WARNING, ERROR] first
     * set WARNING with the warning texts, then ERROR replaces both texts. Only a null severity
     * returns normally.
     */
    public void recollect() throws IMDCRecollectException {
        boolean success = false;
        String message = null;
        String title = null;
        Problem.Severity severity = null;

        // A Throwable from reCollect is logged and fails the recollection, as a false result does.
        try {
            success = reCollect();
            if (!success) {
                message = LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_DOTCOM_INFO_NOT_COLLECTED");
                title = LocalizedMessage.getSimpleMessage("GENERAL_ERROR_TITLE");
                severity = Problem.Severity.ERROR;
            }
        } catch (Throwable th) {
            Helper.ERRORLOG(Helper.throwable2String(th));
            message = LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_DOTCOM_INFO_NOT_COLLECTED");
            title = LocalizedMessage.getSimpleMessage("GENERAL_ERROR_TITLE");
            severity = Problem.Severity.ERROR;
        }

        if (!problems.isEmpty()) {
            for (Problem problem : problems) {
                // Once ERROR is set, later problems cannot change the outcome.
                if (severity == Problem.Severity.ERROR) {
                    // no further processing
                    continue;
                }

                if (problem.getSeverity() == Problem.Severity.ERROR) {
                    severity = Problem.Severity.ERROR;
                    message = LocalizedMessage.getSimpleMessage("EXCEPTION_DICOMTOOLBOX_DOTCOM_INFO_NOT_COLLECTED");
                    title = LocalizedMessage.getSimpleMessage("GENERAL_ERROR_TITLE");                   
                } else if (problem.getSeverity() == Problem.Severity.WARNING && severity == null) {
                    severity = Problem.Severity.WARNING;
                    message = LocalizedMessage.getSimpleMessage("IMADMIN_DICOM_RECOLLECT_DOTCOM_WARNING");
                    title = LocalizedMessage.getSimpleMessage("GENERAL_WARNING_TITLE");                   
                }
            }
        }

        Syslog log = new Syslog("RecollectDotcom", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
        String regId = "";

        // Without a session or a registered user, entries are attributed to "@system".
        if (IMSession.getSession() == null || IMSession.getSession().regID == null) {
            regId = "@system";
        } else {
            regId = IMSession.getSession().regID;
        }

        // Success writes a single summary entry; otherwise every problem is logged before the
        // exception is thrown.
        if (severity == null) {
            OperLogEntry entry = new OperLogEntry(OperLogEntry.LEVEL.ADMIN, "recollectdotcominfo");
            String logMessage = "Dotcom config recollection succeeded";
            entry.setField(OperLogEntry.FIELD.USER, regId);
            entry.setField(OperLogEntry.FIELD.MESSAGE, logMessage);
            entry.log(log, 6);
        } else {
            for (Problem problem : problems) {
                logMessage(regId, problem);
            }

            // Only the warning case gets an extra summary entry; an error relies on the
            // per-problem entries and the exception.
            if (severity == Problem.Severity.WARNING) {
                OperLogEntry entry = new OperLogEntry(OperLogEntry.LEVEL.ADMIN, "recollectdotcominfo");
                String logMessage = "Dotcom config recollection completed with warning(s)";
                entry.setField(OperLogEntry.FIELD.USER, regId);
                entry.setField(OperLogEntry.FIELD.MESSAGE, logMessage);
                entry.log(log, 4);
            }

            throw new IMDCRecollectException(title, message);
        }
    }

    /**
     * Logs depth-first with causes before the problem itself: a problem with causes [a, b], where
     * a has cause c, is logged as c, a, b, then the problem. WARNING problems use level 4 and all
     * others level 3.
     */
    static void logMessage(String regId, Problem problem) {
        // problems and their causes are logged to the operator log

        if (problem.getCause() != null) {
            for (Problem cause : problem.getCause()) {
                logMessage(regId, cause);
            }
        }

        Syslog log = new Syslog("RecollectDotcom", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
        OperLogEntry entry = new OperLogEntry(OperLogEntry.LEVEL.ADMIN, "recollectdotcominfo");
        String logMessage = problem.getReportingDevice() + ": "+ problem.getMessage();
        entry.setField(OperLogEntry.FIELD.USER, regId);
        entry.setField(OperLogEntry.FIELD.MESSAGE, logMessage);
        entry.log(log, problem.getSeverity() == Problem.Severity.WARNING ? 4 : 3);
    }

    /**
     * Builds the RmiDotcomDevice for this server and returns it in a DotcomResult, or a failed
     * result when the self ID is missing, the version cannot be read or the interface query
     * throws. Each settings file is attached only if reading it produced entries.
     */
    public static DotcomResult collectDotcomInfo(String purpose) {
        DotcomResult result = new DotcomResult();

        String selfId = DotcomConfig.staticReadSelfID();
        if (selfId == null) {
            // No device ID is known yet, so the failure names no device.
            result.fail(null, null, "Self ID is not configured for a device");
            return result;
        }

        RmiDotcomDevice device = new RmiDotcomDevice(selfId);

        IMProperties settings = new IMProperties();
        settings.recRead(IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg");
        if (!settings.isEmpty()) {
            device.setArchiveSettings(settings);
        }
        
        settings = new IMProperties();
        settings.recRead(IMEnvBase.getEnv("CONF") + "/limit.conf");
        if (!settings.isEmpty()) {
            device.setLimitSettings(settings);
        }

        settings = new IMProperties();
        settings.recRead(IMEnvBase.getEnv("CONF") + "/self.rec");
        if (!settings.isEmpty()) {
            device.setProcessModeSettings(settings);
        }
                
        IMProperties selfProperties = new IMProperties();
        selfProperties.recRead(IMEnvBase.getEnv("HL7_VAR") + "/server.cfg");
        if (!selfProperties.isEmpty()) {
            device.setHL7ServerSettings(selfProperties);
        }

        selfProperties = new IMProperties();
        selfProperties.recRead(IMEnvBase.getEnv("DICOM_VAR") + "/pb-scp.cfg");
        String serverIP = IMEnvBase.getEnv("SERVERIP");
        String serverName = IMEnvBase.getEnv("SERVERNAME");
        // SERVERIP and HOST from the environment are put over the values read from pb-scp.cfg, so
        // DICOM settings are attached whenever either variable is set, even if the file gave
        // nothing.
        if (serverIP != null) {
            selfProperties.setProperty("SERVERIP", serverIP);
        }
        if (serverName != null) {
            selfProperties.setProperty("HOST", serverName);
        }

        if (!selfProperties.isEmpty()) {
            device.setDICOMSettings(selfProperties);
        }

        // Without the license no scheduler settings are set at all.
        if (TabBean.hasSchedulerLicense()) {
            // with a scheduler license the scheduler is reported as enabled
            selfProperties = new IMProperties();
            selfProperties.setProperty("Enabled", "true");
            device.setSchedulerSettings(selfProperties);
        }

        try {
            device.setVersionParts(DicomSrvToolbox.getVersionParts());
        } catch (IOException ioe) {
            result.fail(selfId, selfId, "Getting server version at " + selfId + " failed");
            return result;
        }

        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try {
            // The table name comes from the TARGETTBL environment value; each row becomes one
            // interface on the device.
            statement = IMEnv.getDB().prepareStatement("select ID, TYPE, HOST, HOSTNAME, PORT, AE, PROTOCOL from " + IMEnvBase.getEnv("TARGETTBL"));
            resultSet = statement.executeQuery();

            while (resultSet.next()) {
                String deviceId = resultSet.getString("ID");
                String ip = resultSet.getString("HOST");
                String host = resultSet.getString("HOSTNAME");
                String deviceType = resultSet.getString("TYPE");
                String protocol = resultSet.getString("PROTOCOL");
                int port = resultSet.getInt("PORT");

                DicomToolbox.DeviceType type = DicomToolbox.DeviceType.getByCodeStr(deviceType);

                // DICOM, PARENT and CHILD rows carry an AE title and a list of services; HL7,
                // VIEWER and WORK_STATION rows carry only address and port.
                switch(type) {
                    case DICOM:
                    case PARENT:
                    case CHILD:
                        String ae = resultSet.getString("AE");
                            
                        DicomInterface dicom = new DicomInterface(deviceId, deviceId, host, ip, port, ae, protocol);

                        ResultSet resultSetServices = null;
                        // An SQLException from the service query closes its statement and then
                        // fails the whole collection in the outer catch.
                        try (PreparedStatement servicesStatement = IMEnv.getDB().prepareStatement("select SERVICE from " + IMEnvBase.getEnv("DEVSERVTBL") + " where DEVICE=?")) {
                            // Services are looked up per device ID in the DEVSERVTBL table.
                            servicesStatement.setString(1, deviceId);
                            resultSetServices = servicesStatement.executeQuery();
                            while (resultSetServices.next()) {
                                dicom.addService(resultSetServices.getString("SERVICE"));
                            }
                        }

                        device.addInterface(dicom.toRmiInterface(type));
                        break;
                    case HL7:
                    case VIEWER:
                    case WORK_STATION:
                        DeviceInterface devInterface = new DeviceInterface(deviceId, deviceId, host, ip, port);

                        device.addInterface(devInterface.toRmiInterface(type));
                        break;
                    // continue moves on to the next row; with nothing after the switch this acts
                    // like break.
                    default:
                        // unrecognized device type, skipped
                        continue;
                }
            }
        } catch (SQLException sqle) {
            result.fail(selfId, selfId, "Collecting device interfaces at " + selfId + " failed");
            return result;
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException sqle) {
                    // swallow
                }
            }
        }

        // Added only after every step above succeeded, so a failed result never carries a partial
        // device.
        result.putDevice(device);
        return result;
    }

    /**
     * Pushes the configuration through the RMI context; an IMException reaches reCollect, which
     * logs it.
     */
    void proliferateConfig() throws IMException {
        ProliferateDotcomConfig proliferator = new ProliferateDotcomConfig(false);
        proliferator.proliferateOnly(RMISubstitute.getContext());
    }

}
