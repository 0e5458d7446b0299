/*
 * Before each test a GitLab server is started from the data file and a Spring context from
 * properties(), and the host's maps are filled for bug tracker 1 and project 1. After each test
 * the context and the server are closed. Subclasses change the start properties by overriding
 * properties(), and can start further contexts with startContext.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.domain.project.GenericProject;
import org.bravibex.tm.domain.servers.AuthenticationPolicy;
import org.bravibex.tm.domain.servers.TokenAuthCredentials;
import org.bravibex.tm.plugin.bugtracker.gitlab.client.GitLabApiWrapper;
import org.bravibex.tm.stubs.GitLabServer;
import org.bravibex.tm.stubs.HostConfiguration;
import org.bravibex.tm.stubs.InMemoryHost;

/**
 * The plug-in in the stand-in host, on the stand-in GitLab server: bug tracker 1 with app-level and
 * reporting-cache tokens, and TM project 1 bound to acme/shop and jdoe/notes.
 */
public abstract class PluginTestBase {

	protected static final String SHOP = "acme/shop";
	protected static final String NOTES = "jdoe/notes";

	protected GitLabServer gitLab;
	protected AnnotationConfigApplicationContext context;
	protected InMemoryHost host;
	protected BugTracker bugTracker;

	@BeforeEach
	void startHost() throws IOException {
		// The relative path is resolved against the working directory the tests run in.
		gitLab = new GitLabServer(new File("../stubs/gitlab-data.json"), 0);
		// properties() is called before host and bugTracker exist, so an override must not use
		// them.
		context = startContext(properties());
		host = context.getBean(InMemoryHost.class);
		bugTracker = new BugTracker(1L, "GitLab", gitLab.getUrl(), "gitlab.bugtracker", AuthenticationPolicy.APP_LEVEL);
		host.bugTrackers.put(1L, bugTracker);
		// token() builds a new credentials object on each call, so these two maps hold different
		// objects with the same token.
		host.appLevelCredentials.put(1L, token());
		host.reportingCacheCredentials.put(1L, token());
		// Both paths bound to project 1 must exist in the data file for GitLab reads to succeed.
		host.projects.put(1L, new GenericProject(1L, bugTracker, List.of(SHOP, NOTES)));
	}

	@AfterEach
	void stopHost() {
		context.close();
		gitLab.close();
	}

	/**
	 * The Spring properties that the host is started with.
	 */
	protected Map<String, Object> properties() {
		// An empty map leaves every property at the defaults given in the beans.
		return Map.of();
	}

	protected static AnnotationConfigApplicationContext startContext(Map<String, Object> properties) {
		AnnotationConfigApplicationContext newContext = new AnnotationConfigApplicationContext();
		// addFirst gives the test map precedence over the environment's other property sources.
		newContext.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", properties));
		newContext.register(HostConfiguration.class);
		// Beans are created in refresh, so a failing constructor, such as one given a bad cron,
		// throws a BeanCreationException from here.
		newContext.refresh();
		return newContext;
	}

	protected TokenAuthCredentials token() {
		return new TokenAuthCredentials(gitLab.getToken());
	}

	/**
	 * Each call opens a new client; the caller has to close it.
	 */
	protected GitLabApiWrapper gitLabApi() {
		return new GitLabApiWrapper(bugTracker, token());
	}

	protected <T> T bean(Class<T> type) {
		return context.getBean(type);
	}
}
