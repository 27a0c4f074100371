// Stand-in for the maker's server-to-server (RMI substitute) layer, which no registry serves.
package com.erad.rmisubstitute.param.core;

/** Directions in the hierarchy (a type only here). */
public enum RmiDirection {
}
