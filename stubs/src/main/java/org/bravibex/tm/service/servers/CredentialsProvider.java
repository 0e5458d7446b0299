/*
 * Stand-in for the TM host's provider of the credentials to use with a server.
 */
package org.bravibex.tm.service.servers;

import java.util.Optional;

import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.domain.servers.Credentials;

public interface CredentialsProvider {

	Optional<Credentials> getAppLevelCredentials(BugTracker server);

	Optional<Credentials> getCurrentUserCredentials(BugTracker server);
}
