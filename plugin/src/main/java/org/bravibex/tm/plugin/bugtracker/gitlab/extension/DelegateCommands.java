/*
 * Recognises and runs the delegate commands that advanced-mode issue forms send: setting labels,
 * filling the description from a template, and suggesting existing remote issues from a typed
 * title. Command names are matched exactly, except the labels command, which is matched by prefix
 * because buildSetLabelsCommand appends the remote project path to it. Each execute method reads
 * the command's argument and context and returns a ChangeSet for a single form field, or null when
 * it has nothing to propose. GitLab access goes through the GitLabApiWrapper the caller passes in.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.extension;

import gitlabbt.org.gitlab4j.api.GitLabApiException;
import gitlabbt.org.gitlab4j.api.models.Issue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.bravibex.tm.bugtracker.advanceddomain.AdvancedIssueReportForm;
import org.bravibex.tm.bugtracker.advanceddomain.ChangeSet;
import org.bravibex.tm.bugtracker.advanceddomain.DelegateCommand;
import org.bravibex.tm.bugtracker.advanceddomain.FieldValue;
import org.bravibex.tm.core.foundation.logger.Logger;
import org.bravibex.tm.core.foundation.logger.LoggerFactory;
import org.bravibex.tm.plugin.bugtracker.gitlab.client.GitLabApiWrapper;
import org.bravibex.tm.plugin.bugtracker.gitlab.client.ScopedLabelHelper;
import org.bravibex.tm.plugin.bugtracker.gitlab.conversion.RemoteIssueContextFormatter;
import org.bravibex.tm.plugin.bugtracker.gitlab.domain.DeepSchemeBuilder;

/**
 * Companion class holding prefixes and constants for delegate
 * commands, for advanced mode.
 */
public final class DelegateCommands {
  private static final Logger LOGGER = LoggerFactory.getLogger(DelegateCommands.class);
  // command prefixes
  private static final String SET_LABELS_COMMAND = "setlabels:";

  // commands
  public static final String SET_DESCRIPTION_TEMPLATE_COMMAND = "set-description-template";
  public static final String SET_ISSUE_TITLE_COMMAND = "set-issue-title";

  // minimum length for issue title to search for remote issues
  public static final int MIN_LENGTH_FOR_TEXT_SEARCH = 4;

  /**
   * Prefix match: the command string carries the project path after the prefix, e.g.
   * 'setlabels:group/app'.
   */
  public static boolean isSetLabelsCommand(DelegateCommand command) {
    return command.getCommand().startsWith(SET_LABELS_COMMAND);
  }

  /**
   * Builds a labels command bound to one remote project, with an empty string as its argument.
   */
  public static DelegateCommand buildSetLabelsCommand(String projectPath) {
    return new DelegateCommand(SET_LABELS_COMMAND + projectPath, "");
  }

  public static boolean isSetDescriptionTemplateCommand(DelegateCommand command) {
    return SET_DESCRIPTION_TEMPLATE_COMMAND.equals(command.getCommand());
  }

  public static boolean isSetIssueTitleCommand(DelegateCommand command) {
    return SET_ISSUE_TITLE_COMMAND.equals(command.getCommand());
  }

  /**
   * Method to execute 'setlabels' command
   *
   * @param delegateCommand The command.
   * @return The new labels value, keeping only the last label of each scope
   */
  @SuppressWarnings("unchecked")
  public static ChangeSet executeSetLabelsCommand(DelegateCommand delegateCommand) {
    // The argument must be a List of label names; an argument that is not a List fails here with a
    // ClassCastException.
    List<String> items = (List<String>) delegateCommand.getArgument();


    List<String> filtered = keepLastScopedLabels(items);

    FieldValue fieldValue = new FieldValue();
    // Each kept label becomes one composite entry, built with the label name for both FieldValue
    // constructor arguments and kept in input order.
    fieldValue.setComposite(filtered.stream().map(item -> new FieldValue(item, item)).toArray(FieldValue[]::new));
    return ChangeSet.forNewValue("labels", fieldValue);
  }


