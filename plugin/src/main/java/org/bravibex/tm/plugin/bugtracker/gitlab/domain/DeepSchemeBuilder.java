package org.bravibex.tm.plugin.bugtracker.gitlab.domain;

/**
 * Ids of the issue report form's scheme.
 */
public final class DeepSchemeBuilder {

	/**
	 * The description template that is built from the issue context rather than read from a GitLab
	 * template file.
	 */
	public static final String SQUASH_DESCRIPTION_TEMPLATE_ID = "default-description";

	private DeepSchemeBuilder() {
	}
}
