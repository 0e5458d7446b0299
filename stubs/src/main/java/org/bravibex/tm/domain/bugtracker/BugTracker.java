/*
 * Stand-in for the TM host's bug tracker entity: a bug tracker server that TM projects are bound to.
 */
package org.bravibex.tm.domain.bugtracker;

import org.bravibex.tm.domain.servers.AuthenticationPolicy;

public class BugTracker {

	private final Long id;
	private final String name;
	private final String url;
	private final String kind;
	private final AuthenticationPolicy authenticationPolicy;

	public BugTracker(Long id, String name, String url, String kind, AuthenticationPolicy authenticationPolicy) {
		this.id = id;
		this.name = name;
		this.url = url;
		this.kind = kind;
		this.authenticationPolicy = authenticationPolicy;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getKind() {
		return kind;
	}

	public AuthenticationPolicy getAuthenticationPolicy() {
		return authenticationPolicy;
	}
}
