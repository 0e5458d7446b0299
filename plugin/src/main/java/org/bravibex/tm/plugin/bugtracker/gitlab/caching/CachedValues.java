package org.bravibex.tm.plugin.bugtracker.gitlab.caching;

import gitlabbt.org.gitlab4j.api.models.Epic;
import gitlabbt.org.gitlab4j.api.models.Label;
import gitlabbt.org.gitlab4j.api.models.Milestone;
import gitlabbt.org.gitlab4j.api.models.ProjectUser;

import java.util.List;

/**
 * The cached users, labels, milestones and epics of one project path, and whether its last update
 * failed. An entry whose first update failed holds no values (null lists).
 */
public record CachedValues(List<ProjectUser> users, List<Label> labels, List<Milestone> milestones, List<Epic> epics,
						   boolean lastUpdateError) {

	public static CachedValues of(List<ProjectUser> users, List<Label> labels, List<Milestone> milestones, List<Epic> epics) {
		return new CachedValues(users, labels, milestones, epics, false);
	}

	public static CachedValues error() {
		return new CachedValues(null, null, null, null, true);
	}

	public CachedValues withLastUpdateError() {
		return new CachedValues(users, labels, milestones, epics, true);
	}

	public boolean hasCachedValues() {
		return users != null;
	}
}
