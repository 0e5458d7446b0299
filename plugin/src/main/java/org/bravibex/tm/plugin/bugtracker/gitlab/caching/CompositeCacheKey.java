package org.bravibex.tm.plugin.bugtracker.gitlab.caching;

/**
 * The key of a cache entry: a bug tracker id and a GitLab project path.
 */
public record CompositeCacheKey(Long bugTrackerId, String path) {
}
