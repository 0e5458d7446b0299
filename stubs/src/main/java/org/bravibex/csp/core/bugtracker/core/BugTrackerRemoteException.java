/*
 * Stand-in for the TM host's error of a bug tracker connector on the remote side.
 */
package org.bravibex.csp.core.bugtracker.core;

public class BugTrackerRemoteException extends RuntimeException {

	public BugTrackerRemoteException(String message, Throwable cause) {
		super(message, cause);
	}
}
