/*
 * The ConfigurationService bean of the host is checked through its page model and its setters.
 * page(path) reads the per-path entry of project 1's model, so each assertion on it also passes
 * through getConfigurationPageData. The cases cover bound and detached paths, credentials and
 * authentication policy, projects whose bug tracker is not this plug-in's, storing and dropping
 * mappings, the custom description template, the display state and hasConfiguration.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.bravibex.tm.api.plugin.EntityReference;
import org.bravibex.tm.api.plugin.EntityType;
import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.domain.project.GenericProject;
import org.bravibex.tm.domain.servers.AuthenticationPolicy;
import org.bravibex.tm.domain.servers.Credentials;
import org.bravibex.tm.plugin.bugtracker.gitlab.PluginTestBase;
import org.bravibex.tm.plugin.bugtracker.gitlab.dto.AvailableLabelsDto;
import org.bravibex.tm.plugin.bugtracker.gitlab.dto.ConfigPageModelDto;
import org.bravibex.tm.plugin.bugtracker.gitlab.dto.GitLabProjectConfigurationDto;
import org.bravibex.tm.plugin.bugtracker.gitlab.dto.IssueMappingsDto;
import org.bravibex.tm.plugin.bugtracker.gitlab.exceptions.BadBugTrackerConfigurationException;

class ConfigurationServiceTest extends PluginTestBase {

	private ConfigurationService service;

	@BeforeEach
	void getService() {
		service = bean(ConfigurationService.class);
	}

	private GitLabProjectConfigurationDto page(String path) {
		// A path with neither a binding nor stored configuration gives null here.
		return service.getConfigurationPageData(1L).configurationByProject().get(path);
	}

	@Test
	void pageShowsBoundPathsFromGitLabAndStoredPathsNoLongerBoundAsDetached() {
		// "old/app" is not bound to project 1, so its stored mapping should show up only as a
		// detached entry.
		service.setPriorityMappings(1L, "old/app", List.of("priority"), List.of());

		ConfigPageModelDto model = service.getConfigurationPageData(1L);

		GitLabProjectConfigurationDto shop = model.configurationByProject().get(SHOP);
		assertTrue(shop.projectAvailable());
		assertFalse(shop.projectDetached());
		// SHOP's labels are split into scopes and unscoped labels; scopes appear once each.
		assertEquals(new AvailableLabelsDto(List.of("priority", "status"), List.of("bug", "🐞 regression")), shop.availableLabels());
		GitLabProjectConfigurationDto old = model.configurationByProject().get("old/app");
		assertTrue(old.projectDetached());
		assertEquals(List.of("priority"), old.issueMappings().priorityScopes());
		// The bug tracker has app-level tokens in setUp, so no user sign-in is asked for.
		assertFalse(model.authenticationRequired());
		// No display state was stored, so the default reads as true.
		assertTrue(model.displayState());
	}

	@Test
	void pageWithoutUsableCredentials() {
		// Under the APP_LEVEL policy user credentials do not count: without app-level ones sign-in
		// is required and SHOP cannot be read.
		host.appLevelCredentials.clear();
		host.userCredentials.put(1L, token());
		assertTrue(service.getConfigurationPageData(1L).authenticationRequired());
		assertFalse(page(SHOP).projectAvailable());

		// Under the USER policy the user credentials count as present, but they are not a token,
		// so SHOP still cannot be read.
		host.bugTrackers.put(1L, new BugTracker(1L, "GitLab", gitLab.getUrl(), "gitlab.bugtracker", AuthenticationPolicy.USER));
		host.userCredentials.put(1L, new Credentials() {
		});
		assertFalse(service.getConfigurationPageData(1L).authenticationRequired());
		assertFalse(page(SHOP).projectAvailable());
	}

	@Test
	void pageOfProjectWithoutGitLabBugTrackerFails() {
		// Project 2 uses a bug tracker of another kind and project 3 has none; both are refused.
		BugTracker other = new BugTracker(2L, "Other", "http://localhost", "other.bugtracker", AuthenticationPolicy.USER);
		host.projects.put(2L, new GenericProject(2L, other, List.of(SHOP)));
		host.projects.put(3L, new GenericProject(3L, null, List.of()));

		assertThrows(BadBugTrackerConfigurationException.class, () -> service.getConfigurationPageData(2L));
		assertThrows(BadBugTrackerConfigurationException.class, () -> service.getConfigurationPageData(3L));
	}

	@Test
	void mappingsAreStoredAndReadBackAndAnAllEmptyMappingIsDropped() {
		// One scope list and one label list for each of priority and status, read back unchanged.
		service.setPriorityMappings(1L, SHOP, List.of("priority"), List.of("🐞 regression"));
		service.setStatusMappings(1L, SHOP, List.of("status"), List.of("bug"));

		IssueMappingsDto mappings = page(SHOP).issueMappings();
		assertEquals(List.of("priority"), mappings.priorityScopes());
		assertEquals(List.of("🐞 regression"), mappings.priorityLabels());
		assertEquals(List.of("status"), mappings.statusScopes());
		assertEquals(List.of("bug"), mappings.statusLabels());

		// Emptying both lists of both mappings removes the path's mapping, and with nothing else
		// stored the project has no configuration.
		service.setPriorityMappings(1L, SHOP, List.of(), List.of());
		service.setStatusMappings(1L, SHOP, List.of(), List.of());
		assertNull(page(SHOP).issueMappings());
		assertFalse(service.hasConfiguration(new EntityReference(EntityType.PROJECT, 1L)));
	}

	@Test
	void removeProjectMappingsRemovesMappingsAndTemplate() {
		service.setPriorityMappings(1L, SHOP, List.of("priority"), List.of());
		service.setCustomDescriptionTemplate(1L, SHOP, "Steps:");

		// Removing the mappings also drops the custom template, which then reads as an empty
		// string.
		service.removeProjectMappings(1L, SHOP);

		assertNull(page(SHOP).issueMappings());
		assertEquals("", service.getCustomDescriptionTemplate(1L, SHOP));
	}

	@Test
	void customDescriptionTemplateIsSetReadAndRemovedByAnEmptyOne() {
		service.setCustomDescriptionTemplate(1L, SHOP, "Steps:");
		assertEquals("Steps:", service.getCustomDescriptionTemplate(1L, SHOP));
		assertEquals("Steps:", page(SHOP).customDescriptionTemplate());

		// Setting an empty template removes it; reading gives "" as for a path that never had one.
		service.setCustomDescriptionTemplate(1L, SHOP, "");
		assertEquals("", service.getCustomDescriptionTemplate(1L, SHOP));
	}

	@Test
	void displayStateIsReadBackInThePageModel() {
		// The false display state must survive a later save of another setting.
		service.updateDisplayState(1L, false);
		assertFalse(service.getConfigurationPageData(1L).displayState());

		service.setCustomDescriptionTemplate(1L, SHOP, "Steps:");
		assertFalse(service.getConfigurationPageData(1L).displayState());
	}

	@Test
	void hasConfiguration() {
		EntityReference project = new EntityReference(EntityType.PROJECT, 1L);
		// Project 1 starts with nothing stored.
		assertFalse(service.hasConfiguration(project));

		service.setCustomDescriptionTemplate(1L, SHOP, "Steps:");
		assertTrue(service.hasConfiguration(project));
		// Only project references are looked up; a test case with the same id has no
		// configuration.
		assertFalse(service.hasConfiguration(new EntityReference(EntityType.TEST_CASE, 1L)));

		// After SHOP's entries are removed, the status mapping of NOTES alone keeps the project
		// configured.
		service.removeProjectMappings(1L, SHOP);
		service.setStatusMappings(1L, NOTES, List.of("status"), List.of());
		assertTrue(service.hasConfiguration(project));
	}
}
