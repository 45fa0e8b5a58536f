/*
 * Runs the first step of password recovery: it offers the user's email and mobile as radio
 * options, and on Next it either asks the server to send a code to the mobile after checking the
 * typed last digits, or asks it to send a reset email. The user record comes from the fragment
 * arguments under the user key and is reused in each request and passed on. A successful mobile
 * request replaces this fragment with ForgotPasswordStep2Fragment, handing over the server
 * message, the user and the trimmed last digits. A successful email request shows the server
 * message, and its button finishes the activity and starts AuthenActivity again. Next clicks go
 * through a one-second guard based on the inherited startTime.
 */
package com.valraren.gamesdk.account;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Toast;

import com.android.volley.Response;
import com.valraren.gamesdk.models.UserInfo;
import com.valraren.gamesdk.tracking.AnalyticsTracker;
import com.valraren.gamesdk.utils.AppUtils;
import com.valraren.gamesdk.validation.rule.EmptyValidator;
import com.valraren.gamesdk.validation.TextViewValidator;
import com.valraren.gamesdk.validation.ValidatorGroup;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.splay.R;

import org.json.JSONObject;

import android.content.DialogInterface;
import android.content.Intent;

import com.valraren.gamesdk.AuthenActivity;

public final class ForgotPasswordStep1Fragment extends BaseFragment implements View.OnClickListener {

	private RadioButton mobileRadio;
	private RadioButton emailRadio;
	/**
	 * Used only on the mobile path; it is hidden together with mobileRadio when the user has no
	 * mobile.
	 */
	TextInputEditText lastDigitInput;
	/**
	 * Built in loadData with one non-empty rule on lastDigitInput; the mobile path of onClick
	 * reads it, so loadData must have run before Next is handled.
	 */
	private ValidatorGroup validator;

