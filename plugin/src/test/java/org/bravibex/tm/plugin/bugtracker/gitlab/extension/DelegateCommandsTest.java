/*
 * The static execute methods of DelegateCommands are called with commands built as the host would
 * send them, the context naming SHOP as the project path. Each helper opens its own
 * GitLabApiWrapper in try-with-resources and reduces the ChangeSet to what is compared: a scalar
 * value or the ids of the possible values, with null when no change set is returned.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gitlabbt.org.gitlab4j.api.GitLabApiException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.bravibex.tm.bugtracker.advanceddomain.AdvancedIssueReportForm;
import org.bravibex.tm.bugtracker.advanceddomain.ChangeSet;
import org.bravibex.tm.bugtracker.advanceddomain.DelegateCommand;
import org.bravibex.tm.bugtracker.advanceddomain.FieldValue;
import org.bravibex.tm.bugtracker.advanceddomain.RemoteIssueContext;
import org.bravibex.tm.plugin.bugtracker.gitlab.PluginTestBase;
import org.bravibex.tm.plugin.bugtracker.gitlab.client.GitLabApiWrapper;
import org.bravibex.tm.plugin.bugtracker.gitlab.conversion.RemoteIssueContextFormatter;
import org.bravibex.tm.plugin.bugtracker.gitlab.domain.DeepSchemeBuilder;

class DelegateCommandsTest extends PluginTestBase {

	/**
	 * The context carries the report form, the project path SHOP and the form request map.
	 */
	private static DelegateCommand command(String name, Object argument, Object reportForm, Map<String, Object> formRequest) {
		DelegateCommand command = new DelegateCommand(name, argument);
		command.setContext(new DelegateCommand.Context(reportForm, SHOP, formRequest));
		return command;
	}

	private String description(String templateName, Object reportForm) throws GitLabApiException {
		try (GitLabApiWrapper gitLabApi = gitLabApi()) {
			ChangeSet changeSet = DelegateCommands.executeSetDescriptionTemplateCommand(
				command(DelegateCommands.SET_DESCRIPTION_TEMPLATE_COMMAND, templateName, reportForm, Map.of()),
				gitLabApi, bean(RemoteIssueContextFormatter.class));
			// A null change set becomes null here, so tests can assert on it.
			return changeSet == null ? null : changeSet.newValue().getScalar();
		}
	}

	private List<String> titleSuggestions(String title, boolean includeClosed) throws GitLabApiException {
		try (GitLabApiWrapper gitLabApi = gitLabApi()) {
			ChangeSet changeSet = DelegateCommands.executeSetIssueTitleCommand(
				command(DelegateCommands.SET_ISSUE_TITLE_COMMAND, title, null,
					Map.of("projectPath", SHOP, "issueTitle", title, "issueTitleCheckClosedIssues", includeClosed)),
				gitLabApi, List.of(101L), 10);
			// Each possible value is reduced to its id.
			return changeSet == null ? null : Arrays.stream(changeSet.newPossibleValues()).map(FieldValue::getId).toList();
		}
	}

	@Test
	void setLabelsKeepsUnscopedLabelsAndTheLastLabelOfEachScope() {
		// For "a::b::c" the scope is "a::b" and for "a::d" it is "a", so both stay;
		// "priority::high" drops out because "priority::low" follows it with the same scope. The
		// result keeps the input order otherwise.
		DelegateCommand command = new DelegateCommand(DelegateCommands.buildSetLabelsCommand(SHOP).getCommand(),
			List.of("priority::high", "bug", "a::b::c", "priority::low", "a::d", "docs"));
		assertTrue(DelegateCommands.isSetLabelsCommand(command));

		ChangeSet changeSet = DelegateCommands.executeSetLabelsCommand(command);

		assertEquals("labels", changeSet.fieldId());
		assertEquals(List.of("bug", "a::b::c", "priority::low", "a::d", "docs"),
			Arrays.stream(changeSet.newValue().getComposite()).map(FieldValue::getScalar).toList());
	}

	@Test
	void setDescriptionTemplate() throws GitLabApiException {
		// "Bug" is read from .gitlab/issue_templates/Bug.md on SHOP's default branch; a blank name
		// gives an empty description.
		assertEquals("## Steps to reproduce\n\n## Expected behaviour\n", description("Bug", null));
		assertEquals("", description(" ", null));

		RemoteIssueContext issueContext = new RemoteIssueContext("Login", "Submit the form", "The cart opens");
		// Each non-blank context field becomes one bold-titled paragraph, joined by blank lines.
		assertEquals("**Test case:** Login\n\n**Failed step:** Submit the form\n\n**Expected result:** The cart opens",
			description(DeepSchemeBuilder.SQUASH_DESCRIPTION_TEMPLATE_ID, new AdvancedIssueReportForm(issueContext)));
		// With no issue context the command returns no change set.
		assertNull(description(DeepSchemeBuilder.SQUASH_DESCRIPTION_TEMPLATE_ID, new AdvancedIssueReportForm(null)));
	}

	@Test
	void setIssueTitleSuggestsOtherIssuesWithThatTitle() throws GitLabApiException {
		// With includeClosed false only issue 3 is suggested; including closed ones adds issue 2,
		// and "Log" gives no change set.
		assertEquals(List.of("3"), titleSuggestions("login", false));
		assertEquals(List.of("2", "3"), titleSuggestions("login", true));
		assertNull(titleSuggestions("Log", true));
	}
}
