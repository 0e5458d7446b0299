/*
 * Links one stored GitLab issue to a list of remote requirements with "relates to" links.
 * linkIssues looks up the source issue's project path and iid through the DAO, then passes each
 * requirement to processSingleIssueLink. That method fetches each project's issues through
 * getIssues at most once per call, using a shared map. It finds the target by internal id, then
 * links it by iid.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.service;

import gitlabbt.org.gitlab4j.api.GitLabApiException;
import gitlabbt.org.gitlab4j.api.models.Issue;
import gitlabbt.org.gitlab4j.api.models.LinkType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.bravibex.csp.core.bugtracker.core.BugTrackerLocalException;
import org.bravibex.tm.core.foundation.logger.Logger;
import org.bravibex.tm.core.foundation.logger.LoggerFactory;
import org.bravibex.tm.plugin.bugtracker.gitlab.client.GitLabApiWrapper;
import org.bravibex.tm.plugin.bugtracker.gitlab.dao.GitLabIssueKeyDao;
import org.bravibex.tm.plugin.bugtracker.gitlab.domain.GitLabIssueKey;
import org.bravibex.tm.service.internal.bugtracker.RemoteRequirementAndProjectId;

@Service
public class GitLabIssueLinkService {

	private static final Logger LOGGER = LoggerFactory.getLogger(GitLabIssueLinkService.class);

	private final GitLabIssueKeyDao gitLabIssueKeyDao;

	public GitLabIssueLinkService(GitLabIssueKeyDao gitLabIssueKeyDao) {
		this.gitLabIssueKeyDao = gitLabIssueKeyDao;
	}

	public void linkIssues(
		GitLabApiWrapper gitLabApiWrapper,
		String remoteIssueKey,
		List<RemoteRequirementAndProjectId> remoteRequirementAndProjectIds
	) {

		// A missing source key stops the whole call before any GitLab request, with no cause
		// attached to the exception.
		final GitLabIssueKey sourceGitLabIssueKey = gitLabIssueKeyDao.fetchGitLabIssueKey(remoteIssueKey);
		if (sourceGitLabIssueKey == null) {
			throw new BugTrackerLocalException("Cannot find issue with ID %s to attach to.".formatted(remoteIssueKey), null);
		}

		final String sourceProjectPath = sourceGitLabIssueKey.getProjectPath();
		final Long sourceIssueIid = sourceGitLabIssueKey.getIid();

		// Created per call, so fetched issue lists are never reused between calls to linkIssues.
		final Map<String, List<Issue>> issuesByProjectId = new HashMap<>();

		for (RemoteRequirementAndProjectId remoteRequirementAndProjectId : remoteRequirementAndProjectIds) {
			processSingleIssueLink(
				gitLabApiWrapper, remoteRequirementAndProjectId, issuesByProjectId, sourceProjectPath, sourceIssueIid);
		}
	}

	private static void processSingleIssueLink(GitLabApiWrapper gitLabApiWrapper,
														RemoteRequirementAndProjectId remoteRequirementAndProjectId,
														Map<String, List<Issue>> issuesByProjectId,
														String sourceProjectPath,
														Long sourceIssueIid) {
		// Only GitLabApiException from link creation is caught and skipped here. A
		// BugTrackerLocalException from getIssues escapes and abandons the remaining requirements.
		try {

			// Get issues for the specific project if not already fetched
			final List<Issue> allProjectIssues = issuesByProjectId.computeIfAbsent(
					remoteRequirementAndProjectId.remoteProjectId(),
					remoteProjectId -> getIssues(gitLabApiWrapper, remoteProjectId)
			);

			// We were given the internal id, but linking needs the iid, so find the issue
			final Long targetIssueId = Long.parseLong(remoteRequirementAndProjectId.remoteReqId());
			// Linear scan on the global id, for example remoteReqId "42" matches the issue whose
			// getId is 42, and its project-local iid is what the link uses.
			final Issue targetIssue = allProjectIssues.stream()
					.filter(issue -> issue.getId().equals(targetIssueId))
					.findFirst()
					.orElse(null);

			if (targetIssue == null) {
				LOGGER.warn("Issue with ID {} not found.", targetIssueId);
				return;
			}

			// The target project comes from the requirement, so links may cross projects.
			gitLabApiWrapper.createIssueLink(sourceProjectPath, sourceIssueIid,
					remoteRequirementAndProjectId.remoteProjectId(), targetIssue.getIid(), LinkType.RELATES_TO);

		} catch (GitLabApiException e) {
			LOGGER.warn("Error while fetching issue with ID {}.", remoteRequirementAndProjectId.remoteReqId(), e);
		}
	}

	/**
	 * Wraps the checked exception as unchecked so it can be thrown from the computeIfAbsent
	 * lambda. A failed fetch leaves no map entry.
	 */
	private static List<Issue> getIssues(GitLabApiWrapper gitLabApiWrapper, String remoteProjectId) {
		try {
			return gitLabApiWrapper.getAllProjectIssues(remoteProjectId);
		} catch (GitLabApiException e) {
			throw new BugTrackerLocalException(e);
		}
	}
}
