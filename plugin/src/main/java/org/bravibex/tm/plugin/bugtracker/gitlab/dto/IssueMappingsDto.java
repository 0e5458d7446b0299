/*
 * Priority and status label mappings of one remote project. The label accessors return the
 * emoji-decoded form of the stored values, while scopes are returned as stored.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.dto;

import java.util.List;

import org.bravibex.tm.domain.helper.EmojiStringHelper;

public record IssueMappingsDto(
  List<String> priorityScopes,
  List<String> priorityLabels,

  List<String> statusScopes,
  List<String> statusLabels) {

  public List<String> priorityLabels() {
    return EmojiStringHelper.findAndDecodeStringsWithEmoji(priorityLabels);
  }

  public List<String> statusLabels() {
    return EmojiStringHelper.findAndDecodeStringsWithEmoji(statusLabels);
  }
}
