/*
 * Stand-in for the TM host's credentials of a server.
 */
package org.bravibex.tm.domain.servers;

public interface Credentials {
}
