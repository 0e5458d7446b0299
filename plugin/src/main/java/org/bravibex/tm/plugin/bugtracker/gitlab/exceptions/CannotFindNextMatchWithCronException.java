package org.bravibex.tm.plugin.bugtracker.gitlab.exceptions;

import java.io.Serial;

/**
 * An exception thrown when a cron pattern cannot find the next match
 */
public class CannotFindNextMatchWithCronException extends RuntimeException {

	@Serial
	private static final long serialVersionUID = -7281974398890902049L;

	/**
	 * @param cronValue The cron value
	 */
	public CannotFindNextMatchWithCronException(String cronValue) {
		// The cron value is embedded verbatim so the failing expression shows in the message.
		super("Cannot find next match with cron expression: %s.".formatted(cronValue));
	}

	
}
