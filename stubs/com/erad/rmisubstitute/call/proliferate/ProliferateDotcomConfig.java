// Stand-in for the maker's server-to-server (RMI substitute) layer, which no registry serves.
// It has no transport to other servers: with none configured there is nothing to do, otherwise
// it refuses, naming them.
package com.erad.rmisubstitute.call.proliferate;

import com.erad.rmisubstitute.RMIContext;

import mellevex.exception.IMException;
import mellevex.jsputil.DotcomToolbox;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProliferateDotcomConfig {
  boolean force;

  public ProliferateDotcomConfig(boolean force) {
    this.force = force;
  }

  public void proliferateOnly(RMIContext context) throws IMException {
    List<String> servers = new ArrayList<String>();
    try {
      if (DotcomToolbox.getParentID() != null) servers.add(DotcomToolbox.getParentID());
      servers.addAll(Arrays.asList(DotcomToolbox.getChildren()));
    } catch (SQLException e) {
      throw new IMException("Reading the other servers failed: " + e.getMessage());
    }
    if (!servers.isEmpty()) {
      throw new IMException("Cannot proliferate to " + servers + ": no transport to other servers in this stand-in");
    }
  }
}
