/*
 * Rule that fails when the text contains a space character.
 */
package com.valraren.gamesdk.validation.rule;

import android.content.Context;

import com.valraren.gamesdk.validation.RuleValidator;
import com.valraren.splay.R;

public final class NoSpaceValidator extends RuleValidator {

	private static final int messageRes = R.string.validator_string_length_no_space;

	public NoSpaceValidator(Context context) {
		super(context, messageRes);
	}

	@Override
	public final boolean validate(String string) {
		// Only the plain space is checked, so "a b" fails while "a\tb" with a tab passes.
		return !string.contains(" ");
	}

}
