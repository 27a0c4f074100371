/*
 * Models a server device that holds a set of interfaces, a server version split into integer
 * parts, and six optional groups of settings, each held as DeviceProperties or left null when
 * absent. That state comes from one of three sources: an RMI transfer object in the
 * package-private constructor, a DC field tree in dcDeserialize, or local config files and
 * database tables in collect. It leaves through addCommonInfoTo, into the concrete RMI object each
 * subclass builds in toRmiDevice, or through dcSerialize. The query methods read process-mode, HL7
 * and scheduler flags and filter DICOM interfaces by service or AE title.
 */
package mellevex.dotcom;

import com.erad.rmisubstitute.param.dotcom.RmiDeviceInterface;
import com.erad.rmisubstitute.param.dotcom.RmiDicomInterface;
import com.erad.rmisubstitute.param.dotcom.RmiEradDevice;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.DicomSrvToolbox;
import mellevex.jsputil.DicomToolbox;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.IOException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * An abstract ERAD device with its interfaces and configuration settings
 */

public abstract class EradDevice extends Device {
    /**
     * Is a HashSet after the id constructor or dcDeserialize, but a TreeSet ordered by id after
     * the RMI constructor, so iteration order and duplicate handling depend on how the device was
     * built.
     */
    Set<DeviceInterface> m_interfaces;
    /**
     * Dotted server version as integers; a null entry marks the end, and deserialization pads the
     * list with nulls to at least four entries.
     */
    ArrayList<Integer> m_serverVersion;

    /**
     * Each settings group is null when absent, and the matching getter then returns null instead
     * of empty properties.
     */
    DeviceProperties m_archiveSettings;
    DeviceProperties m_limitSettings;
    DeviceProperties m_processModeSettings;
    DeviceProperties m_hl7ServerSettings;
    DeviceProperties m_dicomSettings;
    DeviceProperties m_schedulerSettings;

    /**
     * Leaves every field of this class null. dcDeserialize assigns the interfaces, version and
     * settings again, and dcSerialize and the interface queries dereference these fields, so they
     * need that step first.
     */
    protected EradDevice() {}

    public EradDevice(String devId) {
        super(devId);
        m_interfaces = new HashSet<>();
        m_serverVersion = new ArrayList<>();

        m_archiveSettings = null;
        m_limitSettings = null;
        m_processModeSettings = null;
        m_hl7ServerSettings = null;
        m_dicomSettings = null;
        m_schedulerSettings = null;

        // getTagName is abstract and runs here before the subclass constructor body; the
        // subclasses shown return a literal, so they need no subclass state.
        m_dcName = getTagName();
    }

    EradDevice(RmiEradDevice rdev) {
        super(rdev);
        m_interfaces = new TreeSet<>(new Comparator<DeviceInterface>() {

            @Override
            public int compare(DeviceInterface o1, DeviceInterface o2) {
                // Orders ids without regard to case, then breaks ties by exact comparison so ids
                // differing only in case both stay: "AB" and "ab" tie at 0, then 'A'-'a' gives -32
                // and "AB" sorts first.
                int diff = o1.getId().compareToIgnoreCase(o2.getId());
                // An id equal to an existing one in every character compares as 0, so TreeSet.add
                // ignores that second interface.
                if ( diff == 0 ) diff = o1.getId().compareTo(o2.getId());
                return diff;
            }
        });

        // The cast through raw Set changes only the static type; each element is cast to
        // RmiDeviceInterface as the loop reads it.
        for ( RmiDeviceInterface rint : (Set<RmiDeviceInterface>)(Set)rdev.getInterfaces() ) {
            // Only RMI DICOM interfaces become DicomInterface, which the service and AE-title
            // queries below rely on; all others become plain DeviceInterface and those queries
            // skip them.
            if ( rint instanceof RmiDicomInterface )
                m_interfaces.add(new DicomInterface((RmiDicomInterface)rint));
            else
                m_interfaces.add(new DeviceInterface(rint));
        }

        m_serverVersion = new ArrayList<>();
        m_serverVersion.addAll(Arrays.asList(rdev.getVersionParts()));

        // Each group is wrapped under the same section name that deserializeField matches, so a
        // round trip through dcSerialize restores it to the same field.
        m_archiveSettings = rdev.getArchiveSettings() == null ? null
                : new DeviceProperties("ArchiveSettings", new IMProperties(rdev.getArchiveSettings()));
        m_limitSettings = rdev.getLimitSettings() == null ? null
                : new DeviceProperties("LimitSettings", new IMProperties(rdev.getLimitSettings()));
        m_processModeSettings = rdev.getProcessModeSettings() == null ? null
                : new DeviceProperties("ProcessModeSettings", new IMProperties(rdev.getProcessModeSettings()));
        m_hl7ServerSettings = rdev.getHL7ServerSettings() == null ? null
                : new DeviceProperties("HL7ServerSettings", new IMProperties(rdev.getHL7ServerSettings()));
        m_dicomSettings = rdev.getDICOMSettings() == null ? null
                : new DeviceProperties("DICOMSettings", new IMProperties(rdev.getDICOMSettings()));
        m_schedulerSettings = rdev.getSchedulerSettings() == null ? null
                : new DeviceProperties("SchedulerSettings", new IMProperties(rdev.getSchedulerSettings()));

        m_dcName = getTagName();
    }

