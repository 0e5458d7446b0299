package org.bravibex.tm.plugin.bugtracker.gitlab.dao;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.bravibex.tm.plugin.bugtracker.gitlab.domain.GitLabIssueKey;

/**
 * Reads the GitLab project path and iid that a remote issue key stands for.
 */
@Repository
public class GitLabIssueKeyDao {

	private final JdbcTemplate jdbcTemplate;

	public GitLabIssueKeyDao(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	/**
	 * Null when the key is unknown.
	 */
	public GitLabIssueKey fetchGitLabIssueKey(String remoteIssueKey) {
		List<GitLabIssueKey> issueKeys = jdbcTemplate.query(
			"SELECT PROJECT_PATH, IID FROM GITLAB_ISSUE_KEY WHERE REMOTE_ISSUE_KEY = ?",
			(resultSet, rowNumber) -> new GitLabIssueKey(resultSet.getString(1), resultSet.getLong(2)),
			remoteIssueKey);
		return issueKeys.isEmpty() ? null : issueKeys.get(0);
	}
}
