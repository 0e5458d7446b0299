package org.bravibex.tm.plugin.bugtracker.gitlab.conversion;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.bravibex.tm.bugtracker.advanceddomain.RemoteIssueContext;

/**
 * Builds the default Markdown description of an issue from the context it is reported from.
 */
@Component
public class RemoteIssueContextFormatter {

	/**
	 * One paragraph per field that the context holds, after the given text. For example, test case
	 * "Login" failing at step "Submit" gives "**Test case:** Login\n\n**Failed step:** Submit".
	 */
	public String buildDefaultDescription(RemoteIssueContext context, String textBefore) {
		List<String> paragraphs = new ArrayList<>();
		addField(paragraphs, "Test case", context.testCaseName());
		addField(paragraphs, "Failed step", context.failedStepAction());
		addField(paragraphs, "Expected result", context.failedStepExpectedResult());
		return textBefore + String.join("\n\n", paragraphs);
	}

	private static void addField(List<String> paragraphs, String title, String value) {
		if (StringUtils.isNotBlank(value)) {
			paragraphs.add("**" + title + ":** " + value);
		}
	}
}
