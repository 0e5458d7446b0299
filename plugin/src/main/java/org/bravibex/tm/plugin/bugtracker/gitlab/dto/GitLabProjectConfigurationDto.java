/*
 * Settings of one remote GitLab project as shown on the page, with availability and detached
 * flags.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.dto;

public record GitLabProjectConfigurationDto(
  String projectPath,
  IssueMappingsDto issueMappings,
  String customDescriptionTemplate,
  boolean projectAvailable,
  boolean projectDetached,
  AvailableLabelsDto availableLabels) {
}
