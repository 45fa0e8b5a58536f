/*
 * Turns incoming broadcasts into typed callbacks: onReceive compares the intent's action against
 * the SplayAction constants, reads the extras that belong to that action, and calls one abstract
 * hook that a subclass implements. An action that matches none of the six constants produces no
 * callback.
 */
package com.valraren.gamesdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.valraren.gamesdk.common.SplayAction;
import com.valraren.gamesdk.models.SplaySession;
import com.valraren.gamesdk.models.SplayTransResult;

public abstract class SplayReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// TextUtils.equals only treats two nulls as equal, so a null action matches none of these
		// non-null constants and falls through every branch.
		if (TextUtils.equals(action, SplayAction.LOGIN_SUCCESS_ACTION)) {
			// Each branch that reads extras expects the intent to carry a Bundle, since
			// getExtras() returns null when none is attached.
			SplaySession session = intent.getExtras().getParcelable(
					"com.valraren.gamesdk.user");
			onLoginSuccess(session);
		} else if (TextUtils.equals(action, SplayAction.LOGIN_ERROR_ACTION)) {
			String error = intent.getExtras().getString("com.splay.gamesdk.error");
			onLoginError(error);
		} else if (TextUtils.equals(action, SplayAction.LOGOUT_SUCCESS_ACTION)) {
			onLogoutSuccess();
		} else if (TextUtils.equals(action, SplayAction.LOGOUT_ERROR_ACTION)) {
			String error = intent.getExtras().getString("com.splay.gamesdk.error");
			onLogoutError(error);
		} else if (TextUtils.equals(action, SplayAction.LOGIN_CANCEL_ACTION)) {
			onLoginCancel();
		} else if (TextUtils.equals(action,
				SplayAction.PURCHASE_FINISHED_ACTION)) {
			// The result and the error string come from the same intent and are passed together;
			// either is null when its key is absent from the extras.
			SplayTransResult result = intent
					.getExtras()
					.getParcelable("com.valraren.gamesdk.transaction.result");
			String error = intent.getExtras().getString(
					"com.valraren.gamesdk.transaction.error");
			onPurchaseFinished(error, result);
		}
	}

	public abstract void onLoginSuccess(SplaySession session);

	public abstract void onLoginError(String error);

	public abstract void onLogoutSuccess();

	public abstract void onLogoutError(String error);

	public abstract void onLoginCancel();

	public abstract void onPurchaseFinished(String error,
			SplayTransResult result);

}
