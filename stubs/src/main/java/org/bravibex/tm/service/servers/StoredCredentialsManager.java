package org.bravibex.tm.service.servers;

/**
 * Stand-in for the TM host's store of server credentials.
 */
public interface StoredCredentialsManager {

	ManageableCredentials findReportingCacheCredentials(Long serverId);
}
