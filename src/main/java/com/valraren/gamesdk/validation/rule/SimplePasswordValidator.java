/*
 * Rule that rejects four fixed weak passwords and accepts any other text.
 */
package com.valraren.gamesdk.validation.rule;

import android.content.Context;
import android.text.TextUtils;

import com.valraren.gamesdk.validation.RuleValidator;
import com.valraren.splay.R;

public final class SimplePasswordValidator extends RuleValidator {

	private static final int messageRes = R.string.validator_simple_pw;

	public SimplePasswordValidator(Context context, int stringResId) {
		super(context, stringResId);
	}

	@Override
	public final boolean validate(String string) {
		// Comparison is exact and case-sensitive, so "123456" fails while "1234567" and "ABCDEF"
		// pass.
		return !(TextUtils.equals(string, "123456")
				|| TextUtils.equals(string, "abcdef")
				|| TextUtils.equals(string, "111111") || TextUtils.equals(
					string, "aaaaaa"));
	}

}
