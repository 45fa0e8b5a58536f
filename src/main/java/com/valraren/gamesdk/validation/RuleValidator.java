/*
 * Base for single-string rules: the constructor resolves the failure message from a string
 * resource once, and each subclass decides pass or fail in validate.
 */
package com.valraren.gamesdk.validation;

import android.content.Context;

public abstract class RuleValidator {
	private Context context;
	private int stringResId;
	/**
	 * Package-private so the field validators in this package can show it when validate returns
	 * false.
	 */
	String message;

	public RuleValidator(Context context, int stringResId) {
		this.context = context;
		this.stringResId = stringResId;
		this.message = this.context.getString(this.stringResId);
	}

	public abstract boolean validate(String string) throws ValidationException;
}
