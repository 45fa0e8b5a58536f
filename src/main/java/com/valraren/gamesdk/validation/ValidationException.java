/*
 * Checked exception a rule throws when it cannot check its input; the field validators show its
 * message as the field's error.
 */
package com.valraren.gamesdk.validation;

public final class ValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ValidationException() {
		super();
	}

	public ValidationException(String detailMessage) {
		super(detailMessage);
	}
}
