/*
 * Stand-in for the TM host's bug tracker repository.
 */
package org.bravibex.tm.service.internal.repository;

import org.bravibex.tm.domain.bugtracker.BugTracker;

public interface BugTrackerDao {

	BugTracker getReferenceById(Long id);
}
