package org.bravibex.tm.api.plugin;

/**
 * Stand-in for the TM host's entity types.
 */
public enum EntityType {
	PROJECT,
	TEST_CASE
}
