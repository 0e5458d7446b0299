package org.bravibex.tm.plugin.bugtracker.gitlab.exceptions;

import java.io.Serial;

/**
 * An exception thrown when a cron pattern is invalid
 */
public class InvalidCacheUpdateCronException extends RuntimeException {

	@Serial
	private static final long serialVersionUID = -6882692754225642248L;

	/**
	 * @param cronValue The invalid pattern
	 */
	public InvalidCacheUpdateCronException(final String cronValue) {
		// The rejected expression is embedded verbatim in the message, followed by a period.
		super("Invalid cron expression: %s.".formatted(cronValue));
	}
}
