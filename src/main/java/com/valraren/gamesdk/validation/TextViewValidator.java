/*
 * Same first-failure rule loop as the TextInputLayout variant, but error text goes straight onto a
 * TextView through setError; passing all rules, or having none, clears the error and returns true.
 */
package com.valraren.gamesdk.validation;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class TextViewValidator extends Validator {
	private List<RuleValidator> validators = new ArrayList<RuleValidator>();
	private TextView textView;

	public TextViewValidator(TextView textView) {
		this.textView = textView;
	}

	public final void addValidator(RuleValidator validator) {
		validators.add(validator);
	}

	@Override
	public final boolean validate() {

		for (RuleValidator validator : this.validators) {
			try {
				if (!validator.validate(this.textView.getText().toString())) {
					this.textView.setError(validator.message);
					return false;
				}
			} catch (ValidationException e) {
				// A throwing rule counts as a failure, and the exception's message is shown
				// instead of the rule's resource message.
				e.printStackTrace();
				this.textView.setError(e.getMessage());
				return false;
			}
		}

		this.textView.setError(null);

		return true;
	}
}
