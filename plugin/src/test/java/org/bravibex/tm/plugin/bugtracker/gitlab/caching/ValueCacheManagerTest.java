/*
 * The update cron runs every second, so every known pair is queued again about once a second and
 * credential changes show up within a few ticks. awaitEntry polls cacheMap directly until an entry
 * for bug tracker 1 and the path meets the condition. The tests cover a miss filled from GitLab,
 * error entries, missing reporting-cache credentials and bad crons that stop the context start.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.caching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gitlabbt.org.gitlab4j.api.models.Epic;
import gitlabbt.org.gitlab4j.api.models.Milestone;
import gitlabbt.org.gitlab4j.api.models.ProjectUser;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.bravibex.tm.domain.servers.TokenAuthCredentials;
import org.bravibex.tm.plugin.bugtracker.gitlab.PluginTestBase;
import org.bravibex.tm.plugin.bugtracker.gitlab.exceptions.CannotFindNextMatchWithCronException;
import org.bravibex.tm.plugin.bugtracker.gitlab.exceptions.InvalidCacheUpdateCronException;

class ValueCacheManagerTest extends PluginTestBase {

	private ValueCacheManager manager;

	@Override
	protected Map<String, Object> properties() {
		// Six fields, all "*": a match each second.
		return Map.of("gitlab.cache.update-cron", "* * * * * *");
	}

	@BeforeEach
	void getManager() {
		manager = bean(ValueCacheManager.class);
	}

	private CachedValues awaitEntry(String path, Predicate<CachedValues> condition) throws InterruptedException {
		// 100 attempts 100 ms apart give an entry about 10 seconds to appear before the test
		// fails.
		for (int attempt = 0; attempt < 100; attempt++) {
			CachedValues cachedValues = manager.cacheMap.get(new CompositeCacheKey(1L, path));
			if (cachedValues != null && condition.test(cachedValues)) {
				return cachedValues;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No such cache entry for " + path);
	}

	@Test
	void aReadOnAMissFillsTheEntryFromGitLab() throws InterruptedException {
		// The cache starts empty, so both first reads return null and queue their paths.
		assertNull(manager.getCachedValues(bugTracker, SHOP));
		assertNull(manager.getCachedValues(bugTracker, NOTES));

		CachedValues shop = awaitEntry(SHOP, cachedValues -> true);
		assertEquals(List.of("jdoe", "rroe"), shop.users().stream().map(ProjectUser::getUsername).toList());
		assertEquals(5, shop.labels().size());
		assertEquals(List.of("1.0"), shop.milestones().stream().map(Milestone::getTitle).toList());
		assertEquals(List.of("Checkout", "Accounts"), shop.epics().stream().map(Epic::getTitle).toList());
		CachedValues notes = awaitEntry(NOTES, cachedValues -> true);
		assertTrue(notes.epics().isEmpty());
		// Same object, not just equal: the user pool shares the instance across both paths of bug
		// tracker 1.
		assertSame(shop.users().get(0), notes.users().get(0));
		// A hit returns the stored entry itself.
		assertSame(shop, manager.getCachedValues(bugTracker, SHOP));
	}

	@Test
	void aFailedUpdateLeavesAnErrorEntryOrFlagsTheValuesItHad() throws InterruptedException {
		// The path is absent from the data file, so the update fails and the entry has null lists
		// and the error flag.
		manager.getCachedValues(bugTracker, "acme/missing");
		CachedValues missing = awaitEntry("acme/missing", cachedValues -> true);
		assertFalse(missing.hasCachedValues());
		assertTrue(missing.lastUpdateError());

		manager.getCachedValues(bugTracker, SHOP);
		awaitEntry(SHOP, cachedValues -> !cachedValues.lastUpdateError());
		// From the next cron tick on, updates of SHOP fail; the entry keeps its two users and
		// gains the error flag.
		host.reportingCacheCredentials.put(1L, new TokenAuthCredentials("wrong"));
		CachedValues flagged = awaitEntry(SHOP, CachedValues::lastUpdateError);
		assertEquals(2, flagged.users().size());
	}

	@Test
	void noEntryWithoutReportingCacheCredentials() throws InterruptedException {
		// Without reporting-cache credentials no entry appears in 1.5 s, more than one cron tick.
		host.reportingCacheCredentials.clear();
		manager.getCachedValues(bugTracker, SHOP);
		Thread.sleep(1500);
		assertNull(manager.cacheMap.get(new CompositeCacheKey(1L, SHOP)));

		// The read put SHOP in knownPairs, so a later cron tick queues it again and, with
		// credentials back, the entry fills well before the 5-minute retry.
		host.reportingCacheCredentials.put(1L, token());
		awaitEntry(SHOP, cachedValues -> true);
	}

	@Test
	void anUpdateCronWithoutMatchesStopsTheStart() {
		// "every hour" does not parse; "0 0 0 30 2 *" parses but 30 February has no date, so no
		// next match exists.
		assertStartFails(InvalidCacheUpdateCronException.class, "every hour");
		assertStartFails(CannotFindNextMatchWithCronException.class, "0 0 0 30 2 *");
	}

	private static void assertStartFails(Class<? extends Exception> exceptionType, String updateCron) {
		BeanCreationException exception = assertThrows(BeanCreationException.class,
			() -> startContext(Map.of("gitlab.cache.update-cron", updateCron)));
		// getMostSpecificCause reaches the constructor's exception through Spring's wrapping.
		assertInstanceOf(exceptionType, exception.getMostSpecificCause());
	}
}
