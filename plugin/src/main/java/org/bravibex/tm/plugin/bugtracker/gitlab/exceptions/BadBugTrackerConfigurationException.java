/*
 * Domain exception with a fixed i18n key. The configuration service throws it when a TM project
 * has no bug tracker or one that is not GitLab.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.exceptions;

import org.bravibex.tm.exception.DomainException;

public class BadBugTrackerConfigurationException extends DomainException {

	private static final long serialVersionUID = 4573768575538799112L;
	private static final String i18nKey = "henix.gitlab-bugtracker.exceptions.bad-bug-tracker-configuration";

	public BadBugTrackerConfigurationException() {
		super(i18nKey, null);
	}

	@Override
	public String getI18nKey() {
		return i18nKey;
	}

}
