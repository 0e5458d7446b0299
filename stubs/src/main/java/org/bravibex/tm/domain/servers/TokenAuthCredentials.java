/*
 * Stand-in for the TM host's token credentials, as stored and as used.
 */
package org.bravibex.tm.domain.servers;

import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.service.servers.ManageableCredentials;
import org.bravibex.tm.service.servers.StoredCredentialsManager;

public record TokenAuthCredentials(String token) implements Credentials, ManageableCredentials {

	@Override
	public Credentials build(StoredCredentialsManager storedCredentialsManager, BugTracker bugTracker, String username) {
		return this;
	}
}
