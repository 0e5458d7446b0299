/*
 * Stand-in for the TM host's context of an issue report: what was tested and where it failed.
 */
package org.bravibex.tm.bugtracker.advanceddomain;

public record RemoteIssueContext(String testCaseName, String failedStepAction, String failedStepExpectedResult) {
}
