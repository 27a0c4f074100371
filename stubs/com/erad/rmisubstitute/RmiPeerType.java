// Stand-in for the maker's server-to-server (RMI substitute) layer, which no registry serves.
package com.erad.rmisubstitute;

/** Kinds of peer servers (a type only here). */
public enum RmiPeerType {
}
