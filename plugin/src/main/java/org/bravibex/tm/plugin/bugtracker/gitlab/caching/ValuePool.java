package org.bravibex.tm.plugin.bugtracker.gitlab.caching;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Keeps one shared instance per bug tracker and GitLab id, so that the cache entries of projects
 * that see the same users, labels, milestones or epics hold the same objects.
 */
public class ValuePool<T> {

	private final Function<T, Long> idGetter;
	private final Map<Long, Map<Long, T>> instancesByBugTrackerId = new ConcurrentHashMap<>();

	ValuePool(Function<T, Long> idGetter) {
		this.idGetter = idGetter;
	}

	/**
	 * Returns the pooled instance of each value. A fetched value that differs from the pooled one
	 * (gitlab4j models print as JSON) takes its place.
	 */
	public List<T> replaceWithReferences(Long bugTrackerId, List<T> values) {
		Map<Long, T> instances = instancesByBugTrackerId.computeIfAbsent(bugTrackerId, id -> new ConcurrentHashMap<>());
		return values.stream()
			.map(value -> instances.merge(idGetter.apply(value), value,
				(pooled, fetched) -> pooled.toString().equals(fetched.toString()) ? pooled : fetched))
			.toList();
	}
}
