/*
 * Rule that fails when the text equals a string captured at construction, with the failure message
 * chosen by the caller's resource id.
 */
package com.valraren.gamesdk.validation.rule;

import android.content.Context;
import android.text.TextUtils;

import com.valraren.gamesdk.validation.RuleValidator;
import com.valraren.splay.R;

public final class NotEqualValidator extends RuleValidator {

	private static final int messageRes = R.string.validator_username_different_from_pass;
	/**
	 * Fixed at construction, so later edits to whatever field supplied it are not seen;
	 * UsernameDifferentValidator instead reads both views on every call.
	 */
	private String expected;

	public NotEqualValidator(Context context, String expected, int stringResId) {
		super(context, stringResId);
		this.expected = expected;
	}

	@Override
	public final boolean validate(String string) {
		return !TextUtils.equals(string, this.expected);
	}

}