    /**
     * Fills the settings, version and interfaces into an RMI device the subclass has already
     * created with its id; groups that are null here are not set on rdev at all.
     */
    void addCommonInfoTo(RmiEradDevice rdev) {
        if (m_archiveSettings != null) {
            // new Properties(p) takes p as its defaults list, so values are reachable through
            // getProperty but are not entries of the new object's own table.
            rdev.setArchiveSettings(new Properties(m_archiveSettings.getProperties()));
        }
        if (m_limitSettings != null) {
            rdev.setLimitSettings(new Properties(m_limitSettings.getProperties()));
        }
        if (m_processModeSettings != null) {
            rdev.setProcessModeSettings(new Properties(m_processModeSettings.getProperties()));
        }

        if (m_hl7ServerSettings != null) {
            rdev.setHL7ServerSettings(new Properties(m_hl7ServerSettings.getProperties()));
        }

        if (m_dicomSettings != null) {
            rdev.setDICOMSettings(new Properties(m_dicomSettings.getProperties()));
        }

        if (m_schedulerSettings != null) {
            rdev.setSchedulerSettings(new Properties(m_schedulerSettings.getProperties()));
        }

        // Passes the parts as stored, including any null padding from deserialization.
        rdev.setVersionParts(getVersionParts());

        for ( DeviceInterface dv : m_interfaces ) {
            rdev.addInterface(dv.toRmiInterface(null));
        }
    }

    public abstract RmiEradDevice toRmiDevice();

    /**
     * Supplies the value assigned to m_dcName in both constructors that take an argument.
     */
    abstract String getTagName();

    @Override
    protected void dcSerialize(DCCompositeField parent) {
        super.dcSerialize(parent);

        // The Interfaces composite is written only when at least one interface exists, and a
        // settings group only when non-null; deserialization then leaves the missing ones empty or
        // null.
        if (!m_interfaces.isEmpty()){
            DCCompositeField ifaceStart = new DCCompositeField("Interfaces");
            for ( DeviceInterface di : m_interfaces ) {
                ifaceStart.addSubField(di.dcSerialize());
            }
            parent.addSubField(ifaceStart);
        }

        if ( !m_serverVersion.isEmpty() ) {
            StringBuilder svbuf = new StringBuilder();
            for ( Integer ver : m_serverVersion ) {
                // Stops at the first null so padding is never written: [5, 2, null, null] builds
                // ".5.2".
                if ( ver == null ) break;
                svbuf.append("."+ver);
            }
            // substring(1) drops the leading dot, giving "5.2"; a list starting with null writes
            // "".
            parent.addSubField(new DCStringField("ServerVersion", svbuf.length() > 0 ? svbuf.substring(1) : ""));
        }

        if (m_archiveSettings != null) {
            parent.addSubField(m_archiveSettings.dcSerialize());
        }
        if (m_limitSettings != null) {
            parent.addSubField(m_limitSettings.dcSerialize());
        }
        if (m_processModeSettings != null) {
            parent.addSubField(m_processModeSettings.dcSerialize());
        }
        if (m_hl7ServerSettings != null) {
            parent.addSubField(m_hl7ServerSettings.dcSerialize());
        }
        if (m_dicomSettings != null) {
            parent.addSubField(m_dicomSettings.dcSerialize());
        }
        if (m_schedulerSettings != null) {
            parent.addSubField(m_schedulerSettings.dcSerialize());
        }
    }

