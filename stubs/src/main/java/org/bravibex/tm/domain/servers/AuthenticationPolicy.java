/*
 * Stand-in for the TM host's authentication policy of a server.
 */
package org.bravibex.tm.domain.servers;

public enum AuthenticationPolicy {
	USER,
	APP_LEVEL
}