	/**
	 * Set only from the arguments; both request paths read user.username, so Next expects the user
	 * key to have been present.
	 */
	UserInfo user;

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_forgot_pw_1, container, false);
		this.lastDigitInput = this.rootView.findViewById(R.id.edt_last_digit);
		this.mobileRadio = this.rootView.findViewById(R.id.radio_mobile);
		this.emailRadio = this.rootView.findViewById(R.id.radio_email);
		final Button nextBtn = this.rootView.findViewById(R.id.btn_next);
		final ImageButton closeBtn = this.rootView.findViewById(R.id.btn_close);

		nextBtn.setOnClickListener(this);
		closeBtn.setOnClickListener(this);
		if (this.getArguments() != null) {
			Bundle params = this.getArguments();
			if (params.containsKey("com.valraren.gamesdk.user")) {
				user = params.getParcelable("com.valraren.gamesdk.user");

				// Email and mobile are handled independently. When both are empty both radios are
				// hidden, and because the mobile block runs second, the last setChecked call lands
				// on emailRadio.
				if (TextUtils.isEmpty(user.email)) {
					emailRadio.setVisibility(View.GONE);
					mobileRadio.setChecked(true);
				}
				else {
					emailRadio.setText(getString(R.string.email) + " " + user.email);
					emailRadio.setVisibility(View.VISIBLE);
				}

				if (TextUtils.isEmpty(user.mobile)) {
					mobileRadio.setVisibility(View.GONE);
					lastDigitInput.setVisibility(View.GONE);
					emailRadio.setChecked(true);
				}
				else {
					mobileRadio.setText(getString(R.string.phone_hint) + ": " + user.mobile);
					mobileRadio.setVisibility(View.VISIBLE);
				}
			}
		}

		return this.rootView;
	}

	@Override
	protected final void setupViews() {
		AnalyticsTracker.trackScreen((Activity) this.context, "forgot_password_1");
	}

	@Override
	protected final void loadData() {
		// A new group is built on each call, so repeated calls replace the previous rules rather
		// than adding to them.
		this.validator = new ValidatorGroup();
		final TextViewValidator lastDigitValidator = new TextViewValidator(this.lastDigitInput);
		lastDigitValidator.addValidator(new EmptyValidator(this.context));
		this.validator.addValidator(lastDigitValidator);

		this.setTitleHtml(this.getString(R.string.lbl_title_forgot_pass_s1));
	}

	@Override
	public final void onClick(final View v) {
		final int id = v.getId();
		// Close ends the whole flow with RESULT_OK instead of stepping back.
		if (id == R.id.btn_close) {
			this.getActivity().setResult(Activity.RESULT_OK);
			this.getActivity().finish();
		} else if (id == R.id.btn_next) {

			// Clicks less than 1000 ms after the last accepted one are dropped. For example, with
			// startTime 5000, a click at 5600 gives 600 and returns; a click at 6100 gives 1100,
			// is handled, and startTime becomes 6100.
			final long currentTime = SystemClock.elapsedRealtime();
			if (currentTime - this.startTime < 1000) {
				return;
			}
			this.startTime = currentTime;

			// With neither option checked only this toast appears, since both branches below need
			// a checked radio.
			if (!mobileRadio.isChecked() && !emailRadio.isChecked()) {
				Toast.makeText(this.context, this.getString(R.string.must_provide_info), Toast.LENGTH_SHORT).show();
			}

			// The mobile and email branches are separate ifs, so the checked states alone decide
			// which request is sent.
			if (mobileRadio.isChecked()) {
				// check last digit
				if (this.validator.validateAll()) {
					// The progress dialog is dismissed on every exit path: the offline branch
					// below, the response listener, and the error listener passed to
					// startForgotByMobile.
					this.showProgress("", true);

					// Offline, no request is sent and the progress dialog is closed at once.
					if (AppUtils.isNetworkAvailable(this.getActivity())) {
						// Sends the username with the raw last-digit text. A response counts as
						// success only when status is true and error_code is 0; a missing
						// error_code reads as 0 through optInt.
						apiClient.startForgotByMobile(this.tag, user.username, this.lastDigitInput.getText().toString(), new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(final JSONObject response) {
								ForgotPasswordStep1Fragment.this.dismissProgress();
								try {
									final boolean status = response.optBoolean("status");
									final int errCode = response.optInt("error_code");
									if (!status || errCode != 0) {
										final String msg = response.optString("message");
										AnalyticsTracker.trackEvent("api_check_last_digit", "error", AppUtils.toEventLabel(msg));
										Toast.makeText(ForgotPasswordStep1Fragment.this.context, msg, Toast.LENGTH_SHORT).show();
										return;
									}

									AnalyticsTracker.trackEvent("api_check_last_digit", "success", "success");
									// Step 2 gets the trimmed digits, which it sends again with
									// the OTP check and with any resend.
									final Fragment frag = new ForgotPasswordStep2Fragment();

									final FragmentTransaction transaction = ForgotPasswordStep1Fragment.this.getActivity().getSupportFragmentManager().beginTransaction();
									final Bundle bundle = new Bundle();
									bundle.putString("message", response.optString("message"));
									bundle.putParcelable("com.valraren.gamesdk.user", user);
									bundle.putString("com.valraren.last.digits", lastDigitInput.getText().toString().trim());
									frag.setArguments(bundle);
									transaction.replace(R.id.container, frag);
									// The back stack entry lets Back in step 2 return to this
									// form.
									transaction.addToBackStack(null);
									transaction.commit();

								} catch (Exception e) {
									AnalyticsTracker.trackEvent("api_check_last_digit", "error", "error");
									e.printStackTrace();
								}
							}
						}, this.createErrorListener("api_check_last_digit", this.context.getString(R.string.maintain_error_message)));
					} else {
						this.dismissProgress();
						Toast.makeText(this.context, this.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
					}
				}
			}

			if (emailRadio.isChecked()) {
				// This path sends only the username; lastDigitInput is neither validated nor read.
				if (AppUtils.isNetworkAvailable(this.getActivity())) {
					apiClient.forgotByEmail(this.tag, user.username, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(final JSONObject response) {
							ForgotPasswordStep1Fragment.this.dismissProgress();
							try {
								final boolean status = response.optBoolean("status");
								final int errCode = response.optInt("error_code");
								if (!status || errCode != 0) {
									final String msg = response.optString("message");
									AnalyticsTracker.trackEvent("api_reset_pass_email", "error", AppUtils.toEventLabel(msg));
									Toast.makeText(ForgotPasswordStep1Fragment.this.context, msg, Toast.LENGTH_SHORT).show();
									return;
								}

								AnalyticsTracker.trackEvent("api_reset_pass_email", "success", "success");

								// Leaving the flow waits for the dialog's button; the server
								// message is the dialog body.
								DialogHelper.showMessage(ForgotPasswordStep1Fragment.this.context, ForgotPasswordStep1Fragment.this.getString(R.string.notice), response.optString("message"), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog, final int which) {
										try {
											// Finishes the current activity, then starts
											// AuthenActivity with CLEAR_TOP and NEW_TASK under
											// request code 10024; any exception here is swallowed.
											ForgotPasswordStep1Fragment.this.getActivity().setResult(Activity.RESULT_OK);
											((Activity) ForgotPasswordStep1Fragment.this.context).finish();

											final Intent restartIntent = new Intent(ForgotPasswordStep1Fragment.this.context, AuthenActivity.class);
											restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
											((Activity) ForgotPasswordStep1Fragment.this.context).startActivityForResult(restartIntent, 10024);
										} catch (Exception e2) {
											// ignored
										}
									}
								});
							} catch (Exception e) {
								// The error event is tracked only when the exception has a
								// non-empty message; the stack trace is printed either way.
								if (!TextUtils.isEmpty(e.getMessage())) {
									AnalyticsTracker.trackEvent("api_reset_pass_email", "error", AppUtils.toEventLabel(e.getMessage()));
								}
								e.printStackTrace();
							}
						}
					}, this.createErrorListener("api_reset_pass_email", this.context.getString(R.string.maintain_error_message)));
				} else {
					Toast.makeText(this.context, this.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

}
