/*
 * Stand-in for the TM host's project service.
 */
package org.bravibex.tm.service.project;

import org.bravibex.tm.domain.project.GenericProject;

public interface GenericProjectManagerService {

	GenericProject findById(Long projectId);
}
