/*
 * Rule whose pattern is supplied after construction; validate throws until setPattern has been
 * called, and after that it requires the whole text to match.
 */
package com.valraren.gamesdk.validation.rule;

import android.content.Context;

import com.valraren.gamesdk.validation.RuleValidator;
import com.valraren.gamesdk.validation.ValidationException;
import com.valraren.splay.R;

import java.util.regex.Pattern;

public final class RegexpValidator extends RuleValidator {

	private Pattern pattern;
	private static final int messageRes = R.string.validator_regexp;

	public RegexpValidator(Context context, int stringResId) {
		super(context, stringResId);
	}

	public final void setPattern(String pattern) {
		// An invalid expression throws PatternSyntaxException here, at setup, rather than during
		// validate.
		this.pattern = Pattern.compile(pattern);
	}

	@Override
	public final boolean validate(String string) throws ValidationException {
		if (this.pattern == null) {
			throw new ValidationException("You can set Regexp Pattern first");
		}
		// Full-string match, so the pattern "[0-9]+" accepts "123" but rejects "123a".
		return this.pattern.matcher(string).matches();
	}

}
