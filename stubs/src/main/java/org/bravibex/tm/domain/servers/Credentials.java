package org.bravibex.tm.domain.servers;

/**
 * Stand-in for the TM host's credentials of a server.
 */
public interface Credentials {
}
