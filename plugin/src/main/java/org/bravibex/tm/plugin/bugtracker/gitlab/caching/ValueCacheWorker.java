/*
 * Drains the manager's queue of bug tracker and project path pairs and, for each one, fetches that
 * GitLab project's users, labels, milestones and epics and stores the result in the manager's
 * cache map. start() schedules a run on the manager's scheduler, and the run holds a per-worker
 * lock so that two runs of the same worker never overlap. When an update fails, the entry is
 * marked as errored: earlier values are kept if there are any, and HTTP 429 responses are handed
 * back to the manager for a later retry. When debug logging is on, the project path and bug
 * tracker id are placed in the MDC, and each fetch and store step is timed.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.caching;

import gitlabbt.org.gitlab4j.api.GitLabApiException;
import gitlabbt.org.gitlab4j.api.models.Epic;
import gitlabbt.org.gitlab4j.api.models.Project;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.MDC;
import org.bravibex.tm.core.foundation.logger.Logger;
import org.bravibex.tm.core.foundation.logger.LoggerFactory;
import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.domain.servers.Credentials;
import org.bravibex.tm.plugin.bugtracker.gitlab.client.GitLabApiWrapper;
import org.bravibex.tm.service.servers.ManageableCredentials;
import org.bravibex.tm.service.servers.StoredCredentialsManager;

public class ValueCacheWorker {

	private static final Logger LOGGER = LoggerFactory.getLogger(ValueCacheWorker.class);
	private static final String FETCH_OPERATION = "Fetching";
	private static final String CACHE_OPERATION = "Caching";
	private static final String BUGTRACKER_ID = "bugtrackerId";
	private static final String PROJECT_PATH = "projectPath";

	private final ValueCacheManager manager;
	private final int id;
	/**
	 * Per-instance monitor, so it only serializes runs of this worker and not runs of other
	 * workers sharing the same manager.
	 */
	private final Object lock = new Object();

	ValueCacheWorker(ValueCacheManager valueCacheManager, int id) {
		this.manager = valueCacheManager;
		this.id = id;
	}

	public void start() {
		// The run is scheduled for the current instant, so it starts as soon as the scheduler has
		// a free thread.
		manager.getTaskScheduler().schedule(this::processInSynchronizedBlock, Instant.now());
	}

	private void processInSynchronizedBlock() {
		synchronized (lock) {
			doProcess();
		}
	}

	private void doProcess() {
		// The loop ends as soon as a poll finds the queue empty. Items queued after that are handled
		// only on a later start().
		BugTrackerAndPath bugTrackerAndPath;
		while ((bugTrackerAndPath = manager.getQueue().poll()) != null) {

			BugTracker bugTracker = bugTrackerAndPath.bugTracker();
			String projectPath = bugTrackerAndPath.path();
			Long bugtrackerId = bugTracker.getId();

			// A bug tracker with no stored cache credentials is skipped with a warning, and its
			// cache entry is left as it was.
			Credentials credentials = findCredentials(bugtrackerId, bugTracker);

			if (credentials == null) {
				LOGGER.warn("[Worker #{}] No credentials found for bugtracker {}. Cache cannot be used",
					id, bugtrackerId);
				continue;
			}
			updateCachedValues(bugTracker, credentials, projectPath);
		}
	}

	private Credentials findCredentials(Long bugtrackerId, BugTracker bugTracker) {
		StoredCredentialsManager storedCredentialsManager = manager.getStoredCredentialsManager();
		ManageableCredentials manageableCredentials = storedCredentialsManager
			.findReportingCacheCredentials(bugtrackerId);
		if (manageableCredentials == null) {
			return null;
		}

		return manageableCredentials.build(storedCredentialsManager, bugTracker, null);
	}

	private void updateCachedValues(BugTracker bugTracker, Credentials credentials, String path) {

		boolean isDebugEnabled = LOGGER.isDebugEnabled();
		if (isDebugEnabled) {
			// The MDC values are set only when debug is enabled, because they are read only by
			// formatOperationTimeLogMessage, which runs only on the debug path of timeOperation.
			MDC.put(PROJECT_PATH, path);
			MDC.put(BUGTRACKER_ID, String.valueOf(bugTracker.getId()));
		}

		LOGGER.trace("[Worker #{}] Updating cache for project {} and bug tracker {}",
			id, path, bugTracker.getId());

		CompositeCacheKey key = new CompositeCacheKey(bugTracker.getId(), path);

		// startTime stays 0 when debug is off; it is read only in the finally block, and only when
		// debug is on.
		long startTime = isDebugEnabled ? System.nanoTime() : 0;
		boolean success = false;
		// The wrapper is closed by try-with-resources whether the fetch succeeds or throws.
		try (GitLabApiWrapper gitLabApiWrapper = createGitLabApiWrapper(bugTracker, credentials)) {

			Project project = gitLabApiWrapper.getProject(path);

			CachedValues cachedValues = fetchDataToCache(path, bugTracker.getId(), gitLabApiWrapper, project);
			// The map is written only after all four fetches succeed, so a failed update never
			// replaces an entry with partial data.
			manager.cacheMap.put(key, cachedValues);
			success = true;

			LOGGER.trace("[Worker #{}] Finished cache update for project {} and bug tracker {}",
				id, path, bugTracker.getId());

		} catch (Throwable e) {
			handleCacheUpdateError(bugTracker, path, e, key);
		} finally {
			if (isDebugEnabled) {
				MDC.remove(PROJECT_PATH);
				MDC.remove(BUGTRACKER_ID);
				// Nanoseconds are converted to fractional milliseconds; for example, 12_345_678 ns
				// becomes 12.345678, which prints as "12.35".
				double durationMs = ((double) (System.nanoTime() - startTime)) / 1_000_000;
				String durationStr = "%.2f".formatted(durationMs);
				LOGGER.debug("[Worker #{}] {} for project {} (bugtracker {}) in {}ms",
					id,
					success ? "Cache updated" : "Failed to update cache",
					path,
					bugTracker.getId(),
					durationStr);
			}
		}
	}

	private CachedValues fetchDataToCache(String path, Long bugTrackerId, GitLabApiWrapper gitLabApiWrapper,
												  Project project) throws GitLabApiException {
		// The four sections run in the order written, each fetch nested inside its store step. A
		// GitLabApiException from the users, labels or milestones fetch aborts the whole update,
		// but epics cannot abort it because findEpics turns its failure into an empty list.
		return CachedValues.of(

			timeStore("Users", () -> manager.getUserPool().replaceWithReferences(bugTrackerId,
				timeFetch("ProjectUsers", () -> gitLabApiWrapper.getProjectUsers(path)))),

			timeStore("Labels", () -> manager.getLabelPool().replaceWithReferences(bugTrackerId,
				timeFetch("ProjectLabels", () -> gitLabApiWrapper.getProjectLabels(path)))),

			timeStore("Milestones", () -> manager.getMilestonePool().replaceWithReferences(bugTrackerId,
				timeFetch("ProjectMilestones", () -> gitLabApiWrapper.getProjectMilestones(path)))),

			timeStore("Epics", () -> manager.getEpicPool().replaceWithReferences(bugTrackerId,
				timeFetch("ProjectEpics", () -> findEpics(gitLabApiWrapper, project))))

		);
	}

	private void handleCacheUpdateError(BugTracker bugTracker, String path, Throwable e, CompositeCacheKey key) {
		// An existing entry keeps its values and is only flagged with the error; a project with no
		// entry yet gets an error-only entry.
		if (manager.cacheMap.containsKey(key)) {
			manager.cacheMap.put(key, manager.cacheMap.get(key).withLastUpdateError());
		} else {
			manager.cacheMap.put(key, CachedValues.error());
		}

		GitLabApiException gitLabApiException = extractGitLabApiException(e);
		// Rate-limited (HTTP 429) updates are handed to retryLater instead of being logged as
		// errors.
		if (gitLabApiException != null && gitLabApiException.getHttpStatus() == 429) {
			LOGGER.info("[Worker #{}] Usage limit was hit for project {} and bug tracker {}. Cache update will be retried in {} minutes.",
				id, path, bugTracker.getId(), ValueCacheManager.RETRY_DELAY.toMinutes(), e);
			manager.retryLater(bugTracker, path);
		} else {
			String message = "[Worker #%s] Error while updating cache for project %s and bug tracker %s."
				.formatted(id, path, bugTracker.getId());

			// The entry for key is always present here, because one of the two branches above has
			// just put it.
			if (manager.cacheMap.get(key).hasCachedValues()) {
				message += " The previously cached will be used until the next update.";
			}

			LOGGER.error(message, e);
		}
	}

	private GitLabApiException extractGitLabApiException(Throwable throwable) {
		if (throwable instanceof GitLabApiException gitLabApiException) {
			return gitLabApiException;
		}

		// The GitLab exception is also found when it sits directly under a RuntimeException, for
		// example when a lambda wraps it, but only one level deep; deeper causes give null.
		if (throwable instanceof RuntimeException && throwable.getCause() != null) {
			Throwable cause = throwable.getCause();

			if (cause instanceof GitLabApiException causeException) {
				return causeException;
			}
		}

		return null;
	}

	private <T> T timeFetch(String label, CheckedSupplier<T, GitLabApiException> supplier) throws GitLabApiException {
		return timeOperation(FETCH_OPERATION, label, supplier);
	}

	private <T> T timeStore(String label, CheckedSupplier<T, GitLabApiException> supplier) throws GitLabApiException {
		return timeOperation(CACHE_OPERATION, label, supplier);
	}

	/**
	 * When debug is off, the supplier runs without timing or logging. When debug is on, the
	 * finally block logs the duration even if the supplier throws. toMillis truncates, so
	 * 1_999_999 ns is logged as 1 ms.
	 */
	private <T, E extends Exception> T timeOperation(String operation, String label, CheckedSupplier<T, E> supplier) throws E {
		if (!LOGGER.isDebugEnabled()) {
			return supplier.get();
		}

		long start = System.nanoTime();

		try {
			return supplier.get();
		} finally {
			long ms = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
			LOGGER.debug(formatOperationTimeLogMessage("{} {} took {} ms"), operation, label, ms);
		}
	}

	@FunctionalInterface
	private interface CheckedSupplier<T, E extends Exception> {
		T get() throws E;
	}

	private List<Epic> findEpics(GitLabApiWrapper gitLabApiWrapper, Project project) {
		try {
			// A failed epics fetch is logged only at trace level and yields an empty list, so it
			// never fails the cache update.
			return gitLabApiWrapper.getEpics(project);
		} catch (GitLabApiException e) {
			LOGGER.trace("Error while fetching epics for project " + project.getPathWithNamespace(), e);
			return Collections.emptyList();
		}
	}

	private GitLabApiWrapper createGitLabApiWrapper(BugTracker bugTracker, Credentials credentials) {
		return new GitLabApiWrapper(bugTracker, credentials);
	}

	private String formatOperationTimeLogMessage(String message) {
		// Only the worker id and the MDC values are filled in with %s; the {} placeholders in
		// message are left for the logger to fill in.
		return "[Worker #%s] project %s (bugtracker %s) - %s"
			.formatted(id, MDC.get(PROJECT_PATH), MDC.get(BUGTRACKER_ID), message);
	}
}
