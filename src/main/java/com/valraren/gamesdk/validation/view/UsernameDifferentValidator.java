/*
 * Validator that fails when a username view and a password layout hold the same text, putting the
 * error on the password layout; both values are read fresh on every call.
 */
package com.valraren.gamesdk.validation.view;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.widget.TextView;

import com.valraren.gamesdk.validation.Validator;
import com.valraren.splay.R;

public final class UsernameDifferentValidator extends Validator {
	private TextView usernameView;
	private TextInputLayout passwordLayout;
	private TextInputLayout errorLayout;
	private Context context;
	private static final int messageRes = R.string.validator_username_different_from_pass;
	private final int resId;

	public UsernameDifferentValidator(TextView usernameView,
			TextInputLayout passwordLayout) {
		this.usernameView = usernameView;
		this.passwordLayout = passwordLayout;
		this.errorLayout = passwordLayout;
		this.context = this.errorLayout.getContext();
		this.resId = messageRes;
	}

	@Override
	public final boolean validate() {
		String username = this.usernameView.getText().toString();
		String password = this.passwordLayout.getEditText().getText()
				.toString();

		// An empty username passes before any comparison, so "" with a password of "" returns
		// true.
		if (TextUtils.isEmpty(username)) {
			return true;
		} else if (username.equals(password)) {
			this.errorLayout.setError(this.context.getString(this.resId));
			return false;
		}

		return true;
	}

}
