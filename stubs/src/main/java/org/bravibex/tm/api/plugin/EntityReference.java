/*
 * Stand-in for the TM host's reference to an entity handed to plug-ins.
 */
package org.bravibex.tm.api.plugin;

public class EntityReference {

	private final EntityType type;
	private final Long id;

	public EntityReference(EntityType type, Long id) {
		this.type = type;
		this.id = id;
	}

	public EntityType getType() {
		return type;
	}

	public Long getId() {
		return id;
	}
}
