/*
 * Validator that passes only when its CheckBox is ticked, clearing the box's error on success and
 * setting a localized message on it otherwise.
 */
package com.valraren.gamesdk.validation.view;

import android.content.Context;
import android.widget.CheckBox;

import com.valraren.gamesdk.validation.Validator;
import com.valraren.splay.R;

public final class CheckBoxValidator extends Validator {
	private CheckBox checkBox;
	private Context context;
	private static final int messageRes = R.string.checkbox_validator;
	private final int resId;

	public CheckBoxValidator(CheckBox checkBox) {
		this.checkBox = checkBox;
		// The Context comes from the view itself, so no separate Context argument is needed to
		// resolve the message.
		this.context = this.checkBox.getContext();
		this.resId = messageRes;
	}

	@Override
	public final boolean validate() {

		if (this.checkBox.isChecked()) {
			this.checkBox.setError(null);
			return true;
		}
		// The message is resolved from the resource on each failing call rather than stored.
		this.checkBox.setError(this.context.getString(this.resId));

		return false;
	}

}
