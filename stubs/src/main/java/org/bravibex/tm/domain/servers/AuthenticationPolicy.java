package org.bravibex.tm.domain.servers;

/**
 * Stand-in for the TM host's authentication policy of a server.
 */
public enum AuthenticationPolicy {
	USER,
	APP_LEVEL
}
