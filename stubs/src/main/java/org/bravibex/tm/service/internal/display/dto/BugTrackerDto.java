/*
 * Stand-in for the TM host's display model of a bug tracker.
 */
package org.bravibex.tm.service.internal.display.dto;

import org.bravibex.tm.domain.bugtracker.BugTracker;

public record BugTrackerDto(Long id, String name, String url, String kind) {

	public static BugTrackerDto from(BugTracker bugTracker) {
		return new BugTrackerDto(bugTracker.getId(), bugTracker.getName(), bugTracker.getUrl(), bugTracker.getKind());
	}
}
