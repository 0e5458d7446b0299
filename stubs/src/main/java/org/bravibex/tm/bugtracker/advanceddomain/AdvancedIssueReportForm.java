/*
 * Stand-in for the TM host's issue report form, with the context the issue is reported from.
 */
package org.bravibex.tm.bugtracker.advanceddomain;

public class AdvancedIssueReportForm {

	private final RemoteIssueContext remoteIssueContext;

	public AdvancedIssueReportForm(RemoteIssueContext remoteIssueContext) {
		this.remoteIssueContext = remoteIssueContext;
	}

	public RemoteIssueContext getRemoteIssueContext() {
		return remoteIssueContext;
	}
}
