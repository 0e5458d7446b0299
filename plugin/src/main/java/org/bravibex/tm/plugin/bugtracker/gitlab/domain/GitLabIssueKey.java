package org.bravibex.tm.plugin.bugtracker.gitlab.domain;

/**
 * A GitLab issue, by the path of its project and its iid in that project.
 */
public class GitLabIssueKey {

	private final String projectPath;
	private final Long iid;

	public GitLabIssueKey(String projectPath, Long iid) {
		this.projectPath = projectPath;
		this.iid = iid;
	}

	public String getProjectPath() {
		return projectPath;
	}

	public Long getIid() {
		return iid;
	}
}
