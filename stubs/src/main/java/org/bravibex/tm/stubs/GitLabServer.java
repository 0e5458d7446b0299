/*
 * Stand-in for a GitLab server: answers the REST v4 requests that the plug-in sends, from a JSON
 * file that holds the token, the groups with their epics, and the projects with their users,
 * labels, milestones, issues and repository files, and keeps the issue links it is sent.
 */
package org.bravibex.tm.stubs;

import gitlabbt.com.fasterxml.jackson.databind.JsonNode;
import gitlabbt.com.fasterxml.jackson.databind.ObjectMapper;
import gitlabbt.com.fasterxml.jackson.databind.node.ObjectNode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.StreamSupport;

public class GitLabServer implements AutoCloseable {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final JsonNode data;
	private final HttpServer server;
	private final List<JsonNode> issueLinks = new CopyOnWriteArrayList<>();

	/**
	 * Port 0 takes any free port of 127.0.0.1.
	 */
	public GitLabServer(File dataFile, int port) throws IOException {
		data = MAPPER.readTree(dataFile);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/v4/", this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	public String getToken() {
		return data.get("token").asText();
	}

	public List<String> getProjectPaths() {
		return StreamSupport.stream(data.get("projects").spliterator(), false)
			.map(project -> project.get("project").get("path_with_namespace").asText())
			.toList();
	}

