package org.bravibex.tm.bugtracker.advanceddomain;

/**
 * Stand-in for the TM host's context of an issue report: what was tested and where it failed.
 */
public record RemoteIssueContext(String testCaseName, String failedStepAction, String failedStepExpectedResult) {
}
