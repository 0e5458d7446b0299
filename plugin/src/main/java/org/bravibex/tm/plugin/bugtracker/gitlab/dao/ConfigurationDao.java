/*
 * Each configuration is stored as rows of GITLAB_CONFIGURATION (PROJECT_ID, CONFIG_KEY,
 * CONFIG_VALUE), one per entry of PersistedConfiguration's raw map. Loading collects the rows into
 * a map, saving deletes the project's rows and inserts the map again, and updateDisplayState
 * replaces only the one display-state row.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.dao;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.bravibex.csp.core.bugtracker.core.BugTrackerLocalException;
import org.bravibex.tm.plugin.bugtracker.gitlab.configuration.PersistedConfiguration;
import org.bravibex.tm.plugin.bugtracker.gitlab.service.ConfigurationService;

/**
 * Stores each TM project's configuration as the key/value rows of its raw map.
 */
@Repository
public class ConfigurationDao {

	private static final String INSERT_VALUE = "INSERT INTO GITLAB_CONFIGURATION (PROJECT_ID, CONFIG_KEY, CONFIG_VALUE) VALUES (?, ?, ?)";

	private final JdbcTemplate jdbcTemplate;

	public ConfigurationDao(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	/**
	 * The default configuration when the project has no rows.
	 */
	public PersistedConfiguration loadOrGetDefaultConfiguration(Long projectId) {
		Map<String, String> rawMap = new HashMap<>();
		// If two rows have the same key, the one read last wins in the map.
		jdbcTemplate.query("SELECT CONFIG_KEY, CONFIG_VALUE FROM GITLAB_CONFIGURATION WHERE PROJECT_ID = ?",
			resultSet -> {
				rawMap.put(resultSet.getString(1), resultSet.getString(2));
			}, projectId);
		// A project whose rows have all been deleted also loads as the default configuration.
		if (rawMap.isEmpty()) {
			return PersistedConfiguration.withDefaultConfiguration();
		}
		try {
			return PersistedConfiguration.fromRawMap(rawMap);
		} catch (IOException ex) {
			// A raw map that fails to parse is reported with the project id appended to the
			// message.
			throw new BugTrackerLocalException(ConfigurationService.CONFIGURATION_ERROR_MESSAGE + projectId, ex);
		}
	}

	/**
	 * The configuration's raw map replaces the project's rows.
	 */
	public void saveConfiguration(Long projectId, PersistedConfiguration configuration) throws IOException {
		Map<String, String> rawMap = configuration.asRawMap();
		// Delete first, so keys missing from the new map do not stay behind; an empty map leaves
		// no rows, and the next load returns defaults.
		jdbcTemplate.update("DELETE FROM GITLAB_CONFIGURATION WHERE PROJECT_ID = ?", projectId);
		rawMap.forEach((key, value) -> jdbcTemplate.update(INSERT_VALUE, projectId, key, value));
	}

	public void updateDisplayState(long projectId, boolean displayState) {
		// Only the display-state row is replaced, so the other keys of the project stay as they
		// were.
		jdbcTemplate.update("DELETE FROM GITLAB_CONFIGURATION WHERE PROJECT_ID = ? AND CONFIG_KEY = ?",
			projectId, PersistedConfiguration.DISPLAY_STATE_KEY);
		// Stored as text, "true" or "false".
		jdbcTemplate.update(INSERT_VALUE, projectId, PersistedConfiguration.DISPLAY_STATE_KEY, String.valueOf(displayState));
	}
}
