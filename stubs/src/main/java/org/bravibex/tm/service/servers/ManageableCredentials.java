/*
 * Stand-in for the TM host's stored credentials, which build the credentials used with a server.
 */
package org.bravibex.tm.service.servers;

import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.domain.servers.Credentials;

public interface ManageableCredentials {

	Credentials build(StoredCredentialsManager storedCredentialsManager, BugTracker bugTracker, String username);
}