    @Override
    protected void dcDeserialize(DCCompositeField src) throws DCException {
        super.dcDeserialize(src);

        // Resets all state first, so a field absent from src leaves its member empty or null
        // instead of keeping an earlier value; the interfaces become a HashSet even if they were a
        // TreeSet.
        m_interfaces = new HashSet<>();
        m_serverVersion = new ArrayList<>();

        m_archiveSettings = null;
        m_limitSettings = null;
        m_processModeSettings = null;
        m_hl7ServerSettings = null;
        m_dicomSettings = null;
        m_schedulerSettings = null;

        DCField[] fseq = src.getSubFields();

        if (fseq == null) {
            throw new DCException("No subfields for EradDevice configuration");
        }

        for ( DCField field : fseq ) {
            // The boolean result is ignored here, so subfields with unrecognised names are
            // skipped; subclasses can override deserializeField, handle their own names and
            // delegate the rest to this method.
            deserializeField(field);
        }
    }

    /**
     * Returns true when the field name is one this class handles, even if it adds nothing, and
     * false otherwise.
     */
    protected boolean deserializeField(DCField field) throws DCException {
        if ("Interfaces".equals(field.getName())) {
            DCField[] intSeq = getSubFieldsFrom(field);

            if (intSeq == null) {
                return true;
            }

            for ( int ii = 0; ii < intSeq.length; ++ii ) {
                // Entries named anything other than DicomInterface or DeviceInterface are skipped.
                if ("DicomInterface".equals(intSeq[ii].getName())) {
                    DicomInterface di = (DicomInterface)createDCSerializableObjectFrom(intSeq[ii]);
                    m_interfaces.add(di);
                } else if ("DeviceInterface".equals(intSeq[ii].getName())) {
                    DeviceInterface di = (DeviceInterface)createDCSerializableObjectFrom(intSeq[ii]);
                    m_interfaces.add(di);
                }
            }

            return true;
        }

        if ("ServerVersion".equals(field.getName())) {
            // "[.]" splits on a literal dot; Integer.parseInt throws NumberFormatException on an
            // empty or non-numeric part, which aborts deserialization.
            String[] parts = getStringFrom(field).split("[.]");

            for ( String part : parts ) {
                m_serverVersion.add(Integer.parseInt(part));
            }

            // "5.2" becomes [5, 2, null, null]; a version with four or more parts is kept as is.
            while (m_serverVersion.size() < 4) {
                m_serverVersion.add(null);
            }

            return true;
        }

        if ("ArchiveSettings".equals(field.getName())) {
            m_archiveSettings = (DeviceProperties)createDCSerializableObjectFrom(field);
            return true;
        }

        if ("LimitSettings".equals(field.getName())) {
            m_limitSettings = (DeviceProperties)createDCSerializableObjectFrom(field);
            return true;
        }

        if ("ProcessModeSettings".equals(field.getName())) {
            m_processModeSettings = (DeviceProperties)createDCSerializableObjectFrom(field);
            return true;
        }

        if ("HL7ServerSettings".equals(field.getName())) {
            m_hl7ServerSettings = (DeviceProperties)createDCSerializableObjectFrom(field);
            return true;
        }

        if ("DICOMSettings".equals(field.getName())) {
            m_dicomSettings = (DeviceProperties)createDCSerializableObjectFrom(field);
            return true;
        }

        if ("SchedulerSettings".equals(field.getName())) {
            m_schedulerSettings = (DeviceProperties)createDCSerializableObjectFrom(field);
            return true;
        }

        return false;
    }

