/*
 * Readers call getCachedValues, which records the pair in knownPairs and reads cacheMap; on a miss
 * the pair goes onto the shared queue and each ValueCacheWorker is started. This class only reads
 * cacheMap, so entries are filled by the workers in this package. The workers reach the queue,
 * scheduler, credentials manager and the four pools through the package-private getters. Two
 * scheduled paths feed the queue again: the cron task re-queues every known pair, and retryLater
 * re-queues one pair after RETRY_DELAY.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.caching;

import gitlabbt.org.gitlab4j.api.models.Epic;
import gitlabbt.org.gitlab4j.api.models.Label;
import gitlabbt.org.gitlab4j.api.models.Milestone;
import gitlabbt.org.gitlab4j.api.models.ProjectUser;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.IntStream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;
import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.plugin.bugtracker.gitlab.exceptions.CannotFindNextMatchWithCronException;
import org.bravibex.tm.plugin.bugtracker.gitlab.exceptions.InvalidCacheUpdateCronException;
import org.bravibex.tm.service.servers.StoredCredentialsManager;

/**
 * Caches the users, labels, milestones and epics of GitLab project paths. A read that misses
 * queues the pair for the workers; every pair read so far is queued again at each match of the
 * update cron (property gitlab.cache.update-cron, every hour by default).
 */
@Component
public class ValueCacheManager {

	/**
	 * rangeClosed(1, WORKER_COUNT) below gives the workers ids 1 and 2.
	 */
	private static final int WORKER_COUNT = 2;
	/**
	 * A pair passed to retryLater is queued again 5 minutes later, and only that pair.
	 */
	static final Duration RETRY_DELAY = Duration.ofMinutes(5);

	/**
	 * Package-visible so that workers and tests in this package can reach it; a key is present
	 * only after an update has finished for that pair.
	 */
	final Map<CompositeCacheKey, CachedValues> cacheMap = new ConcurrentHashMap<>();

	private final Queue<BugTrackerAndPath> queue = new ConcurrentLinkedQueue<>();
	/**
	 * Every pair read so far, keyed like cacheMap. A second read of the same key replaces the
	 * stored BugTrackerAndPath, so the cron task queues the latest BugTracker object.
	 */
	private final Map<CompositeCacheKey, BugTrackerAndPath> knownPairs = new ConcurrentHashMap<>();
	private final List<ValueCacheWorker> workers;
	private final TaskScheduler taskScheduler;
	private final StoredCredentialsManager storedCredentialsManager;
	/**
	 * One pool per value type, all keyed by each model's getId, so the values of different paths
	 * on the same bug tracker can share instances.
	 */
	private final ValuePool<ProjectUser> userPool = new ValuePool<>(ProjectUser::getId);
	private final ValuePool<Label> labelPool = new ValuePool<>(Label::getId);
	private final ValuePool<Milestone> milestonePool = new ValuePool<>(Milestone::getId);
	private final ValuePool<Epic> epicPool = new ValuePool<>(Epic::getId);

	/**
	 * The default cron "0 0 * * * *" uses Spring's six fields (second, minute, hour, day, month,
	 * weekday): second 0 of minute 0 of every hour.
	 */
	public ValueCacheManager(TaskScheduler taskScheduler, StoredCredentialsManager storedCredentialsManager,
							 @Value("${gitlab.cache.update-cron:0 0 * * * *}") String updateCron) {
		this.taskScheduler = taskScheduler;
		this.storedCredentialsManager = storedCredentialsManager;
		// The workers are created here; what starts them is a call to queue.
		this.workers = IntStream.rangeClosed(1, WORKER_COUNT).mapToObj(id -> new ValueCacheWorker(this, id)).toList();
		// The cron is checked before anything is scheduled, so a bad value fails bean creation and
		// no task is left behind.
		taskScheduler.schedule(() -> queue(knownPairs.values()), createUpdateTrigger(updateCron));
	}

	private static CronTrigger createUpdateTrigger(String updateCron) {
		CronExpression cronExpression;
		try {
			// An unparsable text such as "every hour" makes parse throw IllegalArgumentException,
			// which is rethrown as InvalidCacheUpdateCronException.
			cronExpression = CronExpression.parse(updateCron);
		} catch (IllegalArgumentException ex) {
			throw new InvalidCacheUpdateCronException(updateCron);
		}
		// A valid cron can still have no future match, e.g. "0 0 0 30 2 *" (30 February); next
		// returns null for it.
		if (cronExpression.next(LocalDateTime.now()) == null) {
			throw new CannotFindNextMatchWithCronException(updateCron);
		}
		return new CronTrigger(updateCron);
	}

	/**
	 * The cached values of the project path, or null on a miss, which queues the pair.
	 */
	public CachedValues getCachedValues(BugTracker bugTracker, String path) {
		CompositeCacheKey key = new CompositeCacheKey(bugTracker.getId(), path);
		BugTrackerAndPath bugTrackerAndPath = new BugTrackerAndPath(bugTracker, path);
		// The pair is recorded on hits as well as misses, so the cron task refreshes every path
		// that has been read.
		knownPairs.put(key, bugTrackerAndPath);
		CachedValues cachedValues = cacheMap.get(key);
		// Each miss queues again: two reads before the first update finishes put the pair on the
		// queue twice.
		if (cachedValues == null) {
			queue(List.of(bugTrackerAndPath));
		}
		return cachedValues;
	}

	void retryLater(BugTracker bugTracker, String path) {
		// Only the one pair is queued; the rest of knownPairs waits for the cron.
		taskScheduler.schedule(() -> queue(List.of(new BugTrackerAndPath(bugTracker, path))), Instant.now().plus(RETRY_DELAY));
	}

	/**
	 * The workers are started once for all the pairs queued together.
	 */
	private void queue(Collection<BugTrackerAndPath> bugTrackerAndPaths) {
		// Items are added before the workers are started, so a worker that starts finds them.
		queue.addAll(bugTrackerAndPaths);
		workers.forEach(ValueCacheWorker::start);
	}

	Queue<BugTrackerAndPath> getQueue() {
		return queue;
	}

	TaskScheduler getTaskScheduler() {
		return taskScheduler;
	}

	StoredCredentialsManager getStoredCredentialsManager() {
		return storedCredentialsManager;
	}

	ValuePool<ProjectUser> getUserPool() {
		return userPool;
	}

	ValuePool<Label> getLabelPool() {
		return labelPool;
	}

	ValuePool<Milestone> getMilestonePool() {
		return milestonePool;
	}

	ValuePool<Epic> getEpicPool() {
		return epicPool;
	}
}