	public List<JsonNode> getIssueLinks() {
		return issueLinks;
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			// Only the PRIVATE-TOKEN header is checked here, while GitLab also accepts a token
			// sent as an Authorization Bearer header.
			if (!getToken().equals(exchange.getRequestHeaders().getFirst("PRIVATE-TOKEN"))) {
				send(exchange, 401, MAPPER.createObjectNode().put("message", "401 Unauthorized"));
				return;
			}
			String[] segments = exchange.getRequestURI().getRawPath().substring("/api/v4/".length()).split("/");
			for (int i = 0; i < segments.length; i++) {
				segments[i] = URLDecoder.decode(segments[i], StandardCharsets.UTF_8);
			}
			Map<String, String> parameters = parse(exchange.getRequestURI().getRawQuery());
			// The body is read only as form-encoded pairs, unlike GitLab, which also takes JSON
			// request bodies.
			parameters.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			JsonNode answer = answer(exchange.getRequestMethod(), segments, parameters);
			if (answer == null) {
				send(exchange, 404, MAPPER.createObjectNode().put("message", "404 Not found"));
			} else if (answer.isArray()) {
				sendPage(exchange, answer, parameters);
			} else {
				send(exchange, "POST".equals(exchange.getRequestMethod()) ? 201 : 200, answer);
			}
		}
	}

	private JsonNode answer(String method, String[] segments, Map<String, String> parameters) {
		int length = segments.length;
		if (length == 3 && segments[0].equals("groups") && segments[2].equals("epics")) {
			JsonNode group = find(data.get("groups"), "group", segments[1], "full_path");
			return group == null ? null : group.get("epics");
		}
		JsonNode project = length > 1 && segments[0].equals("projects")
			? find(data.get("projects"), "project", segments[1], "path_with_namespace") : null;
		String resource = length > 2 ? segments[2] : "";
		// issue links are created by POST; all else is read by GET
		if (project == null || method.equals("POST") != (length == 5 && segments[4].equals("links"))) {
			return null;
		} else if (length == 2) {
			return project.get("project");
		} else if (length == 3 && List.of("users", "labels", "milestones").contains(resource)) {
			return project.get(resource);
		} else if (length == 3 && resource.equals("issues")) {
			return filterIssues(project.get("issues"), parameters);
		} else if (length == 5 && resource.equals("repository") && segments[3].equals("files")) {
			return file(project, segments[4], parameters.get("ref"));
		} else if (length == 5 && resource.equals("issues")) {
			return link(project, Long.parseLong(segments[3]), parameters);
		}
		return null;
	}

	private static JsonNode find(JsonNode entries, String field, String idOrPath, String pathField) {
		for (JsonNode entry : entries) {
			JsonNode object = entry.get(field);
			if (object.get("id").asText().equals(idOrPath) || object.get(pathField).asText().equals(idOrPath)) {
				return entry;
			}
		}
		return null;
	}

	private static JsonNode issue(JsonNode project, long iid) {
		return StreamSupport.stream(project.get("issues").spliterator(), false)
			.filter(issue -> issue.get("iid").asLong() == iid).findFirst().orElse(null);
	}

	private static JsonNode filterIssues(JsonNode issues, Map<String, String> parameters) {
		// The state must match exactly, so state=all matches nothing here, while GitLab returns
		// every issue; search looks only in titles, where GitLab also searches descriptions.
		String state = parameters.get("state");
		String search = parameters.getOrDefault("search", "").toLowerCase();
		return MAPPER.valueToTree(StreamSupport.stream(issues.spliterator(), false)
			.filter(issue -> state == null || issue.get("state").asText().equals(state))
			.filter(issue -> issue.get("title").asText().toLowerCase().contains(search))
			.toList());
	}

	/**
	 * A missing ref gives 404 here, where GitLab answers 400; the answer also lacks GitLab's size,
	 * blob and commit fields.
	 */
	private JsonNode file(JsonNode project, String filePath, String ref) {
		JsonNode content = project.path("files").path(ref).get(filePath);
		if (content == null) {
			return null;
		}
		return MAPPER.createObjectNode()
			.put("file_name", filePath.substring(filePath.lastIndexOf('/') + 1))
			.put("file_path", filePath)
			.put("ref", ref)
			.put("encoding", "base64")
			.put("content", Base64.getEncoder().encodeToString(content.asText().getBytes(StandardCharsets.UTF_8)));
	}

	private JsonNode link(JsonNode project, long iid, Map<String, String> parameters) {
		JsonNode target = find(data.get("projects"), "project", parameters.get("target_project_id"), "path_with_namespace");
		JsonNode sourceIssue = issue(project, iid);
		JsonNode targetIssue = target == null ? null : issue(target, Long.parseLong(parameters.get("target_issue_iid")));
		if (sourceIssue == null || targetIssue == null) {
			return null;
		}
		ObjectNode link = MAPPER.createObjectNode();
		link.set("source_issue", sourceIssue);
		link.set("target_issue", targetIssue);
		link.put("link_type", parameters.getOrDefault("link_type", "relates_to"));
		issueLinks.add(link);
		return link;
	}

	private static void sendPage(HttpExchange exchange, JsonNode items, Map<String, String> parameters) throws IOException {
		int page = Integer.parseInt(parameters.getOrDefault("page", "1"));
		// per_page is not capped here, while GitLab caps it at 100.
		int perPage = Integer.parseInt(parameters.getOrDefault("per_page", "20"));
		int totalPages = Math.max(1, (items.size() + perPage - 1) / perPage);
		List<JsonNode> pageItems = new ArrayList<>();
		for (int i = (page - 1) * perPage; i < Math.min(items.size(), page * perPage); i++) {
			pageItems.add(items.get(i));
		}
		exchange.getResponseHeaders().add("X-Page", String.valueOf(page));
		exchange.getResponseHeaders().add("X-Per-Page", String.valueOf(perPage));
		exchange.getResponseHeaders().add("X-Total", String.valueOf(items.size()));
		exchange.getResponseHeaders().add("X-Total-Pages", String.valueOf(totalPages));
		exchange.getResponseHeaders().add("X-Next-Page", page < totalPages ? String.valueOf(page + 1) : "");
		send(exchange, 200, MAPPER.valueToTree(pageItems));
	}

	private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
		byte[] bytes = MAPPER.writeValueAsBytes(body);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> parameters = new HashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				String[] keyValue = pair.split("=", 2);
				parameters.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
					keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return parameters;
	}
}
