package org.bravibex.tm.core.foundation.logger;

/**
 * Stand-in for the TM host's logger: an slf4j logger.
 */
public interface Logger extends org.slf4j.Logger {
}
