/*
 * Stand-in for the TM host's change to one field of the issue report form: a new value, or new
 * possible values.
 */
package org.bravibex.tm.bugtracker.advanceddomain;

public record ChangeSet(String fieldId, FieldValue newValue, FieldValue[] newPossibleValues) {

	public static ChangeSet forNewValue(String fieldId, FieldValue newValue) {
		return new ChangeSet(fieldId, newValue, null);
	}

	public static ChangeSet forNewPossibleValues(String fieldId, FieldValue[] newPossibleValues) {
		return new ChangeSet(fieldId, null, newPossibleValues);
	}
}
