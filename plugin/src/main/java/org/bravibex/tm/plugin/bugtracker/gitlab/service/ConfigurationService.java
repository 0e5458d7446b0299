/*
 * A Spring service that builds and updates the per-project GitLab settings page: priority and
 * status label mappings, custom description templates and a display flag. Settings are loaded from
 * ConfigurationDao as a PersistedConfiguration, changed, and written back whole with
 * saveConfiguration. Reading the page also queries GitLab for the labels of each bound remote
 * project, using app-level or current-user credentials. It also adds detached entries for paths
 * that still have saved mappings but are not among the project's bound names. Every mutating
 * method and the page read require MANAGE_PROJECT on the project or the admin role, and the
 * class-level @Transactional runs each public call in a transaction.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.service;

import gitlabbt.org.gitlab4j.api.GitLabApiException;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.csp.core.bugtracker.core.BugTrackerLocalException;
import org.bravibex.csp.core.bugtracker.core.BugTrackerRemoteException;
import org.bravibex.tm.api.plugin.EntityReference;
import org.bravibex.tm.api.plugin.EntityType;
import org.bravibex.tm.core.foundation.logger.Logger;
import org.bravibex.tm.core.foundation.logger.LoggerFactory;
import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.domain.helper.EmojiStringHelper;
import org.bravibex.tm.domain.project.GenericProject;
import org.bravibex.tm.domain.servers.AuthenticationPolicy;
import org.bravibex.tm.domain.servers.Credentials;
import org.bravibex.tm.plugin.bugtracker.gitlab.client.GitLabApiWrapper;
import org.bravibex.tm.plugin.bugtracker.gitlab.client.ScopedLabelHelper;
import org.bravibex.tm.plugin.bugtracker.gitlab.configuration.PersistedConfiguration;
import org.bravibex.tm.plugin.bugtracker.gitlab.dao.ConfigurationDao;
import org.bravibex.tm.plugin.bugtracker.gitlab.dto.AvailableLabelsDto;
import org.bravibex.tm.plugin.bugtracker.gitlab.dto.ConfigPageModelDto;
import org.bravibex.tm.plugin.bugtracker.gitlab.dto.GitLabProjectConfigurationDto;
import org.bravibex.tm.plugin.bugtracker.gitlab.dto.IssueMappingsDto;
import org.bravibex.tm.plugin.bugtracker.gitlab.exceptions.BadBugTrackerConfigurationException;
import org.bravibex.tm.service.internal.display.dto.BugTrackerDto;
import org.bravibex.tm.service.internal.repository.BugTrackerDao;
import org.bravibex.tm.service.project.GenericProjectManagerService;
import org.bravibex.tm.service.servers.CredentialsProvider;

@Service("squash.tm.plugin.bugtracker.gitlab.ConfigurationService")
@Transactional
public class ConfigurationService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationService.class);
	/**
	 * Prefix of the local exception message; the TM project id is appended, giving e.g. '...for
	 * project 12'.
	 */
	public static final String CONFIGURATION_ERROR_MESSAGE = "Could not load configuration for project ";
	private final ConfigurationDao dao;
	private final GenericProjectManagerService projectManager;
	private final CredentialsProvider credentialsProvider;
	private final BugTrackerDao bugTrackerDao;

	public ConfigurationService(ConfigurationDao dao, GenericProjectManagerService projectManager,
															CredentialsProvider credentialsProvider, BugTrackerDao bugTrackerDao) {
		this.dao = dao;
		this.projectManager = projectManager;
		this.credentialsProvider = credentialsProvider;
		this.bugTrackerDao = bugTrackerDao;
	}

	/**
	 * #projectId refers to the method parameter. The check runs before the method body, so an
	 * unauthorised caller never reaches the project lookup.
	 */
	@PreAuthorize("hasPermission(#projectId, 'org.bravibex.tm.domain.project.Project', 'MANAGE_PROJECT') " +
		" or hasRole('ROLE_ADMIN')")
	public ConfigPageModelDto getConfigurationPageData(Long projectId) {
		GenericProject project = projectManager.findById(projectId);
		BugTracker bugTracker = project.getBugTracker();
		boolean hasBugTrackerBinding = bugTracker != null;
		// Only a bug tracker whose kind is exactly 'gitlab.bugtracker' gets a page; a project with
		// no bug tracker or another kind ends in BadBugTrackerConfigurationException.
		boolean hasGitLabBugTracker = hasBugTrackerBinding && bugTracker.getKind().equals("gitlab.bugtracker");
		if (hasBugTrackerBinding && hasGitLabBugTracker) {
			BugTrackerDto bugTrackerDto = BugTrackerDto.from(bugTracker);
			// Credentials are resolved once and reused for every remote project. An empty result
			// is reported as authenticationRequired and means no GitLab calls are made.
			Optional<Credentials> credentials = getCredentials(bugTracker.getId());
			Map<String, GitLabProjectConfigurationDto> configurationByProject = getConfigurationByGitLabProject(project, credentials);
			return new ConfigPageModelDto(
				projectId,
				configurationByProject,
				credentials.isEmpty(),
				bugTrackerDto,
				null,
				getDisplayState(projectId)
			);
		}
		throw new BadBugTrackerConfigurationException();
	}

	/**
	 * Keys are remote project paths. Bound projects are filled first, so putIfAbsent only adds
	 * paths that are not bound, as detached entries. Only saved mappings make a path appear as
	 * detached; a path that has only a custom template does not.
	 */
	private Map<String, GitLabProjectConfigurationDto> getConfigurationByGitLabProject(GenericProject tmProject,
																																										 Optional<Credentials> credentials) {
		List<String> projectNames = tmProject.getBugtrackerProjectNames();
		PersistedConfiguration persistedConfiguration = dao.loadOrGetDefaultConfiguration(tmProject.getId());
		Map<String, GitLabProjectConfigurationDto> configurationByProject = new HashMap<>();
		for (String projectName : projectNames) {
			configurationByProject.put(projectName, getGitLabProjectConfiguration(tmProject, credentials, projectName, persistedConfiguration));
		}
		// retrieve detached projects and set their names and mappings
		for (String projectName : persistedConfiguration.getMappings().keySet()) {
			configurationByProject.putIfAbsent(projectName, getDetachedGitLabProjectConfiguration(projectName, persistedConfiguration));
		}
		return configurationByProject;
	}

	/**
	 * Entry for a remote project no longer bound to the TM project: it is marked unavailable and
	 * detached, and has no label list because GitLab is not queried.
	 */
	private GitLabProjectConfigurationDto getDetachedGitLabProjectConfiguration(String projectName,
																																							PersistedConfiguration persistedConfiguration) {
		return new GitLabProjectConfigurationDto(
			projectName,
			getConfiguredMappings(persistedConfiguration).get(projectName),
			persistedConfiguration.getCustomDescriptionTemplates().getOrDefault(projectName, ""),
			false,
			true,
			null
		);
	}

	private GitLabProjectConfigurationDto getGitLabProjectConfiguration(GenericProject tmProject,
																																			Optional<Credentials> credentials,
																																			String projectName,
																																			PersistedConfiguration persistedConfiguration) {
		// Stays false when credentials are missing, since no GitLab call is made then.
		boolean isProjectAvailable = false;
		AvailableLabelsDto availableLabels = null;
		if (credentials.isPresent()) {
			// A wrapper is opened per remote project and closed by try-with-resources. A remote or
			// API failure is logged at trace level and leaves the project unavailable with null
			// labels, so one bad project does not fail the whole page.
			try (GitLabApiWrapper gitLabApi = new GitLabApiWrapper(tmProject.getBugTracker(), credentials.get())) {
				availableLabels = findAvailableLabels(gitLabApi, projectName);
				isProjectAvailable = true;
			} catch (BugTrackerRemoteException | GitLabApiException ex) {
				LOGGER.trace("Could not load available labels for project {}", projectName, ex);
			}
		}
		// Null when no mappings are saved for this path; the template defaults to an empty string.
		IssueMappingsDto projectMappings = getConfiguredMappings(persistedConfiguration).get(projectName);
		String customDescriptionTemplate = persistedConfiguration.getCustomDescriptionTemplates().getOrDefault(projectName, "");
		return new GitLabProjectConfigurationDto(
			projectName,
			projectMappings,
			customDescriptionTemplate,
			isProjectAvailable,
			false,
			availableLabels
		);
	}

	/**
	 * Reads the flag from its own load of the configuration, separate from the one used for the
	 * mappings.
	 */
	private boolean getDisplayState(Long projectId) {
		PersistedConfiguration persistedConfiguration = dao.loadOrGetDefaultConfiguration(projectId);
		return persistedConfiguration.isDisplayState();
	}

	/**
	 * Converts every saved mapping to a DTO keyed by remote project path, building a new map on
	 * each call. Labels read through the DTO are decoded from the emoji encoding applied when they
	 * were saved.
	 */
	public Map<String, IssueMappingsDto> getConfiguredMappings(PersistedConfiguration persistedConfiguration) {
		return persistedConfiguration.getMappings().entrySet()
			.stream()
			.collect(Collectors.toMap(Map.Entry::getKey, e -> asIssueMappingsConfiguration(e.getValue())));
	}

	private IssueMappingsDto asIssueMappingsConfiguration(PersistedConfiguration.Mappings value) {
		return new IssueMappingsDto(
			value.getPropertyScopes(),
			value.getPropertyLabels(),
			value.getStatusScopes(),
			value.getStatusLabels()
		);
	}

	/**
	 * Scoped labels contribute only their scope, and unscoped ones their full name. The sets
	 * remove duplicates, and both lists are returned sorted. E.g. 'prio::high', 'prio::low' and
	 * 'bug', where the first two have scope 'prio', give scopes [prio] and labels [bug].
	 */
	private AvailableLabelsDto findAvailableLabels(GitLabApiWrapper gitLabApi, String projectPath) throws GitLabApiException {
		Set<String> scopes = new HashSet<>();
		Set<String> labels = new HashSet<>();
		gitLabApi.getProjectLabels(projectPath).forEach(label -> {
			if (ScopedLabelHelper.isScopedLabel(label.getName())) {
				scopes.add(ScopedLabelHelper.extractLabelScope(label.getName()));
			} else {
				labels.add(label.getName());
			}
		});
		return new AvailableLabelsDto(
			scopes.stream().sorted().collect(Collectors.toList()),
			labels.stream().sorted().collect(Collectors.toList()));
	}

	/**
	 * Under the APP_LEVEL policy only application-level credentials count, even when the user has
	 * their own. Any other policy prefers application-level credentials and falls back to the
	 * current user's. Both are looked up before the policy is checked.
	 */
	private Optional<Credentials> getCredentials(Long serverId) {
		BugTracker server = bugTrackerDao.getReferenceById(serverId);
		Optional<Credentials> appLevelCredentials = credentialsProvider.getAppLevelCredentials(server);
		Optional<Credentials> userCredentials = credentialsProvider.getCurrentUserCredentials(server);
		AuthenticationPolicy policy = server.getAuthenticationPolicy();
		if (policy.equals(AuthenticationPolicy.APP_LEVEL)) {
			return appLevelCredentials;
		} else {
			return appLevelCredentials.isPresent() ? appLevelCredentials : userCredentials;
		}
	}

	@PreAuthorize("hasPermission(#projectId, 'org.bravibex.tm.domain.project.Project', 'MANAGE_PROJECT') " +
		" or hasRole('ROLE_ADMIN')")
	public void setPriorityMappings(Long projectId, String remoteProjectPath, List<String> scopes, List<String> labels) {
		try {
			PersistedConfiguration configuration = dao.loadOrGetDefaultConfiguration(projectId);
			Map<String, PersistedConfiguration.Mappings> mappingsByProject = configuration.getMappings();
			// Labels are encoded before storage and IssueMappingsDto decodes them on read, so the
			// two steps must stay paired.
			labels = EmojiStringHelper.findAndEncodeStringsWithEmoji(labels);
			// Starts from the saved mappings for this path, or empty ones, and replaces only the
			// priority part, keeping the status part.
			PersistedConfiguration.Mappings updatedMappings = mappingsByProject.getOrDefault(remoteProjectPath, PersistedConfiguration.Mappings.empty())
				.withPropertyLabels(labels)
				.withPropertyScopes(scopes);

			// A mapping left entirely empty is removed rather than saved, so the path no longer
			// shows as detached or counts in hasConfiguration.
			if (PersistedConfiguration.Mappings.isEmpty(updatedMappings)) {
				mappingsByProject.remove(remoteProjectPath);
			} else {
				mappingsByProject.put(remoteProjectPath, updatedMappings);
			}

			// The whole configuration is written back; an IOException becomes a
			// BugTrackerLocalException naming the project id.
			dao.saveConfiguration(projectId, configuration.withMappings(mappingsByProject));
		} catch (IOException ex) {
			throw new BugTrackerLocalException(CONFIGURATION_ERROR_MESSAGE + projectId, ex);
		}
	}

	@PreAuthorize("hasPermission(#projectId, 'org.bravibex.tm.domain.project.Project', 'MANAGE_PROJECT') " +
		" or hasRole('ROLE_ADMIN')")
	public void setStatusMappings(Long projectId, String remoteProjectPath, List<String> scopes, List<String> labels) {
		try {
			PersistedConfiguration configuration = dao.loadOrGetDefaultConfiguration(projectId);
			Map<String, PersistedConfiguration.Mappings> mappingsByProject = configuration.getMappings();
			labels = EmojiStringHelper.findAndEncodeStringsWithEmoji(labels);
			// Same flow as setPriorityMappings, but replaces only the status scopes and labels and
			// keeps the priority part.
			PersistedConfiguration.Mappings updatedMappings = mappingsByProject.getOrDefault(remoteProjectPath, PersistedConfiguration.Mappings.empty())
				.withStatusLabels(labels)
				.withStatusScopes(scopes);

			if (PersistedConfiguration.Mappings.isEmpty(updatedMappings)) {
				mappingsByProject.remove(remoteProjectPath);
			} else {
				mappingsByProject.put(remoteProjectPath, updatedMappings);
			}
			dao.saveConfiguration(projectId, configuration.withMappings(mappingsByProject));
		} catch (IOException ex) {
			throw new BugTrackerLocalException(CONFIGURATION_ERROR_MESSAGE + projectId, ex);
		}
	}

	@PreAuthorize("hasPermission(#projectId, 'org.bravibex.tm.domain.project.Project', 'MANAGE_PROJECT') " +
		" or hasRole('ROLE_ADMIN')")
	public void removeProjectMappings(Long projectId, String remoteProjectPath) {
		try {
			PersistedConfiguration configuration = dao.loadOrGetDefaultConfiguration(projectId);
			// Removes both the mappings and the custom template for the path, so the path also
			// leaves the detached list. A path absent from either map leaves that map unchanged.
			configuration.getMappings().remove(remoteProjectPath);
			configuration.getCustomDescriptionTemplates().remove(remoteProjectPath);
			dao.saveConfiguration(projectId, configuration);
		} catch (IOException ex) {
			throw new BugTrackerLocalException(CONFIGURATION_ERROR_MESSAGE + projectId, ex);
		}
	}

	/**
	 * True only for a PROJECT reference whose configuration has at least one mapping or custom
	 * template; a null reference or another entity type gives false.
	 */
	public boolean hasConfiguration(EntityReference entityReference) {
		if (entityReference != null && EntityType.PROJECT.equals(entityReference.getType())) {
			PersistedConfiguration configuration = dao.loadOrGetDefaultConfiguration(entityReference.getId());
			return !getConfiguredMappings(configuration).isEmpty() ||
				(!configuration.getCustomDescriptionTemplates().isEmpty());
		}
		return false;
	}

	@PreAuthorize("hasPermission(#projectId, 'org.bravibex.tm.domain.project.Project', 'MANAGE_PROJECT') " +
		" or hasRole('ROLE_ADMIN')")
	public void updateDisplayState(long projectId, boolean newValue) {
		dao.updateDisplayState(projectId, newValue);
	}

	@PreAuthorize("hasPermission(#projectId, 'org.bravibex.tm.domain.project.Project', 'MANAGE_PROJECT') " +
		" or hasRole('ROLE_ADMIN')")
	public void setCustomDescriptionTemplate(Long projectId, String projectPath, String customDescriptionTemplate) {
		try {
			PersistedConfiguration configuration = dao.loadOrGetDefaultConfiguration(projectId);
			Map<String, String> descriptionByProject = configuration.getCustomDescriptionTemplates();
			// Null or empty text removes the entry; whitespace-only text is stored as given.
			if (StringUtils.isEmpty(customDescriptionTemplate)) {
				descriptionByProject.remove(projectPath);
			} else {
				descriptionByProject.put(projectPath, customDescriptionTemplate);
			}
			dao.saveConfiguration(projectId, configuration.withCustomDescriptionTemplates(descriptionByProject));
		} catch (IOException ex) {
			throw new BugTrackerLocalException(CONFIGURATION_ERROR_MESSAGE + projectId, ex);
		}
	}

	/**
	 * Returns an empty string when no template is saved for the path; unlike the setter, it has no
	 * permission check.
	 */
	public String getCustomDescriptionTemplate(Long projectId, String projectPath) {
		PersistedConfiguration configuration = dao.loadOrGetDefaultConfiguration(projectId);
		return configuration.getCustomDescriptionTemplates().getOrDefault(projectPath, "");
	}

}
