package org.bravibex.tm.service.internal.bugtracker;

/**
 * Stand-in for the TM host's pair of a remote requirement id and its remote project id.
 */
public record RemoteRequirementAndProjectId(String remoteReqId, String remoteProjectId) {
}
