package org.bravibex.tm.service.internal.repository;

import org.bravibex.tm.domain.bugtracker.BugTracker;

/**
 * Stand-in for the TM host's bug tracker repository.
 */
public interface BugTrackerDao {

	BugTracker getReferenceById(Long id);
}
