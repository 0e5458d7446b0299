/*
 * Stand-in for the TM host's project entity: its bug tracker and the remote project paths bound to it.
 */
package org.bravibex.tm.domain.project;

import java.util.List;

import org.bravibex.tm.domain.bugtracker.BugTracker;

public class GenericProject {

	private final Long id;
	private final BugTracker bugTracker;
	private final List<String> bugtrackerProjectNames;

	public GenericProject(Long id, BugTracker bugTracker, List<String> bugtrackerProjectNames) {
		this.id = id;
		this.bugTracker = bugTracker;
		this.bugtrackerProjectNames = bugtrackerProjectNames;
	}

	public Long getId() {
		return id;
	}

	public BugTracker getBugTracker() {
		return bugTracker;
	}

	public List<String> getBugtrackerProjectNames() {
		return bugtrackerProjectNames;
	}
}
