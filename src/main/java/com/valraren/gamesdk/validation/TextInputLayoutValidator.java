/*
 * Runs its rules in insertion order against a TextInputLayout's text and stops at the first
 * failure, showing that rule's message or the thrown exception's message. When every rule passes,
 * or there are none, it clears the error, disables error display and returns true.
 */
package com.valraren.gamesdk.validation;

import android.support.design.widget.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

public final class TextInputLayoutValidator extends Validator {
	private List<RuleValidator> validators = new ArrayList<RuleValidator>();
	private TextInputLayout inputLayout;

	public TextInputLayoutValidator(TextInputLayout inputLayout) {
		this.inputLayout = inputLayout;
	}

	public final void addValidator(RuleValidator validator) {
		validators.add(validator);
	}

	@Override
	public final boolean validate() {

		for (RuleValidator validator : this.validators) {
			try {
				if (!validator.validate(this.inputLayout.getEditText()
						.getText().toString())) {
					// Error display is enabled before the message is set so the layout has an
					// error area to show it in.
					this.inputLayout.setErrorEnabled(true);
					this.inputLayout.setError(validator.message);
					return false;
				}
			} catch (ValidationException e) {
				// A throwing rule counts as a failure, and the exception's message replaces the
				// rule's resource message.
				e.printStackTrace();
				this.inputLayout.setError(e.getMessage());
				return false;
			}
		}

		this.inputLayout.setError(null);
		this.inputLayout.setErrorEnabled(false);

		return true;
	}
}
