/*
 * Stand-in for the TM host's value of a field of the issue report form: a scalar or a composite.
 */
package org.bravibex.tm.bugtracker.advanceddomain;

public class FieldValue {

	private String id;
	private String scalar;
	private String name;
	private FieldValue[] composite;

	public FieldValue() {
	}

	public FieldValue(String id, String scalar) {
		this.id = id;
		this.scalar = scalar;
	}

	public FieldValue(String id, String scalar, String name) {
		this(id, scalar);
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getScalar() {
		return scalar;
	}

	public String getName() {
		return name;
	}

	public FieldValue[] getComposite() {
		return composite;
	}

	public void setComposite(FieldValue[] composite) {
		this.composite = composite;
	}
}
