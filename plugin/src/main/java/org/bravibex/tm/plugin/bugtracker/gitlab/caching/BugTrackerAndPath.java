package org.bravibex.tm.plugin.bugtracker.gitlab.caching;

import org.bravibex.tm.domain.bugtracker.BugTracker;

/**
 * A GitLab project path of a bug tracker, as queued for a cache update.
 */
public record BugTrackerAndPath(BugTracker bugTracker, String path) {
}
