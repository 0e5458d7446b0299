/*
 * Label choices for one GitLab project: label scopes and unscoped label names.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.dto;

import java.util.List;

public record AvailableLabelsDto(List<String> scopes, List<String> labels) {
}
