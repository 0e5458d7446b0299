/*
 * Each wrapper owns one GitLabApi client built from the bug tracker's URL and the token of
 * TokenAuthCredentials; any other credentials make the constructor throw
 * BugTrackerRemoteException. The methods pass straight to gitlab4j and let GitLabApiException
 * reach the caller. close releases the client, so callers hold the wrapper in try-with-resources.
 * getDescriptionTemplateContent takes two requests: one for the project's default branch and one
 * for the file on that branch.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.client;

import gitlabbt.org.gitlab4j.api.GitLabApi;
import gitlabbt.org.gitlab4j.api.GitLabApiException;
import gitlabbt.org.gitlab4j.api.models.Epic;
import gitlabbt.org.gitlab4j.api.models.Issue;
import gitlabbt.org.gitlab4j.api.models.IssueFilter;
import gitlabbt.org.gitlab4j.api.models.Label;
import gitlabbt.org.gitlab4j.api.models.LinkType;
import gitlabbt.org.gitlab4j.api.models.Milestone;
import gitlabbt.org.gitlab4j.api.models.Project;
import gitlabbt.org.gitlab4j.api.models.ProjectUser;
import gitlabbt.org.gitlab4j.models.Constants.IssueState;

import java.util.Collections;
import java.util.List;

import org.bravibex.csp.core.bugtracker.core.BugTrackerRemoteException;
import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.domain.servers.Credentials;
import org.bravibex.tm.domain.servers.TokenAuthCredentials;

/**
 * The GitLab REST calls of the plug-in, on the bug tracker's URL with the personal access token of
 * the credentials. Projects are addressed by path or id.
 */
public class GitLabApiWrapper implements AutoCloseable {

	/**
	 * With templateName "Bug" the file read is ".gitlab/issue_templates/Bug.md".
	 */
	private static final String DESCRIPTION_TEMPLATES_FOLDER = ".gitlab/issue_templates/";
	private static final String DESCRIPTION_TEMPLATE_EXTENSION = ".md";
	/**
	 * Compared with the project's namespace kind in getEpics.
	 */
	private static final String GROUP_NAMESPACE_KIND = "group";

	private final GitLabApi gitLabApi;

	public GitLabApiWrapper(BugTracker bugTracker, Credentials credentials) {
		// The pattern binds tokenCredentials only when the type matches; null credentials also
		// fail the test and throw.
		if (!(credentials instanceof TokenAuthCredentials tokenCredentials)) {
			throw new BugTrackerRemoteException("GitLab bug tracker %s needs token credentials.".formatted(bugTracker.getName()), null);
		}
		// The token is the only authentication this client is given.
		this.gitLabApi = new GitLabApi(bugTracker.getUrl(), tokenCredentials.token());
	}

	public Project getProject(String projectPath) throws GitLabApiException {
		return gitLabApi.getProjectApi().getProject(projectPath);
	}

	public List<ProjectUser> getProjectUsers(String projectPath) throws GitLabApiException {
		return gitLabApi.getProjectApi().getProjectUsers(projectPath);
	}

	public List<Label> getProjectLabels(String projectPath) throws GitLabApiException {
		return gitLabApi.getLabelsApi().getProjectLabels(projectPath);
	}

	public List<Milestone> getProjectMilestones(String projectPath) throws GitLabApiException {
		return gitLabApi.getMilestonesApi().getMilestones(projectPath);
	}

	/**
	 * The epics of the project's group; a project outside a group has none.
	 */
	public List<Epic> getEpics(Project project) throws GitLabApiException {
		// The constant comes first, so a null kind also gives an empty list, and so does any kind
		// other than "group", such as a user's own namespace.
		if (!GROUP_NAMESPACE_KIND.equals(project.getNamespace().getKind())) {
			return Collections.emptyList();
		}
		// Epics belong to the group, so they are fetched by the namespace id and not by the
		// project.
		return gitLabApi.getEpicsApi().getEpics(project.getNamespace().getId());
	}

	/**
	 * The issue template file of that name, on the project's default branch.
	 */
	public String getDescriptionTemplateContent(String projectPath, String templateName) throws GitLabApiException {
		// A project fetch is made first only to learn which branch to read the file from.
		String defaultBranch = getProject(projectPath).getDefaultBranch();
		return gitLabApi.getRepositoryFileApi()
			.getFile(projectPath, DESCRIPTION_TEMPLATES_FOLDER + templateName + DESCRIPTION_TEMPLATE_EXTENSION, defaultBranch)
			.getDecodedContentAsString();
	}

	/**
	 * Open issues only unless closed ones are included; at most maxResults of them.
	 */
	public List<Issue> getIssuesWithTitle(String projectPath, String title, boolean includeClosed, int maxResults)
		throws GitLabApiException {
		// The title is passed as GitLab's search text.
		IssueFilter filter = new IssueFilter().withSearch(title);
		if (!includeClosed) {
			// Without this state filter, both open and closed issues are returned.
			filter.withState(IssueState.OPENED);
		}
		// Page 1 with maxResults per page, so at most maxResults issues come back and later pages
		// are not read.
		return gitLabApi.getIssuesApi().getIssues(projectPath, filter, 1, maxResults);
	}

	public List<Issue> getAllProjectIssues(String projectId) throws GitLabApiException {
		return gitLabApi.getIssuesApi().getIssues(projectId);
	}

	public void createIssueLink(String sourceProjectPath, Long sourceIssueIid, String targetProjectId, Long targetIssueIid,
								LinkType linkType) throws GitLabApiException {
		// The source issue is given by project path and iid, the target by project id and iid;
		// linkType sets the kind of link GitLab records.
		gitLabApi.getIssuesApi().createIssueLink(sourceProjectPath, sourceIssueIid, targetProjectId, targetIssueIid, linkType);
	}

	@Override
	public void close() {
		gitLabApi.close();
	}
}
