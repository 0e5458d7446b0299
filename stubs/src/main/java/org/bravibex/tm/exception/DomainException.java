/*
 * Stand-in for the TM host's domain exception, which carries an i18n key.
 */
package org.bravibex.tm.exception;

public class DomainException extends RuntimeException {

	private final String i18nKey;

	public DomainException(String i18nKey, Throwable cause) {
		super(i18nKey, cause);
		this.i18nKey = i18nKey;
	}

	public String getI18nKey() {
		return i18nKey;
	}
}
