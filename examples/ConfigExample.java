// Loads the dotcom configuration as every part of the server does, prints the tree and a few answers.
// Run from the checkout's top folder: bash examples/config.sh
import mellevex.dotcom.DotcomConfig;

import java.io.PrintWriter;
import java.util.Arrays;

public class ConfigExample {
  public static void main(String[] args) throws Exception {
    DotcomConfig config = DotcomConfig.getConfig();
    PrintWriter out = new PrintWriter(System.out, true);
    config.print(out);
    out.flush();
    String top = config.getTopMostDevice().getId();
    System.out.println("top-most server:           " + top);
    System.out.println("next server towards LEAF:  " + config.getServerNameTowards("LEAF"));
    System.out.println("route from LEAF to self:   " + config.getRoute(config.getDevice("LEAF"), config.getSelfDevice()));
    System.out.println("hubs under " + top + ":           " + config.getHubs(top, config.getSelfId()));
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
  }
}
