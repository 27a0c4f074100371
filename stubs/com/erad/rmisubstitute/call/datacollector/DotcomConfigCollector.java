// Stand-in for the maker's server-to-server (RMI substitute) layer, which no registry serves.
// It has no transport to other servers: this server is collected for real, every neighbouring
// dotcom server gets a failed result, and the results are merged as the real layer merges them.
package com.erad.rmisubstitute.call.datacollector;

import com.erad.rmisubstitute.RMIContext;
import com.erad.rmisubstitute.param.dotcom.DotcomResult;
import com.erad.rmisubstitute.param.dotcom.RmiDeviceInterface;
import com.erad.rmisubstitute.param.dotcom.RmiDotcomDevice;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.Recollector;
import mellevex.dotcom.recollect.ResultMerger;

import java.util.HashMap;

public class DotcomConfigCollector {
  public HashMap<String, DotcomResult> run(RMIContext context) {
    HashMap<String, DotcomResult> results = new HashMap<String, DotcomResult>();
    String selfId = DotcomConfig.staticReadSelfID();
    DotcomResult self = Recollector.collectDotcomInfo("collect");
    results.put(selfId, self);
    if (!self.isGood()) return results;
    for (RmiDeviceInterface iface : ((RmiDotcomDevice) self.getMap().get(selfId)).getInterfaces()) {
      if ("C".equals(iface.getDeviceType()) || "P".equals(iface.getDeviceType())) {
        DotcomResult peer = new DotcomResult();
        peer.fail(selfId, iface.getId(), "not reachable: no transport to other servers in this stand-in");
        results.put(iface.getId(), peer);
      }
    }
    new ResultMerger(null, results).merge();
    return results;
  }
}