    public IMProperties getArchiveSettings() {
        return m_archiveSettings == null ? null : m_archiveSettings.getProperties();
    }

    public IMProperties getLimitSettings() {
        return m_limitSettings == null ? null : m_limitSettings.getProperties();
    }

    public IMProperties getProcessModeSettings() {
        return m_processModeSettings == null ? null : m_processModeSettings.getProperties();
    }

    public IMProperties getHL7ServerSettings() {
        return m_hl7ServerSettings == null ? null : m_hl7ServerSettings.getProperties();
    }

    public boolean hasHL7() {
        if( m_hl7ServerSettings == null ) {
            return false;
        }

        // True only when HL7_TOGGLE is exactly "on"; a missing key counts as "off".
        return "on".equals(m_hl7ServerSettings.getProperty("HL7_TOGGLE", "off"));
    }


    public IMProperties getDICOMSettings() {
        return m_dicomSettings == null ? null : m_dicomSettings.getProperties();
    }

    public IMProperties getSchedulerSettings() {
        return m_schedulerSettings == null ? null : m_schedulerSettings.getProperties();
    }

    public boolean hasScheduler() {
        // The Enabled value must be exactly "true", so "TRUE" or a missing key yields false.
        return m_schedulerSettings == null ? false : "true".equals(m_schedulerSettings.getProperty("Enabled"));
    }

    public void addInterface(DeviceInterface iface) {
        m_interfaces.add(iface);
    }

    /**
     * True only when ProcessMode is exactly "Database".
     */
    public boolean isDbOnly() {
        return m_processModeSettings == null
                ? false
                : "Database".equals(m_processModeSettings.getProperty("ProcessMode"));
    }

    /**
     * Requires database-only mode as well, so NoObjectTable set to "yes" has no effect in any
     * other process mode.
     */
    public boolean isNoObjectTable() {
        return isDbOnly() && m_processModeSettings != null
                && "yes".equals(m_processModeSettings.getProperty("NoObjectTable"));
    }

    public boolean hasMultipleClusters() {
        if ( m_processModeSettings == null ) return false;

        // Logs the same result that the next line computes; EnterpriseCluster defaults to
        // "single".
        IMEnv.debugLog("hasMultipleClusters("+m_id+") :: " + ("multiple".equals(m_processModeSettings.getProperty("EnterpriseCluster", "single"))));
        return "multiple".equals(m_processModeSettings.getProperty("EnterpriseCluster", "single"));
    }

    public boolean propagateOrdersToThisServer(String srcDevice) {
        // no process mode settings: always propagate
        if ( m_processModeSettings == null ) return true;

        // Propagation only needed for multi-db devices
        if ( !hasMultipleClusters() ) return true;

        // we have a multi-db device, check its propagation setting
        String propCfg = m_processModeSettings.getProperty("PropagateOrders", "completed");
        // A missing PropagateOrders is read as "completed", which, like any value other than
        // "always" or "never", falls through to the source-device check: with multiple clusters
        // and no setting, orders propagate only when srcDevice is null.
        Helper.DEBUG("PropagateOrders:"+propCfg);
        if ( "always".equals(propCfg) ) return true;
        if ( "never".equals(propCfg) ) return false;

        // OK, so propagate to this device if it's not a return to source
        return srcDevice == null;
    }

    /**
     * Writes a RemoteConfig document holding the device id and, when devMap is non-null, a
     * DeviceTable with each device's serialization in the map's iteration order; an empty map
     * gives an empty DeviceTable.
     */
    public static void writeRemoteConfig(Writer w, String devId, Map<String,Device> devMap) throws IOException {
        DCRoot root = new DCRoot("RemoteConfig");
        root.addSubField(new DCStringField("DeviceId", devId));

        if (devMap != null) {
            DCCompositeField devs = new DCCompositeField("DeviceTable");

            for ( Device dev : devMap.values() ) {
                devs.addSubField(dev.dcSerialize());
            }

            root.addSubField(devs);
        }

        root.save(w);
    }

