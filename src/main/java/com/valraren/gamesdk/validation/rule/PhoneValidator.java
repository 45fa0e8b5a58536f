/*
 * Rule that accepts text only when the whole string matches Android's Patterns.PHONE expression.
 */
package com.valraren.gamesdk.validation.rule;

import android.content.Context;
import android.util.Patterns;

import com.valraren.gamesdk.validation.RuleValidator;
import com.valraren.gamesdk.validation.ValidationException;
import com.valraren.splay.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PhoneValidator extends RuleValidator {
	private static final Pattern phonePattern = Patterns.PHONE;
	private static final int messageRes = R.string.validator_phone;

	public PhoneValidator(Context context) {
		super(context, messageRes);
	}

	@Override
	public final boolean validate(String string) throws ValidationException {
		Matcher phoneMatcher = phonePattern.matcher(string);
		// matches() requires the entire string to fit, unlike find(), so "0912345678x" fails
		// because the pattern must end on a digit.
		return phoneMatcher.matches();
	}

}
