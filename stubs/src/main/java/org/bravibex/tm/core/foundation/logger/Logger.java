/*
 * Stand-in for the TM host's logger: an slf4j logger.
 */
package org.bravibex.tm.core.foundation.logger;

public interface Logger extends org.slf4j.Logger {
}
