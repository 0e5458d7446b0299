package org.bravibex.tm.example;

import java.io.File;
import java.io.IOException;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.domain.project.GenericProject;
import org.bravibex.tm.domain.servers.AuthenticationPolicy;
import org.bravibex.tm.domain.servers.TokenAuthCredentials;
import org.bravibex.tm.plugin.bugtracker.gitlab.service.ConfigurationService;
import org.bravibex.tm.stubs.GitLabServer;
import org.bravibex.tm.stubs.HostConfiguration;
import org.bravibex.tm.stubs.InMemoryHost;

/**
 * The start: the plug-in in the stand-in host, on the stand-in GitLab server that serves the data
 * file given as argument. Prints the configuration page model of TM project 1, bound to every
 * project path of the file.
 */
public final class Example {

	private Example() {
	}

	public static void main(String[] args) throws IOException {
		try (GitLabServer gitLab = new GitLabServer(new File(args[0]), 0);
			 AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(HostConfiguration.class)) {
			InMemoryHost host = context.getBean(InMemoryHost.class);
			BugTracker bugTracker = new BugTracker(1L, "GitLab", gitLab.getUrl(), "gitlab.bugtracker", AuthenticationPolicy.APP_LEVEL);
			host.bugTrackers.put(1L, bugTracker);
			TokenAuthCredentials token = new TokenAuthCredentials(gitLab.getToken());
			host.appLevelCredentials.put(1L, token);
			host.reportingCacheCredentials.put(1L, token);
			host.projects.put(1L, new GenericProject(1L, bugTracker, gitLab.getProjectPaths()));
			System.out.println(context.getBean(ConfigurationService.class).getConfigurationPageData(1L));
		}
	}
}