    /* -------------------------------------------------------------------
      collect() reads the local configuration files and the device tables
      of the database and stores the information in this device.
    */
    boolean collect(String devId, Map<String,Device> devices) throws SQLException, IOException, IMException {

        // Each file is read into a fresh IMProperties, and its group is replaced only when the
        // read yields entries; otherwise the group keeps whatever value it already had.
        IMProperties aprops = new IMProperties();
        aprops.recRead(IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg");
        if ( !aprops.isEmpty() ) {
            m_archiveSettings = new DeviceProperties("ArchiveSettings", aprops);
        }

        IMProperties lprops = new IMProperties();
        lprops.recRead(IMEnvBase.getEnv("CONF") + "/limit.conf");
        if ( !lprops.isEmpty() ) {
            m_limitSettings = new DeviceProperties("LimitSettings", lprops);
        }

        IMProperties procprops = new IMProperties();
        procprops.recRead(IMEnvBase.getEnv("CONF") + "/self.rec");
        if ( !procprops.isEmpty() ) {
            m_processModeSettings = new DeviceProperties("ProcessModeSettings", procprops);
        }

        IMProperties hprops = new IMProperties();
        hprops.recRead(IMEnvBase.getEnv("HL7_VAR") + "/server.cfg");
        if ( !hprops.isEmpty() ) {
            m_hl7ServerSettings = new DeviceProperties("HL7ServerSettings", hprops);
        }

        IMProperties dprops = new IMProperties();
        dprops.recRead(IMEnvBase.getEnv("DICOM_VAR") + "/pb-scp.cfg");

        // SERVERIP and HOST from the environment override values from pb-scp.cfg, so the DICOM
        // group exists whenever either variable is set, even if the file yields nothing.
        String serverIP = IMEnvBase.getEnv("SERVERIP");
        String serverName = IMEnvBase.getEnv("SERVERNAME");
        if ( serverIP != null ) {
            dprops.setProperty("SERVERIP", serverIP);
        }
        if ( serverName != null ) {
            dprops.setProperty("HOST", serverName);
        }

        if ( !dprops.isEmpty() ) {
            m_dicomSettings = new DeviceProperties("DICOMSettings", dprops);
        }

        // Replaced wholesale from the running server with no null padding, unlike after
        // deserialization.
        m_serverVersion.clear();
        m_serverVersion.addAll(Arrays.asList(DicomSrvToolbox.getVersionParts()));

        // Cleared before the query runs, so if preparing or executing it throws, the set stays
        // empty and the SQLException propagates.
        m_interfaces.clear();
        // The table name comes from the TARGETTBL environment variable and is concatenated into
        // the SQL; only the per-device lookup below uses a bound parameter.
        String ifq = "select ID, TYPE, HOST, HOSTNAME, PORT, AE, PROTOCOL from " + IMEnvBase.getEnv("TARGETTBL");
        try (PreparedStatement ifstmt = IMEnv.getDB().prepareStatement(ifq)) {
            // Closing the statement at the end of the try block also closes this result set, as
            // JDBC requires.
            ResultSet ifvals = ifstmt.executeQuery();
            m_interfaces.clear();
            while (ifvals.next()) {
                String iid = ifvals.getString("ID");
                String iaddr = ifvals.getString("HOST");
                String ihost = ifvals.getString("HOSTNAME");
                String ityp = ifvals.getString("TYPE");
                String ipro = ifvals.getString("PROTOCOL");
                int iport = ifvals.getInt("PORT");

                // Rows of type D, C or P become DicomInterface with their AE title and services;
                // rows of any other type become plain DeviceInterface with no services.
                if ("D".equals(ityp) || "C".equals(ityp) || "P".equals(ityp)) {
                    String aet = ifvals.getString("AE");
                    DicomInterface iface = new DicomInterface(iid, iid, ihost, iaddr, iport, aet, ipro);
                    String siq = "select SERVICE from " + IMEnvBase.getEnv("DEVSERVTBL")
                            + " where DEVICE=?";
                    // One service query is issued for each DICOM row, binding that row's id as
                    // DEVICE.
                    try (PreparedStatement sistmt = IMEnv.getDB().prepareStatement(siq)) {
                        sistmt.setString(1, iid);
                        ResultSet sivals = sistmt.executeQuery();

                        while (sivals.next()) {
                            iface.addService(sivals.getString("SERVICE"));
                        }
                        sivals.close();
                    }

                    m_interfaces.add(iface);
                } else {

                    DeviceInterface iface = new DeviceInterface(iid, iid, ihost, iaddr, iport);
                    m_interfaces.add(iface);
                }
            }
        }

        // Returns true whenever it completes; failures surface only as exceptions.
        return true;
    }

    public Integer[] getVersionParts() {
        // Returns a new array, so callers cannot change the version through it; null padding
        // entries are included.
        return m_serverVersion.toArray(new Integer[m_serverVersion.size()]);
    }

    public Set<DeviceInterface> getInterfaces() {
        // Returns the live set, so a caller's changes alter this device's interfaces.
        return m_interfaces;
    }

    public String[] getQRDevices(boolean requireForward) {
        Vector<String> qrdevs = new Vector<>();

        for ( DeviceInterface iface : m_interfaces ) {
            if ( !(iface instanceof DicomInterface) ) continue;

            DicomInterface diface = (DicomInterface)iface;
            // With requireForward false only "QR_P" is checked; with true the interface must offer
            // "ARtv" as well.
            if ( diface.hasService("QR_P") && (!requireForward || diface.hasService("ARtv"))) {
                // Collects getDevice() for each match, so two matching interfaces naming the same
                // device give duplicates.
                qrdevs.add(diface.getDevice());
            }
        }

        return qrdevs.toArray(new String[0]);
    }

    public String[] getDevicesForAETitle(String aetitle) {
        Vector<String> qrdevs = new Vector<>();

        // A null AE title gives an empty array; otherwise the match is exact and case-sensitive.
        if ( aetitle == null ) {
            return qrdevs.toArray(new String[0]);
        }

        for ( DeviceInterface iface : m_interfaces ) {
            if ( !(iface instanceof DicomInterface) ) continue;

            DicomInterface diface = (DicomInterface)iface;
            if ( aetitle.equals(diface.getAETitle()) ) {
                qrdevs.add(diface.getDevice());
            }
        }

        return qrdevs.toArray(new String[0]);
    }

    public DicomInterface[] getInterfacesSupporting(String action) {
        Vector<DicomInterface> actifs = new Vector<>();

        for ( DeviceInterface iface : m_interfaces ) {
            if ( !(iface instanceof DicomInterface) ) continue;

            DicomInterface diface = (DicomInterface)iface;
            // Only DicomInterface instances are checked; plain interfaces never match any action.
            if ( diface.hasService(action) ) {
                actifs.add(diface);
            }
        }

        return actifs.toArray(new DicomInterface[0]);
    }

    public void printInterfaces(Writer out) throws IOException {
        if ( !m_interfaces.isEmpty()) {
            for ( DeviceInterface iface : m_interfaces ) {
                // Each interface is prefixed with " --> "; output order follows the set's
                // iteration order.
                out.write(" --> ");
                iface.print(out);
            }
        }
    }

    /**
     * Groups the DicomToolbox device types that form the ERAD family, so a type can be tested with
     * contains.
     */
    static final EnumSet<DicomToolbox.DeviceType> ERAD_DEVICES = EnumSet.of(
            DicomToolbox.DeviceType.PARENT, DicomToolbox.DeviceType.CHILD, DicomToolbox.DeviceType.BACKUP_SOURCE,
            DicomToolbox.DeviceType.BACKUP_TARGET, DicomToolbox.DeviceType.MEDIA_CREATOR,
            DicomToolbox.DeviceType.MEDIA_PACS);

}
