package org.bravibex.tm.plugin.bugtracker.gitlab.client;

/**
 * GitLab's scoped labels: the scope is what stands before the last "::", so "priority::high" has
 * scope "priority" and "a::b::c" has scope "a::b".
 */
public final class ScopedLabelHelper {

	private static final String SCOPE_SEPARATOR = "::";

	private ScopedLabelHelper() {
	}

	public static boolean isScopedLabel(String labelName) {
		return extractLabelScope(labelName) != null;
	}

	/**
	 * Null for an unscoped label.
	 */
	public static String extractLabelScope(String labelName) {
		int separatorIndex = labelName.lastIndexOf(SCOPE_SEPARATOR);
		return separatorIndex < 0 ? null : labelName.substring(0, separatorIndex);
	}
}
