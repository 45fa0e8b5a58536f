/*
 * Validator for a password and confirmation pair: it reads both TextInputLayouts on each call and
 * fails unless the password is non-empty and both texts are equal. Errors appear on the
 * confirmation layout, which has error display enabled on failure and cleared and disabled on
 * success.
 */
package com.valraren.gamesdk.validation.view;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;

import com.valraren.gamesdk.validation.Validator;
import com.valraren.splay.R;

public final class ConfirmValidator extends Validator {
	private TextInputLayout passwordLayout;
	private TextInputLayout confirmLayout;
	private TextInputLayout errorLayout;
	private Context context;
	private static final int messageRes = R.string.validator_confirm;
	private final int resId;

	public ConfirmValidator(TextInputLayout passwordLayout,
			TextInputLayout confirmLayout) {
		this.passwordLayout = passwordLayout;
		this.confirmLayout = confirmLayout;
		// The error target is fixed to the confirmation field when the validator is built.
		this.errorLayout = this.confirmLayout;
		this.context = this.errorLayout.getContext();
		this.resId = messageRes;
	}

	@Override
	public final boolean validate() {
		String password = this.passwordLayout.getEditText().getText()
				.toString();
		String confirmPass = this.confirmLayout.getEditText().getText()
				.toString();

		// An empty password fails even when the confirmation is also empty, so "" with "" is
		// rejected while "abc" with "abc" passes.
		if (TextUtils.isEmpty(password) || !password.equals(confirmPass)) {
			this.errorLayout.setErrorEnabled(true);
			this.errorLayout.setError(this.context.getString(this.resId));
			return false;
		}
		this.errorLayout.setError(null);
		this.errorLayout.setErrorEnabled(false);
		return true;
	}

}
