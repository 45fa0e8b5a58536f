/*
 * Rule that fails on null or zero-length text; TextUtils.isEmpty treats a string of only spaces,
 * such as " ", as non-empty, so it passes.
 */
package com.valraren.gamesdk.validation.rule;

import android.content.Context;
import android.text.TextUtils;

import com.valraren.gamesdk.validation.RuleValidator;
import com.valraren.splay.R;

public final class EmptyValidator extends RuleValidator {

	private static final int messageRes = R.string.validator_empty;

	public EmptyValidator(Context context) {
		super(context, messageRes);
	}

	@Override
	public final boolean validate(String string) {

		return !TextUtils.isEmpty(string);
	}

}
