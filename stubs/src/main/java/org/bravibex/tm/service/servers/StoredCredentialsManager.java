/*
 * Stand-in for the TM host's store of server credentials.
 */
package org.bravibex.tm.service.servers;

public interface StoredCredentialsManager {

	ManageableCredentials findReportingCacheCredentials(Long serverId);
}
