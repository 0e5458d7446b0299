/*
 * Holds a GitLab bug tracker's per-project label and scope mappings, its custom description
 * templates and a display flag, and converts them to and from a flat string map for storage. In
 * that map the two maps are stored as Jackson JSON strings and the flag as "true" or "false".
 * fromRawMap reverses asRawMap and fills in defaults for missing keys. The with* methods return
 * new instances instead of changing this one, although the getters hand out the internal mutable
 * maps.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.configuration;

import gitlabbt.com.fasterxml.jackson.core.type.TypeReference;
import gitlabbt.com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class PersistedConfiguration {

	private static final String MAPPINGS_KEY = "mappings";
	private static final String CUSTOM_DESCRIPTION_TEMPLATES_KEY = "customDescriptionTemplates";
	public static final String DISPLAY_STATE_KEY = "gitLabDisplayState";

	private final Map<String, Mappings> mappingsByProjectPath;
	private final Map<String, String> customDescriptionTemplates;
	private boolean displayState;

	public PersistedConfiguration(Map<String, Mappings> mappings, Map<String, String> customDescriptionTemplates, boolean displayState) {
		Objects.requireNonNull(mappings);
		Objects.requireNonNull(customDescriptionTemplates);

		// Both maps are copied, so later changes to the caller's maps do not reach this
		// configuration; the getters below, however, return these internal copies directly.
		this.mappingsByProjectPath = new HashMap<>(mappings);
		this.customDescriptionTemplates = new HashMap<>(customDescriptionTemplates);
		this.displayState = displayState;
	}

	public static PersistedConfiguration withDefaultConfiguration() {
		// The default has no mappings and no templates, and its display flag is true, the same
		// default fromRawMap uses when the key is missing.
		return new PersistedConfiguration(new HashMap<>(), new HashMap<>(), true);
	}

	public Map<String, Mappings> getMappings() {
		return mappingsByProjectPath;
	}

	public boolean isDisplayState() {
		return displayState;
	}

	public void setDisplayState(boolean displayState) {
		this.displayState = displayState;
	}

	public Map<String, String> getCustomDescriptionTemplates() {
		return customDescriptionTemplates;
	}

	/**
	 * Retrieve the configuration as a raw map.
	 * This is used to persist the configuration in the database :
	 * * "mappings" is a JSON string of the mappings property ;
	 * * "customDescriptionTemplates" is a JSON string of the customDescriptionTemplates property
	 *
	 * @return a raw map of the configuration
	 * @throws IOException in case of serialization error
	 */
	public Map<String, String> asRawMap() throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		String jsonMappings = mapper.writeValueAsString(mappingsByProjectPath);
		String jsonDescriptions = mapper.writeValueAsString(customDescriptionTemplates);
		Map<String, String> finalMap = new HashMap<>();
		finalMap.put(MAPPINGS_KEY, jsonMappings);
		finalMap.put(CUSTOM_DESCRIPTION_TEMPLATES_KEY, jsonDescriptions);
		// The flag is stored as "true" or "false", which fromRawMap reads back as a JSON boolean.
		finalMap.put(DISPLAY_STATE_KEY, String.valueOf(isDisplayState()));
		return finalMap;
	}

	/**
	 * Build a {@link PersistedConfiguration} object from a raw map.
	 * This does the opposite of {@link #asRawMap()} and is used when we want to read the configuration from the database.
	 *
	 * @param rawMap data prepared for persistence using {@link #asRawMap()}
	 * @return a persisted configuration object
	 * @throws IOException in case of deserialization error
	 */
	public static PersistedConfiguration fromRawMap(Map<String, String> rawMap) throws IOException {
		// Each missing key falls back to a default (empty maps, display state true), so a raw map
		// stored before a key existed still loads; present but malformed JSON throws IOException.
		Map<String, Mappings> mappings = rawMap.containsKey(MAPPINGS_KEY)
			? new ObjectMapper().readValue(rawMap.get(MAPPINGS_KEY), new TypeReference<>() {
		})
			: new HashMap<>();
		Map<String, String> customDescriptionTemplates = rawMap.containsKey(CUSTOM_DESCRIPTION_TEMPLATES_KEY)
			? new ObjectMapper().readValue(rawMap.get(CUSTOM_DESCRIPTION_TEMPLATES_KEY), new TypeReference<>() {
		})
			: new HashMap<>();
		// The stored string is parsed as JSON, so "false" gives false; a missing key gives true.
		boolean state = rawMap.containsKey(DISPLAY_STATE_KEY) ? new ObjectMapper().readValue(rawMap.get(DISPLAY_STATE_KEY), Boolean.class) : true;

		return new PersistedConfiguration(mappings, customDescriptionTemplates, state);
	}

	public PersistedConfiguration withMappings(Map<String, Mappings> mappingsByProject) {
		// Only the mappings are replaced; templates and the display flag are carried over, and the
		// constructor copies all maps again.
		return new PersistedConfiguration(mappingsByProject, customDescriptionTemplates, displayState);
	}

	public PersistedConfiguration withCustomDescriptionTemplates(Map<String, String> descriptionByProject) {
		return new PersistedConfiguration(mappingsByProjectPath, descriptionByProject, displayState);
	}

	public boolean isEmpty() {
		// The display flag is not considered, so a configuration with no mappings and no templates
		// counts as empty whatever its flag.
		return mappingsByProjectPath.isEmpty() && customDescriptionTemplates.isEmpty();
	}

	public static final class Mappings {
		private final List<String> propertyScopes;
		private final List<String> propertyLabels;
		private final List<String> statusScopes;
		private final List<String> statusLabels;

		public Mappings() {
			// The chained assignments make all four fields share the same immutable empty list, so
			// adding to any of them throws UnsupportedOperationException.
			this.propertyScopes = this.propertyLabels = Collections.emptyList();
			this.statusScopes = this.statusLabels = Collections.emptyList();
		}

		public Mappings(List<String> propertyScopes, List<String> propertyLabels, List<String> statusScopes, List<String> statusLabels) {
			// Lists are stored by reference without copying or null checks; the static isEmpty
			// below throws NullPointerException if any of them is null.
			this.propertyScopes = propertyScopes;
			this.propertyLabels = propertyLabels;
			this.statusScopes = statusScopes;
			this.statusLabels = statusLabels;
		}

		public static Mappings empty() {
			return new Mappings(Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
		}

		public Mappings withPropertyScopes(List<String> propertyScopes) {
			// Each with* method swaps in one list and keeps the other three as the same
			// references.
			return new Mappings(propertyScopes, propertyLabels, statusScopes, statusLabels);
		}

		public Mappings withPropertyLabels(List<String> propertyLabels) {
			return new Mappings(propertyScopes, propertyLabels, statusScopes, statusLabels);
		}

		public Mappings withStatusScopes(List<String> statusScopes) {
			return new Mappings(propertyScopes, propertyLabels, statusScopes, statusLabels);
		}

		public Mappings withStatusLabels(List<String> statusLabels) {
			return new Mappings(propertyScopes, propertyLabels, statusScopes, statusLabels);
		}

		public List<String> getPropertyScopes() {
			return propertyScopes;
		}

		public List<String> getPropertyLabels() {
			return propertyLabels;
		}

		public List<String> getStatusScopes() {
			return statusScopes;
		}

		public List<String> getStatusLabels() {
			return statusLabels;
		}

		public static boolean isEmpty(Mappings mappings) {
			// True only when all four lists are empty.
			return mappings.propertyLabels.isEmpty() && mappings.propertyScopes.isEmpty() && mappings.statusLabels.isEmpty() && mappings.statusScopes.isEmpty();
		}
	}
}
