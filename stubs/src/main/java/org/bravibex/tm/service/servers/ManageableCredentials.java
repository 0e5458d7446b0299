package org.bravibex.tm.service.servers;

import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.domain.servers.Credentials;

/**
 * Stand-in for the TM host's stored credentials, which build the credentials used with a server.
 */
public interface ManageableCredentials {

	Credentials build(StoredCredentialsManager storedCredentialsManager, BugTracker bugTracker, String username);
}
