// Loads the dotcom configuration as every part of the server does, prints the tree and a few answers,
// then what the RMI helper answers other servers.
// Run from the checkout's top folder: bash examples/config.sh
import mellevex.dotcom.DotcomConfig;
import mellevex.http.rmi.RmiDotcomHelperImpl;

import java.io.PrintWriter;
import java.util.Arrays;

/**
 * Builds one configuration object and asks it each question in turn, then asks a helper created
 * here the server-to-server questions. Any failure ends main with its exception, since main
 * declares Throwable.
 */
public class ConfigExample {
  public static void main(String[] args) throws Throwable {
    DotcomConfig config = DotcomConfig.getConfig();
    // The writer is created with autoflush, so each println on it flushes.
    PrintWriter out = new PrintWriter(System.out, true);
    config.print(out);
    // The explicit flush pushes the printed tree out before the answers below, which go straight
    // to System.out rather than through this writer.
    out.flush();
    // The top-most ID is kept because it both labels and scopes the hubs question below.
    String top = config.getTopMostDevice().getId();
    System.out.println("top-most server:           " + top);
    System.out.println("next server towards LEAF:  " + config.getServerNameTowards("LEAF"));
    // Both ends of the route are passed as device objects, the LEAF device and this server's own
    // device, rather than as names.
    System.out.println("route from LEAF to self:   " + config.getRoute(config.getDevice("LEAF"), config.getSelfDevice()));
    System.out.println("hubs under " + top + ":           " + config.getHubs(top, config.getSelfId()));
    // Arrays.toString is used wherever the call returns an array, because printing an array
    // directly shows only its type and hash.
    System.out.println("servers:                   " + Arrays.toString(config.getServers(true)));
    System.out.println("archive servers:           " + config.getArchiveServers());
    System.out.println("enterprise archives:       " + config.getEnterpriseArchives(true));
    System.out.println("Q/R devices:               " + config.getQRDevices(false));
    System.out.println("move targets:              " + Arrays.toString(config.getMoveTargetDevices()));
    System.out.println("HL7 servers:               " + Arrays.toString(config.getHl7Servers()));
    System.out.println("db-only server on route to LEAF: " + config.isDbOnlyServerOnRouteTo("LEAF"));
    System.out.println("has version 8:             " + config.hasVersion8());
    System.out.println("scheduler above:           " + config.hasSchedulerAbove());
    System.out.println("HL7 in enterprise:         " + config.hasHl7InEnterprise());

    // What another server is answered when it calls this one through the server-to-server layer
    RmiDotcomHelperImpl helper = new RmiDotcomHelperImpl();
    System.out.println("helper: self " + helper.getSelfDeviceID() + ", parent " + helper.getParentDeviceID()
        + ", peers " + helper.getAllRmiPeers() + ", self db-only " + helper.isSelfDbOnly() + ", parent db-only " + helper.isParentDbOnly());
    System.out.println("helper: towards LEAF " + helper.getServerNameTowards("LEAF") + ", same version as LEAF "
        + helper.isSameDeviceVersion("LEAF") + ", main version of HUB2 " + helper.getMainVersion("HUB2"));
    // The base address and the path go in as separate arguments, and the printed result is
    // whatever the helper joins from them.
    System.out.println("helper: URL " + helper.getUrl("https://hub2.example:8443", "/dotcom/getconfig.jsp"));
    System.out.println("helper: parent and children in the device table " + helper.getParentIDFromDB() + " "
        + Arrays.toString(helper.getChildrenFromDB()));
  }
}
