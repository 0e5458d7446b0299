/*
 * Tests that linkIssues links a known source issue key to each remote requirement that resolves,
 * and that an unknown key throws BugTrackerLocalException and leaves no recorded link. Each test
 * takes beans and a GitLab client from PluginTestBase and runs linkIssues inside
 * try-with-resources, so the client is closed before the links recorded by the gitLab fixture are
 * read.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gitlabbt.com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.bravibex.csp.core.bugtracker.core.BugTrackerLocalException;
import org.bravibex.tm.plugin.bugtracker.gitlab.PluginTestBase;
import org.bravibex.tm.plugin.bugtracker.gitlab.client.GitLabApiWrapper;
import org.bravibex.tm.service.internal.bugtracker.RemoteRequirementAndProjectId;

class GitLabIssueLinkServiceTest extends PluginTestBase {

	@Test
	void linksTheSourceIssueToEachRequirementFoundAndSkipsAMissingOne() {
		// Gives the source key shop-1 a row pointing at iid 1 of the SHOP project; the second test
		// has no row for its key and expects a refusal.
		new JdbcTemplate(bean(DataSource.class)).update(
			"INSERT INTO GITLAB_ISSUE_KEY (REMOTE_ISSUE_KEY, PROJECT_PATH, IID) VALUES (?, ?, ?)", "shop-1", SHOP, 1L);

		try (GitLabApiWrapper gitLabApi = gitLabApi()) {
			bean(GitLabIssueLinkService.class).linkIssues(gitLabApi, "shop-1", List.of(
				new RemoteRequirementAndProjectId("103", "1"),
				new RemoteRequirementAndProjectId("999", "1"),
				new RemoteRequirementAndProjectId("201", "2")));
		}

		List<JsonNode> links = gitLab.getIssueLinks();
		// Two links are expected for three requirements, so requirement 999 must be skipped; both
		// links start at the issue with id 101.
		assertEquals(List.of(101, 101), links.stream().map(link -> link.at("/source_issue/id").asInt()).toList());
		// The expected order, 103 then 201, follows the order of the requirement list passed in.
		assertEquals(List.of(103, 201), links.stream().map(link -> link.at("/target_issue/id").asInt()).toList());
		assertEquals("relates_to", links.get(0).get("link_type").asText());
	}

	@Test
	void anUnknownSourceKeyIsRefused() {
		try (GitLabApiWrapper gitLabApi = gitLabApi()) {
			GitLabIssueLinkService service = bean(GitLabIssueLinkService.class);
			List<RemoteRequirementAndProjectId> requirements = List.of(new RemoteRequirementAndProjectId("103", "1"));
			// The list is built outside the lambda, so only linkIssues runs inside assertThrows.
			assertThrows(BugTrackerLocalException.class, () -> service.linkIssues(gitLabApi, "unknown", requirements));
		}
		// Read after the client is closed; a refused key must leave no link recorded.
		assertTrue(gitLab.getIssueLinks().isEmpty());
	}
}
