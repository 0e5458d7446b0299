/*
 * Stand-in for the TM host's services: bug trackers, TM projects and credentials (by bug tracker
 * id) held in maps that its caller fills.
 */
package org.bravibex.tm.stubs;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.domain.project.GenericProject;
import org.bravibex.tm.domain.servers.Credentials;
import org.bravibex.tm.service.internal.repository.BugTrackerDao;
import org.bravibex.tm.service.project.GenericProjectManagerService;
import org.bravibex.tm.service.servers.CredentialsProvider;
import org.bravibex.tm.service.servers.ManageableCredentials;
import org.bravibex.tm.service.servers.StoredCredentialsManager;

public class InMemoryHost implements CredentialsProvider, StoredCredentialsManager, BugTrackerDao,
	GenericProjectManagerService {

	public final Map<Long, BugTracker> bugTrackers = new ConcurrentHashMap<>();
	public final Map<Long, GenericProject> projects = new ConcurrentHashMap<>();
	public final Map<Long, Credentials> appLevelCredentials = new ConcurrentHashMap<>();
	public final Map<Long, Credentials> userCredentials = new ConcurrentHashMap<>();
	public final Map<Long, ManageableCredentials> reportingCacheCredentials = new ConcurrentHashMap<>();

	@Override
	public Optional<Credentials> getAppLevelCredentials(BugTracker server) {
		return Optional.ofNullable(appLevelCredentials.get(server.getId()));
	}

	@Override
	public Optional<Credentials> getCurrentUserCredentials(BugTracker server) {
		return Optional.ofNullable(userCredentials.get(server.getId()));
	}

	@Override
	public ManageableCredentials findReportingCacheCredentials(Long serverId) {
		return reportingCacheCredentials.get(serverId);
	}

	@Override
	public BugTracker getReferenceById(Long id) {
		return bugTrackers.get(id);
	}

	@Override
	public GenericProject findById(Long projectId) {
		return projects.get(projectId);
	}
}
