/*
 * Stand-in for the TM host's command sent by the issue report form, with the context of that form.
 */
package org.bravibex.tm.bugtracker.advanceddomain;

import java.util.Map;

public class DelegateCommand {

	private final String command;
	private final Object argument;
	private Context context;

	public DelegateCommand(String command, Object argument) {
		this.command = command;
		this.argument = argument;
	}

	public String getCommand() {
		return command;
	}

	public Object getArgument() {
		return argument;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public static class Context {

		private final Object reportForm;
		private final String remoteProject;
		private final Map<String, Object> remoteIssueCurrentFormRequest;

		public Context(Object reportForm, String remoteProject, Map<String, Object> remoteIssueCurrentFormRequest) {
			this.reportForm = reportForm;
			this.remoteProject = remoteProject;
			this.remoteIssueCurrentFormRequest = remoteIssueCurrentFormRequest;
		}

		public Object getReportForm() {
			return reportForm;
		}

		public String getRemoteProject() {
			return remoteProject;
		}

		public Map<String, Object> getRemoteIssueCurrentFormRequest() {
			return remoteIssueCurrentFormRequest;
		}
	}
}
