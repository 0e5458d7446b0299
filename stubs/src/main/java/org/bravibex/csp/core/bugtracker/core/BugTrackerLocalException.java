/*
 * Stand-in for the TM host's error of a bug tracker connector on the TM side.
 */
package org.bravibex.csp.core.bugtracker.core;

public class BugTrackerLocalException extends RuntimeException {

	public BugTrackerLocalException(String message, Throwable cause) {
		super(message, cause);
	}

	public BugTrackerLocalException(Throwable cause) {
		super(cause);
	}
}
