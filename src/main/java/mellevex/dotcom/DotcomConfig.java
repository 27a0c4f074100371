/*
 * Keeps the tree of servers and other devices that is serialized to dotcom.jcfg, identifies the
 * local server through serverid.cfg, and answers topology questions over that tree, such as
 * routes, ancestors, archives, HL7 servers and QR devices. A load deserializes the file into
 * m_devices, resolves m_selfId and m_selfDevice, then calls process, which derives messageFlow.cfg
 * and per-server .info files and caches whether a scheduler sits above and whether HL7 exists in
 * the enterprise. Most queries read m_devices and m_selfDevice, so they need a finished load or
 * collection first. The static accessors reach the current instance through getConfig, which asks
 * a shared reader to check and load before handing it out. Derived and saved files are written
 * under a unique temporary name and then renamed into place.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.DotcomToolbox;
import mellevex.util.Configuration;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.jsp.JspWriter;

/**
 * Serves both as the serializable form of dotcom.jcfg and as the Configuration object the shared
 * reader loads and processes.
 */
public class DotcomConfig
extends DCSerializableObject
implements Configuration {
    /**
     * Keyed by device id and null until filled; addDevice builds a case-insensitive TreeMap, while
     * dcDeserialize and collectOLD install a Hashtable, so iteration order depends on which path
     * filled it. Several queries treat null as no devices, but dcSerialize, print and hasVersion8
     * iterate it directly and need it non-null.
     */
    Map<String, Device> m_devices = null;
    /**
     * Read once from serverid.cfg by readSelfId and kept from then on.
     */
    String m_selfId = null;
    /**
     * Set by dcDeserialize and collectOLD; process, isDbOnlyServerOnRouteTo and the route helpers
     * dereference it.
     */
    DotcomDevice m_selfDevice = null;
    /**
     * Computed in process by walking the parent chain of the self server.
     */
    boolean m_hasSchedulerAbove = false;
    /**
     * Computed in process from the HasHL7 key of messageFlow.cfg, after that file has been
     * refreshed.
     */
    boolean m_hasHl7InEnterprise = false;
    /**
     * True when dotcom.jcfg did not exist at the start of collectOLD; it makes collection failures
     * non-fatal there and is shown as the collect mode in the saved header.
     */
    boolean forced;
    /**
     * Created in the static initializer from DOTCOM_CONFIG_FILE and shared by every static
     * accessor.
     */
    static DotcomConfigReader CONFIG_READER;
    /**
     * process compares file.getPath() with this exact string, so a file given under a different
     * but equivalent path is not processed.
     */
    public static final String DOTCOM_CONFIG_FILE;
    /**
     * Lazy cache for getMultihubDeleteMode; null means not resolved yet.
     */
    MultihubDeleteMode m_multihubDeleteMode = null;
    /**
     * Lazy cache for hasVersion8: null means not computed, otherwise the stored answer is returned
     * without looking at the devices again.
     */
    Boolean m_hasVersion8 = null;

    /**
     * Each call asks the shared reader to check and load, then casts whatever configuration it
     * holds to DotcomConfig.
     */
    public static DotcomConfig getConfig() {
        CONFIG_READER.checkAndLoad();
        return (DotcomConfig)CONFIG_READER.getConfiguration();
    }

    /**
     * These static shortcuts all go through getConfig, so each call causes a checkAndLoad on the
     * shared reader before the answer is read.
     */
    public static DotcomDevice selfDevice() throws IMException {
        return DotcomConfig.getConfig().getSelfDevice();
    }

    public static String selfId() {
        return DotcomConfig.getConfig().getSelfId();
    }

    public static String selfParent() throws IMException {
        return DotcomConfig.selfDevice().getParent();
    }

    public static String[] selfChildren() throws IMException {
        return DotcomConfig.selfDevice().getChildren();
    }

    /**
     * A NullPointerException anywhere in the lookup, for example when the parent id does not map
     * to a server and getDevice returns null, yields false; an IMException from selfDevice still
     * propagates.
     */
    public static boolean hasParentMultipleClusters() throws IMException {
        boolean result;
        try {
            result = DotcomConfig.getConfig().getDevice(DotcomConfig.selfParent()).hasMultipleClusters();
        }
        catch (NullPointerException nullPointerException) {
            result = false;
        }
        return result;
    }

    /**
     * Same pattern as hasParentMultipleClusters: a missing or non-server parent gives false
     * through the caught NullPointerException.
     */
    public static boolean isParentDbOnly() throws IMException {
        boolean result;
        try {
            result = DotcomConfig.getConfig().getDevice(DotcomConfig.selfParent()).isDbOnly();
        }
        catch (NullPointerException nullPointerException) {
            result = false;
        }
        return result;
    }

    /**
     * Looks at the root of the tree, not at the self server; a null link while climbing to the
     * root yields false.
     */
    public static boolean hasMultipleClusters() throws IMException {
        boolean result;
        try {
            result = DotcomConfig.getConfig().getTopMostDevice().hasMultipleClusters();
        }
        catch (NullPointerException nullPointerException) {
            result = false;
        }
        return result;
    }

    /**
     * Sets the serialization name and resets the caches so that hasVersion8 and
     * getMultihubDeleteMode compute on first use.
     */
    public DotcomConfig() {
        this.m_dcName = "DotcomConfig";
        this.m_multihubDeleteMode = null;
        this.m_hasVersion8 = null;
        this.forced = false;
    }

    /**
     * Creates the map lazily on the first add; a later device with the same id replaces the
     * earlier one.
     */
    void addDevice(Device device) {
        if (this.m_devices == null) {
            // case-insensitive order, ties broken case-sensitively
            this.m_devices = new TreeMap<String, Device>(new Comparator<String>(){

                @Override
                public int compare(String first, String second) {
                    int result = first.compareToIgnoreCase(second);
                    // Example: "abc" and "ABC" compare equal ignoring case, so compareTo decides;
                    // 'a' minus 'A' is 32, so both stay as distinct keys with "ABC" first.
                    return result == 0 ? first.compareTo(second) : result;
                }
            });
        }
        this.m_devices.put(device.getId(), device);
    }

    /**
     * Writes every device under a single DeviceTable composite field in the map's iteration order.
     */
    @Override
    protected void dcSerialize(DCCompositeField field) {
        DCCompositeField deviceTable = new DCCompositeField("DeviceTable");
        for (Device device : this.m_devices.values()) {
            deviceTable.addSubField(device.dcSerialize());
        }
        field.addSubField(deviceTable);
    }

    @Override
    protected void dcDeserialize(DCCompositeField field) throws DCException {
        DCField[] fields = this.getSubFieldsFrom(field);
        for (int i = 0; i < fields.length; ++i) {
            // Only fields named DeviceTable are read; each one found replaces the map with a fresh
            // Hashtable, so if several appear only the last one's devices remain.
            if (!"DeviceTable".equals(fields[i].getName())) continue;
            this.m_devices = new Hashtable<String, Device>();
            DCField[] deviceFields = this.getSubFieldsFrom(fields[i]);
            for (int j = 0; j < deviceFields.length; ++j) {
                // The created object must be a Device or the cast throws; a later entry with the
                // same id overwrites an earlier one.
                Device device = (Device)this.createDCSerializableObjectFrom(deviceFields[j]);
                this.m_devices.put(device.getId(), device);
            }
        }
        // Reached with null only when no DeviceTable field was present and no map had been set
        // before.
        if (this.m_devices == null) {
            throw new DCException("Dotcom Configuration contains no devices");
        }
        // readSelfId keeps an id that is already known, so the self id comes from serverid.cfg and
        // not from the file being read.
        if (!this.readSelfId()) {
            throw new DCException("Could not determine self server ID");
        }
        // getDevice returns only DotcomDevice entries, so the self id must name a server in the
        // table, not any other kind of device.
        this.m_selfDevice = this.getDevice(this.m_selfId);
        if (this.m_selfDevice == null) {
            throw new DCException("Dotcom Configuration contains no device for Self ID");
        }
    }

    /**
     * Rebuilds the map by starting from a fresh self server and letting its collect fill the map
     * with the devices it reaches; returns whether collection succeeded.
     */
    public boolean collectOLD(String requester) throws SQLException, IOException, IMException {
        Calendar started = null;
        boolean success = true;
        // Decided before anything else, so the mode reflects whether dotcom.jcfg existed before
        // this collection wrote a new one.
        this.forced = !new File(DOTCOM_CONFIG_FILE).exists();
        if (!this.readSelfId()) {
            Helper.ERRORLOG("DotcomConfig.collect(" + requester + ") Reading Self ID FAILED");
            throw new IMException("Reading Self Server ID failed");
        }
        // A null requester marks a local collection; only then is timing recorded and the result
        // saved at the end.
        if (requester == null) {
            started = Calendar.getInstance();
        }
        // An existing map is cleared and reused rather than replaced, so anyone holding the map
        // from getDevices sees it emptied and refilled.
        if (this.m_devices == null) {
            this.m_devices = new Hashtable<String, Device>();
        } else {
            this.m_devices.clear();
        }
        this.m_selfDevice = new DotcomDevice(this.m_selfId);
        this.m_devices.put(this.m_selfId, this.m_selfDevice);
        // when the configuration file is missing, collection failures are tolerated
        try {
            if (!this.m_selfDevice.collect(requester, this.m_devices)) {
                // This IMException is caught by the handler just below, so in forced mode a false
                // result from collect is tolerated like any other failure.
                throw new IMException("Collecting data for self device and sub-tree failed");
            }
        }
        catch (SQLException sqlException) {
            if (!this.forced) {
                throw sqlException;
            }
            success = false;
        }
        catch (IMException imException) {
            if (!this.forced) {
                throw imException;
            }
            success = false;
        }
        catch (IOException ioException) {
            if (!this.forced) {
                throw ioException;
            }
            success = false;
        }
        catch (Throwable throwable) {
            if (!this.forced) {
                throw new IMException("Unexpected exception: " + Helper.throwable2String(throwable));
            }
            success = false;
        }
        if (requester == null) {
            // success is passed as the proliferate flag, so a failed forced collection is still
            // saved locally but is not sent on to other servers.
            this.save(started, Calendar.getInstance(), success);
        }
        return success;
    }

    /**
     * True when the derived file is missing or not newer than the source; equal timestamps also
     * regenerate. Since lastModified of a missing source is 0, an existing derived file is then
     * kept.
     */
    private boolean needToCreateDerived(File file, String path) {
        File derived = new File(path);
        if (!derived.exists()) {
            return true;
        }
        return derived.lastModified() <= file.lastModified();
    }

    /**
     * Writes <id>.info for one server under directory, holding only the flags that are true; an
     * absent key means false.
     */
    private void checkAndCreateDeviceInfo(File file, DotcomDevice dotcomDevice, File directory) {
        if (file == null) {
            return;
        }
        if (dotcomDevice == null) {
            return;
        }
        File infoFile = new File(directory, dotcomDevice.getId() + ".info");
        if (!this.needToCreateDerived(file, infoFile.getAbsolutePath())) {
            return;
        }
        IMProperties properties = new IMProperties();
        if (dotcomDevice.isDbOnly()) {
            properties.setProperty("DbOnly", "true");
        }
        if (dotcomDevice.hasMultipleClusters()) {
            properties.setProperty("MultipleCluster", "true");
        }
        if (dotcomDevice.hasScheduler()) {
            properties.setProperty("HasScheduler", "true");
        }
        IMProperties settings = dotcomDevice.getHL7ServerSettings();
        // HasHL7 is set only when HL7_TOGGLE is exactly "on"; missing settings or any other value
        // leave it out.
        if (settings != null && "on".equals(settings.getProperty("HL7_TOGGLE"))) {
            properties.setProperty("HasHL7", "true");
        }
        // Only a non-null AE_TITLE is copied; a server without DICOM settings gets no AE_TITLE
        // key.
        if ((settings = dotcomDevice.getDICOMSettings()) != null) {
            String aeTitle = settings.getProperty("AE_TITLE");
            if (aeTitle != null) {
                properties.setProperty("AE_TITLE", aeTitle);
            }
        }
        // The time and counter suffix keeps concurrent writers from sharing a temporary name; if
        // the rename fails the temporary file is deleted and any existing .info file stays as it
        // was.
        File tmpFile = new File(infoFile.getAbsolutePath() + ".tmp." + System.currentTimeMillis() + "." + Helper.getCounter());
        properties.recWrite(tmpFile.getPath(), "# Derived from var/conf/dotcom.jcfg\n");
        if (!tmpFile.renameTo(infoFile)) {
            tmpFile.delete();
        }
    }

    /**
     * Covers only DotcomDevice entries, and each .info file is regenerated only when it is older
     * than the source file.
     */
    private void checkAndCreateDeviceInfoFiles(File file) {
        if (file == null) {
            return;
        }
        File directory = new File(IMEnvBase.getEnv("DICOM_VAR") + "/devices");
        for (Device device : this.m_devices.values()) {
            if (!(device instanceof DotcomDevice)) continue;
            this.checkAndCreateDeviceInfo(file, (DotcomDevice)device, directory);
        }
    }

    /**
     * Recursively searches the tree from dotcomDevice for a scheduler and an enabled HL7 server,
     * writing findings into the shared properties; caller is the id of the device that made the
     * call, so the walk does not turn back the way it came. Order per device: its own settings,
     * then the parent, then the children, stopping once both are found.
     */
    void collectRISInfo(DotcomDevice dotcomDevice, String caller, IMProperties properties) {
        // The flags start from what properties already hold, so a device reached after a find
        // elsewhere does not look for that feature again.
        boolean hasHl7 = "true".equals(properties.getProperty("HasHL7"));
        boolean hasScheduler = "true".equals(properties.getProperty("HasScheduler"));
        IMEnv.debugLog("DotcomConfig::collectRISInfo() at " + dotcomDevice.getId() + " (caller: " + caller + ")");
        if (hasHl7 && hasScheduler) {
            IMEnv.debugLog("DotcomConfig::collectRISInfo() at " + dotcomDevice.getId() + " Both HL7 and scheduler is already set");
            return;
        }
        // A multi-cluster server's own scheduler and HL7 settings are never counted, but the walk
        // still goes on through its parent and children.
        if (!dotcomDevice.hasMultipleClusters()) {
            IMEnv.debugLog("DotcomConfig::collectRISInfo() at " + dotcomDevice.getId() + " NOT multi-cluster");
            // The assignment inside the condition runs only when no scheduler was known yet.
            if (!hasScheduler && (hasScheduler = dotcomDevice.hasScheduler())) {
                properties.setProperty("HasScheduler", "true");
                IMEnv.debugLog("DotcomConfig::collectRISInfo() at " + dotcomDevice.getId() + " Scheduler found");
            }
            if (!hasHl7) {
                IMProperties hl7Settings = dotcomDevice.getHL7ServerSettings();
                if (hl7Settings != null && "on".equals(hl7Settings.getProperty("HL7_TOGGLE"))) {
                    IMEnv.debugLog("DotcomConfig::collectRISInfo() at " + dotcomDevice.getId() + " HL7 found");
                    properties.setProperty("HasHL7", "true");
                    hasHl7 = true;
                    if ("yes".equals(hl7Settings.getProperty("SEND_COMPLETED"))) {
                        properties.setProperty("AlwaysSendCompletedMessage", "true");
                    }
                    // Example: "30" gives 30, "-5" is clamped to 0, and a missing or non-numeric
                    // value makes parseInt throw, which is swallowed, leaving 0.
                    int updateNewerThan = 0;
                    try {
                        updateNewerThan = Integer.parseInt(hl7Settings.getProperty("UPDATE_PATIENT_IN_STUDIES"));
                        if (updateNewerThan < 0) {
                            updateNewerThan = 0;
                        }
                    }
                    catch (Throwable throwable) {
                        // empty catch block
                    }
                    properties.setProperty("UpdatePatientInStudiesNewerThan", "" + updateNewerThan);
                }
            }
        }
        if (hasHl7 && hasScheduler) {
            IMEnv.debugLog("DotcomConfig::collectRISInfo() at " + dotcomDevice.getId() + " Both HL7 and scheduler is already set [after local]");
            return;
        }
        String parent = dotcomDevice.getParent();
        // When the call came from the parent, the parent is not searched again.
        if (parent != null && !parent.equals(caller)) {
            IMEnv.debugLog("DotcomConfig::collectRISInfo() at " + dotcomDevice.getId() + " Checking parent '" + parent + "' for RIS devices ");
            this.collectRISInfo(this.getDevice(parent), dotcomDevice.getId(), properties);
            if (!hasScheduler && "true".equals(properties.getProperty("HasScheduler"))) {
                // Set after the recursive call returns, so it overwrites any value set deeper.
                // Example: self A, parent B, grandparent C with HL7: inside B, DeviceTowardHL7
                // becomes C, then back in A it becomes B, the neighbour of the starting server.
                properties.setProperty("DeviceTowardScheduler", parent);
                hasScheduler = true;
                IMEnv.debugLog("DotcomConfig::collectRISInfo() at " + dotcomDevice.getId() + " Scheduler found at parent " + parent);
            }
            if (!hasHl7 && "true".equals(properties.getProperty("HasHL7"))) {
                properties.setProperty("DeviceTowardHL7", parent);
                hasHl7 = true;
                IMEnv.debugLog("DotcomConfig::collectRISInfo() at " + dotcomDevice.getId() + " HL7 found at parent " + parent);
            }
        }
        if (hasHl7 && hasScheduler) {
            IMEnv.debugLog("DotcomConfig::collectRISInfo() at " + dotcomDevice.getId() + " Both HL7 and scheduler is already set [after parent]");
            return;
        }
        // When the call came up from a child, this device returns here without searching any of
        // its children, including the caller's siblings.
        if (caller != null && dotcomDevice.isChild(caller)) {
            IMEnv.debugLog("DotcomConfig::collectRISInfo() at " + dotcomDevice.getId() + " Called from child server, do not check at children");
            return;
        }
        String[] children = dotcomDevice.getChildren();
        if (children != null) {
            for (int i = 0; i < children.length; ++i) {
                String child = children[i];
                IMEnv.debugLog("DotcomConfig::collectRISInfo() at " + dotcomDevice.getId() + " Checking child '" + child + "' for RIS devices ");
                // If a child id does not map to a server, getDevice returns null and the recursive
                // call throws NullPointerException, ending the whole search;
                // checkAndCreateMessageFlow catches that and writes what was gathered so far.
                this.collectRISInfo(this.getDevice(child), dotcomDevice.getId(), properties);
                if (!hasScheduler && "true".equals(properties.getProperty("HasScheduler"))) {
                    properties.setProperty("DeviceTowardScheduler", child);
                    hasScheduler = true;
                    IMEnv.debugLog("DotcomConfig::collectRISInfo() at " + dotcomDevice.getId() + " Scheduler found at child " + child);
                }
                if (!hasHl7 && "true".equals(properties.getProperty("HasHL7"))) {
                    properties.setProperty("DeviceTowardHL7", child);
                    hasHl7 = true;
                    IMEnv.debugLog("DotcomConfig::collectRISInfo() at " + dotcomDevice.getId() + " HL7 found at child " + child);
                }
                // Leaves the loop as soon as both features are known, so later children are not
                // visited.
                if (!hasHl7 || !hasScheduler) continue;
                IMEnv.debugLog("DotcomConfig::collectRISInfo() at " + dotcomDevice.getId() + " Both HL7 and scheduler is already set [after child]");
                return;
            }
        }
    }

    /**
     * Regenerates IFACE_VAR/messageFlow.cfg only when it is older than the source file; the search
     * starts at the self server with no caller, so both the parent and the children are searched.
     */
    private void checkAndCreateMessageFlow(File file) {
        String path = IMEnvBase.getEnv("IFACE_VAR") + "/messageFlow.cfg";
        if (!this.needToCreateDerived(file, path)) {
            return;
        }
        IMEnv.debugLog("DotcomConfig::process(): create messageFlow.cfg");
        IMProperties properties = new IMProperties();
        // With no device map the file is still written, holding no keys.
        if (this.m_devices != null) {
            IMEnv.debugLog("DotcomConfig::process(): devices != null");
            try {
                this.collectRISInfo(this.m_selfDevice, null, properties);
            }
            catch (Throwable throwable) {
                IMEnv.debugLog("DotcomConfig::process() Exception: " + Helper.throwable2String(throwable));
            }
        }
        // Same temporary-name-then-rename pattern as the .info files; on a failed rename the old
        // messageFlow.cfg stays in place.
        File tmpFile = new File(path + ".tmp." + System.currentTimeMillis() + "." + Helper.getCounter());
        properties.recWrite(tmpFile.getPath(), "# Derived from var/conf/dotcom.jcfg\n");
        if (!tmpFile.renameTo(new File(path))) {
            tmpFile.delete();
        }
    }

    @Override
    public void process(File file) {
        IMEnv.debugLog("DotcomConfig::process()");
        // Any other path leaves the derived files and cached flags untouched.
        if (!DOTCOM_CONFIG_FILE.equals(file.getPath())) {
            IMEnv.debugLog("DotcomConfig::process() NOT dotcom.jcfg");
            return;
        }
        // The message flow file is written before m_hasHl7InEnterprise reads HasHL7 back from it,
        // so this order has to stay.
        this.checkAndCreateMessageFlow(file);
        boolean schedulerAbove = false;
        // walk up the parent chain looking for a scheduler
        if (!this.m_selfDevice.hasScheduler()) {
            DotcomDevice dotcomDevice = this.m_selfDevice;
            String parent;
            // Every parent id on the chain must map to a DotcomDevice; a missing entry or another
            // device type makes the cast or the call throw out of process. A scheduler on the self
            // server itself leaves schedulerAbove false.
            while ((parent = dotcomDevice.getParent()) != null) {
                dotcomDevice = (DotcomDevice)this.m_devices.get(parent);
                if (!dotcomDevice.hasScheduler()) continue;
                schedulerAbove = true;
                break;
            }
        }
        this.m_hasSchedulerAbove = schedulerAbove;
        // messageFlow.cfg is rewritten only when stale, so this value may come from a file
        // produced by an earlier run.
        this.m_hasHl7InEnterprise = "true".equals(IMEnv.getConfigProperty(IMEnvBase.getEnv("IFACE_VAR") + "/messageFlow.cfg", "HasHL7"));
        // Run after the flags above; each .info file depends only on its own server's settings.
        this.checkAndCreateDeviceInfoFiles(file);
    }

    /**
     * When the file does not exist, a Recollector runs first and any failure there returns false
     * without loading. Exceptions from reading or deserializing propagate to the caller.
     */
    @Override
    public boolean loadConfig(File file) throws SQLException, IOException, DCException, IMException {
        if (!file.exists()) {
            IMEnv.debugLog("Load collects dotcom structure");
            try {
                new Recollector(false).recollect();
            }
            catch (Throwable throwable) {
                IMEnv.debugLog("DotcomConfig failed to collect dotcom structure: " + Helper.throwable2String(throwable));
                return false;
            }
        }
        DCRoot root = new DCRoot("DotcomConfig");
        root.load(file);
        // Must come before process, which needs m_devices and m_selfDevice filled in.
        this.dcDeserialize(root);
        this.process(file);
        return true;
    }

    @Override
    public boolean load(File file) {
        // Turns the checked exceptions of loadConfig into a logged error and a false result;
        // runtime exceptions, such as those process may throw, are not caught here.
        try {
            return this.loadConfig(file);
        }
        catch (SQLException sqlException) {
            Helper.ERRORLOG("SQLException caught while collecting dotcom structure " + Helper.throwable2String(sqlException));
        }
        catch (IOException ioException) {
            Helper.ERRORLOG("IOException caught while collecting or loading dotcom structure " + Helper.throwable2String(ioException));
        }
        catch (DCException dcException) {
            Helper.ERRORLOG("DCException caught while loading dotcom configuration from " + file.getAbsolutePath() + " " + Helper.throwable2String(dcException));
        }
        catch (IMException imException) {
            Helper.ERRORLOG("IMException caught while loading dotcom configuration from " + file.getAbsolutePath() + " " + Helper.throwable2String(imException));
        }
        return false;
    }

    /**
     * Either time may be null and is then left out of the header.
     */
    private void save(Calendar started, Calendar ended, boolean proliferate) throws IOException {
        // The header is an XML-style comment block placed ahead of the serialized data by
        // root.save.
        StringWriter stringWriter = new StringWriter(256);
        PrintWriter printWriter = new PrintWriter(stringWriter);
        printWriter.println("<!--");
        // %1$-20s left-aligns the label in 20 columns; a missing self id is shown as N/A.
        printWriter.format("   %1$-20s: %2$s", "Collect server", Helper.htmlEncode(this.m_selfId == null ? "N/A" : this.m_selfId));
        printWriter.println();
        printWriter.format("   %1$-20s: %2$s", "Collect mode", this.forced ? "Forced (missing dotcom.jcfg)" : "Recollect");
        printWriter.println();
        if (started != null) {
            // %2$tF %2$tT prints the same Calendar as an ISO date followed by a 24-hour time.
            printWriter.format("   %1$-20s: %2$tF %2$tT", "Collect started", started);
            printWriter.println();
        }
        if (ended != null) {
            printWriter.format("   %1$-20s: %2$tF %2$tT", "Collect ended", ended);
            printWriter.println();
        }
        // DotcomDevice entries count as servers and every other entry as a device; a null map
        // gives zero for both.
        int deviceCount = 0;
        int serverCount = 0;
        if (this.m_devices != null) {
            for (Device device : this.m_devices.values()) {
                if (device instanceof DotcomDevice) {
                    ++serverCount;
                    continue;
                }
                ++deviceCount;
            }
        }
        printWriter.format("   %1$-20s: %2$d", "Server count", serverCount);
        printWriter.println();
        printWriter.format("   %1$-20s: %2$d", "Device count", deviceCount);
        printWriter.println();
        printWriter.println("-->");
        printWriter.close();
        DCRoot root = new DCRoot("DotcomConfig");
        this.dcSerialize(root);
        // Saved under a unique hidden name in CONF and then renamed onto dotcom.jcfg.
        File file = new File(IMEnvBase.getEnv("CONF") + "/.dotcom.jcfg_" + System.currentTimeMillis() + "_" + Helper.getCounter());
        try {
            root.save(file, stringWriter.toString());
            // renameTo's result is not checked; the finally block removes the temporary file
            // whether the save threw or the rename left it behind.
            file.renameTo(new File(DOTCOM_CONFIG_FILE));
        }
        finally {
            if (file.exists()) {
                file.delete();
            }
        }
        // Runs after the local file is in place, so proliferateFile is handed the final path.
        if (proliferate) {
            DotcomToolbox.proliferateFile(DOTCOM_CONFIG_FILE);
        }
    }

    /**
     * Returns null when there is no map, the id is unknown, or the entry is not a DotcomDevice;
     * with a Hashtable-backed map a null id throws NullPointerException.
     */
    public DotcomDevice getDevice(String id) {
        if (this.m_devices == null) {
            return null;
        }
        Object device = this.m_devices.get(id);
        if (device instanceof DotcomDevice) {
            return (DotcomDevice)device;
        }
        return null;
    }

    /**
     * Looks the self id up again instead of returning m_selfDevice, and throws rather than
     * returning null when it is absent.
     */
    public DotcomDevice getSelfDevice() throws IMException {
        DotcomDevice dotcomDevice = this.getDevice(this.m_selfId);
        if (dotcomDevice == null) {
            throw new IMException("EXCEPTION_CONFIGURATION_DOES_NOT_CONTAINS_INFO", true);
        }
        return dotcomDevice;
    }

    @Deprecated
    public static DotcomConfig reCollectOLD(JspWriter jspWriter, String requester) throws SQLException, IOException, IMException {
        DotcomConfig dotcomConfig = new DotcomConfig();
        if (!dotcomConfig.collectOLD(requester)) {
            throw new IMException("Collecting dotcom config " + (requester == null ? "" : " for " + requester) + " failed");
        }
        if (requester != null) {
            DotcomDevice.writeRemoteConfig(jspWriter, dotcomConfig.getSelfId(), dotcomConfig.getDevices());
            jspWriter.flush();
        }
        return dotcomConfig;
    }

    /**
     * Once set, the id is never re-read, even if serverid.cfg changes later.
     */
    boolean readSelfId() {
        if (this.m_selfId != null) {
            return true;
        }
        this.m_selfId = DotcomConfig.staticReadSelfID();
        return this.m_selfId != null;
    }

    /**
     * When serverid.cfg is missing, runs createselfid.sh from DOTCOM_HOME with an environment
     * holding only HOME, then reads the file anyway; null is returned if SELF_SERVER_ID is still
     * absent.
     */
    public static String staticReadSelfID() {
        File file = new File(IMEnvBase.getEnv("CONF") + "/serverid.cfg");
        if (!file.exists()) {
            String[] command = new String[]{IMEnvBase.getEnv("DOTCOM_HOME") + "/createselfid.sh"};
            String[] environment = new String[]{"HOME=" + IMEnvBase.getEnv("HOME")};
            Helper.runCommand(command, environment);
        }
        IMProperties properties = new IMProperties();
        properties.recRead(file.getAbsolutePath());
        return properties.getProperty("SELF_SERVER_ID");
    }

    public String getSelfId() {
        return this.m_selfId;
    }

    /**
     * Returns the field itself, so changes made by the caller affect this configuration.
     */
    public Map<String, Device> getDevices() {
        return this.m_devices;
    }

    /**
     * False when getRouteTo finds no route. Otherwise checks each route entry except the target
     * and returns true once any of them is db-only.
     */
    public boolean isDbOnlyServerOnRouteTo(String target) throws IMException {
        boolean found = false;
        Stack<String> stack = new Stack<String>();
        if (!this.m_selfDevice.getRouteTo(target, this.m_devices, stack)) {
            return false;
        }
        // a db-only self device ignores its own db-only children at the start of the route
        if (this.m_selfDevice.isDbOnly()) {
            // Pops from the top while the top entry is a db-only child of the self server, so
            // those hops are not counted.
            while (!stack.isEmpty()) {
                String next = stack.peek();
                if (!this.m_selfDevice.isChild(next) || !this.getDevice(next).isDbOnly()) break;
                stack.pop();
            }
        }
        // Iterating a Stack walks from the bottom up, in Vector order; the target is skipped
        // because only servers between here and the target matter.
        for (String hop : stack) {
            if (found) break;
            Helper.DEBUG("isDbOnlyServerOnRouteTo", "Checking " + hop + " on route to " + target);
            if (target.equals(hop)) {
                Helper.DEBUG("isDbOnlyServerOnRouteTo", " skipping " + hop + " from checking");
                continue;
            }
            found |= this.getDevice(hop).isDbOnly();
        }
        return found;
    }

    /**
     * Each result has the form "@<serverId>". Any exception, such as a non-server entry failing
     * the cast or missing archive settings, silently drops that device.
     */
    public Vector<String> getArchiveServers() {
        Vector<String> vector = new Vector<String>();
        if (this.m_devices != null) {
            for (Device device : this.m_devices.values()) {
                try {
                    DotcomDevice dotcomDevice = (DotcomDevice)device;
                    if (dotcomDevice.isDbOnly()) continue;
                    String archive = dotcomDevice.getArchiveSettings().getProperty("Archive", "no");
                    // Keeps only Archive "yes" or "readonly"; "no" or a missing key is skipped, as
                    // is a server reached through a db-only hop.
                    if (!"yes".equals(archive) && !"readonly".equals(archive) || this.isDbOnlyServerOnRouteTo(dotcomDevice.getId())) continue;
                    vector.add("@" + dotcomDevice.getId());
                }
                catch (Throwable throwable) {
                    // empty catch block
                }
            }
        }
        return vector;
    }

    /**
     * Lists servers above the self server, plus the self server when includeSelf is set, whose
     * archive mode is "no" or "readonly" and whose NO_DELETE is "true".
     */
    public Vector<String> getEnterpriseArchives(boolean includeSelf) {
        Vector<String> vector = new Vector<String>();
        if (this.m_devices != null) {
            for (Device device : this.m_devices.values()) {
                if (!(device instanceof DotcomDevice)) continue;
                DotcomDevice dotcomDevice = (DotcomDevice)device;
                if (dotcomDevice.isDbOnly()) continue;
                IMProperties limitSettings = dotcomDevice.getLimitSettings();
                if (limitSettings == null) {
                    limitSettings = new IMProperties();
                }
                String archive = "no";
                IMProperties archiveSettings = dotcomDevice.getArchiveSettings();
                if (archiveSettings != null) {
                    archive = archiveSettings.getProperty("Archive", "no");
                }
                // Example: Archive "readonly" with NO_DELETE absent passes, because the default is
                // "true"; Archive "yes" or any unrecognised value is dropped, and missing archive
                // settings count as "no" and pass.
                if ("yes".equals(archive) || !"no".equals(archive) && !"readonly".equals(archive) || !"true".equals(limitSettings.getProperty("NO_DELETE", "true"))) continue;
                // The self server cannot be above itself, so without includeSelf it is never
                // listed.
                if (includeSelf && this.m_selfId.equals(dotcomDevice.getId())) {
                    vector.add(dotcomDevice.getId());
                    continue;
                }
                if (!this.isAbove(this.m_selfDevice, dotcomDevice)) continue;
                vector.add(dotcomDevice.getId());
            }
        }
        return vector;
    }

    /**
     * Each entry has the form "<qrDevice>@<serverId>"; servers that are db-only, behind a db-only
     * hop, or that throw while being read are skipped.
     */
    public Vector<String> getQRDevices(boolean qrFlag) {
        Vector<String> vector = new Vector<String>();
        if (this.m_devices != null) {
            for (Device device : this.m_devices.values()) {
                try {
                    DotcomDevice dotcomDevice = (DotcomDevice)device;
                    if (dotcomDevice.isDbOnly()) continue;
                    if (this.isDbOnlyServerOnRouteTo(dotcomDevice.getId())) continue;
                    String[] qrDevices = dotcomDevice.getQRDevices(qrFlag);
                    if (qrDevices == null) continue;
                    for (int i = 0; i < qrDevices.length; ++i) {
                        vector.add(qrDevices[i] + "@" + dotcomDevice.getId());
                    }
                }
                catch (Throwable throwable) {
                    // empty catch block
                }
            }
        }
        return vector;
    }

    /**
     * Collects AE titles of interfaces supporting "StrP" whose device is not a known server,
     * deduplicated and sorted by the TreeSet.
     */
    public String[] getMoveTargetDevices() {
        TreeSet<String> treeSet = new TreeSet<String>();
        if (this.m_devices != null) {
            for (Device device : this.m_devices.values()) {
                try {
                    DotcomDevice dotcomDevice = (DotcomDevice)device;
                    if (dotcomDevice.isDbOnly()) continue;
                    if (this.isDbOnlyServerOnRouteTo(dotcomDevice.getId())) continue;
                    DicomInterface[] interfaces = dotcomDevice.getInterfacesSupporting("StrP");
                    if (interfaces == null) continue;
                    for (int i = 0; i < interfaces.length; ++i) {
                        String interfaceDevice = interfaces[i].getDevice();
                        // This lookup goes through the shared getConfig() rather than this
                        // instance, which also triggers the reader's checkAndLoad.
                        if (DotcomConfig.getConfig().getDevice(interfaceDevice) != null) continue;
                        treeSet.add(interfaces[i].getAETitle());
                    }
                }
                catch (Throwable throwable) {
                    // empty catch block
                }
            }
        }
        return treeSet.toArray(new String[0]);
    }

    /**
     * Returns the non-db-only children of parentId, skipping excludedId, with each db-only child
     * replaced by its own such descendants. Example: P has children A (db-only) and B, and A has C
     * and the excluded D; the result is [C, B]. An unknown parentId gives an empty list.
     */
    public List<String> getHubs(String parentId, String excludedId) {
        ArrayList<String> arrayList = new ArrayList<String>();
        DotcomDevice dotcomDevice = this.getDevice(parentId);
        if (dotcomDevice == null) {
            return arrayList;
        }
        String[] children = dotcomDevice.getChildren();
        // Every child must be a server with a non-null children array, and excludedId must be
        // non-null, or a NullPointerException results.
        for (int i = 0; i < children.length; ++i) {
            String child = children[i];
            DotcomDevice childDevice = this.getDevice(child);
            if (excludedId.equals(childDevice.getId())) continue;
            if (!childDevice.isDbOnly()) {
                arrayList.add(child);
                continue;
            }
            arrayList.addAll(this.getHubs(child, excludedId));
        }
        return arrayList;
    }

    /**
     * Lists every server id; with topMostAsEmpty the root of the tree appears as "" instead of its
     * id. If the root cannot be found, no entry is replaced.
     */
    public String[] getServers(boolean topMostAsEmpty) {
        DotcomDevice topMost = null;
        try {
            topMost = this.getTopMostDevice();
        }
        catch (IMException imException) {
            // empty catch block
        }
        Vector<String> vector = new Vector<String>();
        if (this.m_devices != null) {
            for (Device device : this.m_devices.values()) {
                try {
                    DotcomDevice dotcomDevice = (DotcomDevice)device;
                    if (topMostAsEmpty && dotcomDevice.equals(topMost)) {
                        vector.add("");
                        continue;
                    }
                    vector.add(dotcomDevice.getId());
                }
                catch (Throwable throwable) {
                    // empty catch block
                }
            }
        }
        return vector.toArray(new String[0]);
    }

    /**
     * Pre-order list of id and all its descendants. Example: A with children B and C, and B with
     * child D, gives [A, B, D, C]. Every id reached must be a server.
     */
    public List<String> getSubtree(String id) {
        ArrayList<String> arrayList = new ArrayList<String>();
        arrayList.add(id);
        String[] children = this.getDevice(id).getChildren();
        for (int i = 0; i < children.length; ++i) {
            arrayList.addAll(this.getSubtree(children[i]));
        }
        return arrayList;
    }

    public String[] getHl7Servers() {
        Vector<String> vector = new Vector<String>();
        if (this.m_devices != null) {
            for (Device device : this.m_devices.values()) {
                try {
                    DotcomDevice dotcomDevice = (DotcomDevice)device;
                    if (this.isDbOnlyServerOnRouteTo(dotcomDevice.getId())) continue;
                    IMProperties hl7Settings = dotcomDevice.getHL7ServerSettings();
                    if (hl7Settings == null || !"on".equals(hl7Settings.getProperty("HL7_TOGGLE", "off"))) continue;
                    vector.add(dotcomDevice.getId());
                }
                catch (Throwable throwable) {
                    // empty catch block
                }
            }
        }
        // Returns null rather than an empty array when no server qualifies.
        if (vector.isEmpty()) {
            return null;
        }
        return vector.toArray(new String[0]);
    }

    public DotcomDevice getServerTowards(String target) throws IMException {
        // Returns null when there is no self server, no route, or an empty route.
        String serverName = this.getServerNameTowards(target);
        if (serverName == null) {
            return null;
        }
        return this.getDevice(serverName);
    }

    public String getServerNameTowards(String target) throws IMException {
        if (this.m_selfDevice == null) {
            IMEnv.debugLog("getServerNameTowards() selfDevice is null");
            return null;
        }
        Stack<String> stack = new Stack<String>();
        if (!this.m_selfDevice.getRouteTo(target, this.m_devices, stack)) {
            return null;
        }
        if (stack.empty()) {
            return null;
        }
        // Returns the top entry of the stack that getRouteTo filled, leaving the route unchanged
        // for later calls because the stack is local.
        return stack.pop();
    }

    public DotcomDevice getTopMostDevice() throws IMException {
        if (this.m_selfDevice == null) {
            throw new IMException("Self device is null");
        }
        DotcomDevice device = this.m_selfDevice;
        // Each parent id must name a server; otherwise getDevice returns null and the next step
        // throws NullPointerException, which the static hasMultipleClusters turns into false.
        while (device.getParent() != null) {
            device = this.getDevice(device.getParent());
        }
        return device;
    }

    public DotcomDevice getTopMostDeviceInSingleEnterprise() throws IMException {
        if (this.m_selfDevice == null) {
            throw new IMException("Self device is null");
        }
        DotcomDevice device = this.m_selfDevice;
        // Climbs only while the parent is not multi-cluster. Example: self S, parent P,
        // grandparent M with multiple clusters: S moves to P, then stops because M is
        // multi-cluster, returning P.
        while (device.getParent() != null && !this.getDevice(device.getParent()).hasMultipleClusters()) {
            device = this.getDevice(device.getParent());
        }
        return device;
    }

    public void print(Writer writer) throws IOException, IMException {
        writer.write("Self ID: " + this.m_selfId + "\n");
        writer.write("Devices:\n");
        // Needs a non-null device map; the tree below is printed from the root, with the self id
        // passed so printTree can mark it.
        for (Device device : this.m_devices.values()) {
            device.print(writer);
        }
        writer.write("Tree:\n");
        if (this.m_selfDevice == null) {
            writer.write("ERROR: Self Device is NULL\n");
            return;
        }
        DotcomDevice root = this.m_selfDevice;
        while (root.getParent() != null) {
            root = this.getDevice(root.getParent());
        }
        root.printTree(writer, this.m_devices, this.m_selfId, 0);
    }

    public Stack<String> getRoute(DotcomDevice from, DotcomDevice to) throws IMException {
        Stack<String> stack = new Stack<String>();
        // getRouteTo's result is ignored, so with no route the stack holds only the from id.
        from.getRouteTo(to.getId(), this.m_devices, stack);
        // The from id is pushed on top only when the route does not already include it.
        if (!stack.contains(from.getId())) {
            stack.push(from.getId());
        }
        return stack;
    }

    public boolean hasSchedulerAbove() {
        return this.m_hasSchedulerAbove;
    }

    public boolean hasHl7InEnterprise() {
        return this.m_hasHl7InEnterprise;
    }

    /**
     * True when ancestor is a strict ancestor of device. Example: D's parent is P and P's parent
     * is R; isAbove(D, R) checks P, then recurses and finds R. A device is never above itself.
     */
    public boolean isAbove(DotcomDevice device, DotcomDevice ancestor) {
        String parent = device.getParent();
        String id = ancestor.getId();
        if (parent == null) {
            return false;
        }
        if (parent.equals(id)) {
            return true;
        }
        return this.isAbove(this.getDevice(parent), ancestor);
    }

    MultihubDeleteMode getMultihubDeleteMode() throws IMException {
        if (this.m_multihubDeleteMode == null) {
            String parent;
            // the first setting found from self upwards wins
            for (DotcomDevice dotcomDevice = this.getSelfDevice(); dotcomDevice != null; dotcomDevice = parent == null ? null : this.getDevice(parent)) {
                try {
                    // Asked from the self server upwards; a device whose settings throw or give no
                    // mode is passed over, and its parent is tried next.
                    this.m_multihubDeleteMode = MultihubDeleteMode.settingToMode(dotcomDevice.getProcessModeSettings().getProperty("MultihubDeleteMode"), null);
                    if (this.m_multihubDeleteMode != null) break;
                }
                catch (Throwable throwable) {
                    // empty catch block
                }
                parent = dotcomDevice.getParent();
            }
            // With no setting anywhere up to the root, the result is OBSOLETE, and that is cached
            // like any other result.
            if (this.m_multihubDeleteMode == null) {
                this.m_multihubDeleteMode = MultihubDeleteMode.OBSOLETE;
            }
        }
        return this.m_multihubDeleteMode;
    }

    public boolean hasVersion8() {
        if (this.m_hasVersion8 == null) {
            // Checks the cache again under the lock so that only one thread scans the devices.
            synchronized (this) {
                if (this.m_hasVersion8 == null) {
                    Boolean hasVersion8 = Boolean.FALSE;
                    for (Device device : this.m_devices.values()) {
                        try {
                            // True if any server reports isV8; non-server entries fail the cast
                            // and are skipped.
                            if (!((DotcomDevice)device).isV8()) continue;
                            hasVersion8 = Boolean.TRUE;
                            break;
                        }
                        catch (Throwable throwable) {
                            // empty catch block
                        }
                    }
                    this.m_hasVersion8 = hasVersion8;
                }
            }
        }
        return this.m_hasVersion8;
    }

    static {
        // Built from the CONF environment value when the class is initialised.
        DOTCOM_CONFIG_FILE = IMEnvBase.getEnv("CONF") + "/dotcom.jcfg";
        // Created after the path is set, since the reader is constructed from it.
        CONFIG_READER = new DotcomConfigReader(DOTCOM_CONFIG_FILE);
    }
}
