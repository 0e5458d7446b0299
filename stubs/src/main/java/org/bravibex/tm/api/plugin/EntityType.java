/*
 * Stand-in for the TM host's entity types.
 */
package org.bravibex.tm.api.plugin;

public enum EntityType {
	PROJECT,
	TEST_CASE
}