  /**
   * Returns a new list and leaves the argument untouched; any scope that appears several times
   * keeps only its last label, and unscoped labels all stay. Example: [p::low, bug, p::high],
   * where both p labels yield scope p, groups p as [p::low, p::high], removes p::low and returns
   * [bug, p::high].
   */
  private static List<String> keepLastScopedLabels(List<String> items) {
    List<String> copy = new ArrayList<>(items);
    Map<String, List<String>> labelsByScope = new HashMap<>(); // used for grouping scoped labels by scope
    // group scoped labels by scope so that all but the last label
    // of each scope can be removed.
    copy.forEach(item -> {
      String scope = ScopedLabelHelper.extractLabelScope(item);
      if (scope != null) {
        if (!labelsByScope.containsKey(scope)) {
          labelsByScope.put(scope, new ArrayList<>());
        }
        labelsByScope.get(scope).add(item);
      }
    });
    // For each scope, every label except the last one in input order is marked for removal; a
    // scope with a single label marks nothing.
    Stream<String> labelsToRemove = labelsByScope.values().stream().flatMap(scopedLabels -> {
      if (scopedLabels.size() > 1) {
        return scopedLabels.subList(0, scopedLabels.size() - 1).stream();
      }
      return Stream.empty();
    });
    // List.remove(Object) drops the first matching occurrence, so each marked label removes one
    // entry from the copy.
    labelsToRemove.forEach(copy::remove);
    return copy;
  }

  /**
   * Method to execute 'set-description-template' command
   *
   * @param delegateCommand    The command.
   * @param gitLabApi          GitLab API wrapper
   * @param formatter          Remote issue description formatter.
   * @return The description content or a default description for remote issue creation.
   */
  public static ChangeSet executeSetDescriptionTemplateCommand(DelegateCommand delegateCommand,
                                                               GitLabApiWrapper gitLabApi,
                                                               RemoteIssueContextFormatter formatter)
    throws GitLabApiException {

    String templateFile = (String) delegateCommand.getArgument();
    // A null or blank argument skips both branches and ends with an empty description value.
    if (templateFile != null && !StringUtils.isBlank(templateFile)) {
      // The reserved template id asks for the formatter's default description, built from the
      // report form's remote issue context instead of a template fetched from GitLab.
      if (templateFile.equals(DeepSchemeBuilder.SQUASH_DESCRIPTION_TEMPLATE_ID)) {
        AdvancedIssueReportForm reportForm = (AdvancedIssueReportForm) delegateCommand.getContext().getReportForm();
        if (reportForm != null && reportForm.getRemoteIssueContext() != null) {
          String squashDescription = formatter.buildDefaultDescription(reportForm.getRemoteIssueContext(), "");
          return ChangeSet.forNewValue("description", new FieldValue(null, squashDescription));
        } else {
          // if no squash description, return without setting expected field
          LOGGER.debug("Cannot build Squash default description as the issue declaration context was not provided.");
          // Without a report form or remote issue context, null is returned instead of a
          // ChangeSet, so the description is not set.
          return null;
        }
      }
      // Any other id is treated as a template name in the context's remote project, and its
      // content is fetched through the API; a GitLabApiException propagates to the caller.
      String newContent = gitLabApi.getDescriptionTemplateContent(delegateCommand.getContext().getRemoteProject(),
        templateFile);
      return ChangeSet.forNewValue("description", new FieldValue(null, newContent));
    }
    return ChangeSet.forNewValue("description", new FieldValue(null, ""));
  }

  /**
   * Returns possible values for the issueTitle field, or null when the typed text is too short to
   * search.
   */
  public static ChangeSet executeSetIssueTitleCommand(DelegateCommand delegateCommand,
                                                      GitLabApiWrapper gitLabApiWrapper,
                                                      List<Long> remoteKnownIssueIds,
                                                      int maxResultsPerSearch) throws GitLabApiException {

    // The length is checked on the command argument. With the limit of 4, 'bug' (3 characters)
    // returns null and 'bugs' triggers a search.
    if (delegateCommand.getArgument().toString().length() < MIN_LENGTH_FOR_TEXT_SEARCH) {
      return null;
    }
    // The search parameters are read from the current form request rather than the argument:
    // project path, title text, whether closed issues are included, and the result cap.
    List<Issue> issues = gitLabApiWrapper.getIssuesWithTitle(
      delegateCommand.getContext().getRemoteIssueCurrentFormRequest().get("projectPath").toString(),
      delegateCommand.getContext().getRemoteIssueCurrentFormRequest().get("issueTitle").toString(),
      Boolean.parseBoolean(delegateCommand.getContext().getRemoteIssueCurrentFormRequest().get("issueTitleCheckClosedIssues").toString()),
      maxResultsPerSearch
    );
    // Drops issues the caller already knows, comparing the global issue id rather than the
    // per-project iid.
    List<Issue> filteredIssues = issues.stream()
      .filter(
        gitlabIssue -> !remoteKnownIssueIds.contains(gitlabIssue.getId().longValue()))
      .toList();
    // Each suggestion is keyed by iid and labelled '#iid - title', e.g. '#42 - Login fails'.
    return ChangeSet.forNewPossibleValues("issueTitle",
      filteredIssues.stream()
        .map(issue -> new FieldValue(issue.getIid().toString(), issue.getTitle(), "#" + issue.getIid() + " - " + issue.getTitle()))
        .toArray(FieldValue[]::new));
  }
}
