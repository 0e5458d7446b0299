/*
 * The data for the GitLab settings page of one TM project: each remote project's configuration
 * keyed by path, and whether credentials are missing.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.dto;

import java.util.Map;

import org.bravibex.tm.service.internal.display.dto.BugTrackerDto;

public record ConfigPageModelDto(
  Long projectId,
  Map<String, GitLabProjectConfigurationDto> configurationByProject,
  boolean authenticationRequired,
  BugTrackerDto bugTrackerDto,
  String errorMessage,
  boolean displayState
) {}
