/*
 * Stand-in for the TM host's pair of a remote requirement id and its remote project id.
 */
package org.bravibex.tm.service.internal.bugtracker;

public record RemoteRequirementAndProjectId(String remoteReqId, String remoteProjectId) {
}
