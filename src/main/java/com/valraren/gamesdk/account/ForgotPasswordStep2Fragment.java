/*
 * Runs the second step of password recovery: the user enters a six-digit code, which is sent with
 * the username and the last digits from step 1, and on success ResetPasswordFragment replaces this
 * screen with the user, last digits and code. All typing goes to otpFullInput: focus on any of the
 * six digit boxes is moved there, the text watcher copies each new character into its box and
 * moves the highlight, and the key listener turns Backspace into dropping the last character. The
 * resend label asks the server to send the code again, then stays disabled while a 120 s countdown
 * runs. Next and resend share the inherited startTime one-second click guard.
 */
package com.valraren.gamesdk.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valraren.gamesdk.models.UserInfo;
import com.valraren.gamesdk.tracking.AnalyticsTracker;
import com.valraren.gamesdk.utils.AppUtils;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.splay.R;

import org.json.JSONObject;

public final class ForgotPasswordStep2Fragment extends BaseFragment implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener {
	private TextInputEditText otp1Input;
	private TextInputEditText otp2Input;
	private TextInputEditText otp3Input;
	private TextInputEditText otp4Input;
	private TextInputEditText otp5Input;
	private TextInputEditText otp6Input;
	/**
	 * The one field that holds the real code; the six boxes only mirror its characters.
	 */
	TextInputEditText otpFullInput;
	private TextView confirmNotice;
	/**
	 * Clickable label that triggers a resend; while disabled it shows the countdown.
	 */
	TextView resendOtpLabel;

	CountDownTimer resendTimer;
	UserInfo user;
	/**
	 * The trimmed digits from step 1, sent with both the verify and the resend requests and passed
	 * on to ResetPasswordFragment.
	 */
	String lastDigits;

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_forgot_pw_2, container, false);

		this.otp1Input = this.rootView.findViewById(R.id.edt_otp1);
		this.otp2Input = this.rootView.findViewById(R.id.edt_otp2);
		this.otp3Input = this.rootView.findViewById(R.id.edt_otp3);
		this.otp4Input = this.rootView.findViewById(R.id.edt_otp4);
		this.otp5Input = this.rootView.findViewById(R.id.edt_otp5);
		this.otp6Input = this.rootView.findViewById(R.id.edt_otp6);

		this.otpFullInput = this.rootView.findViewById(R.id.edt_otp_full);

		this.confirmNotice = this.rootView.findViewById(R.id.tv_confirm_notice);
		this.resendOtpLabel = this.rootView.findViewById(R.id.lbl_resend_otp);
		// A missing key leaves the notice text, user or lastDigits unchanged; the requests read
		// user.username, so the user key is expected.
		if (this.getArguments() != null) {
			final Bundle params = this.getArguments();
			if (params.containsKey("message")) {
				this.confirmNotice.setText(String.format(this.getString(R.string.confirm_otp_1), params.getString("message")));
			}

			if (params.containsKey("com.valraren.gamesdk.user")) {
				user = params.getParcelable("com.valraren.gamesdk.user");
			}
			if (params.containsKey("com.valraren.last.digits")) {
				lastDigits = params.getString("com.valraren.last.digits");
			}
		}

		// Only the full input is watched; the boxes get text only from onTextChanged and onKey.
		this.otpFullInput.addTextChangedListener(this);
		this.otp1Input.setOnFocusChangeListener(this);
		this.otp2Input.setOnFocusChangeListener(this);
		this.otp3Input.setOnFocusChangeListener(this);
		this.otp4Input.setOnFocusChangeListener(this);
		this.otp5Input.setOnFocusChangeListener(this);
		this.otp6Input.setOnFocusChangeListener(this);

		// The boxes share this listener, but onKey acts only on edt_otp_full and returns false for
		// them.
		this.otp1Input.setOnKeyListener(this);
		this.otp2Input.setOnKeyListener(this);
		this.otp3Input.setOnKeyListener(this);
		this.otp4Input.setOnKeyListener(this);
		this.otp5Input.setOnKeyListener(this);
		this.otp6Input.setOnKeyListener(this);

		this.otpFullInput.setOnKeyListener(this);

		// The focus listeners are attached first, so focus gained by box 1 is handled by
		// onFocusChange, which hands it to otpFullInput.
		this.otp1Input.requestFocus();

		final Button nextBtn = this.rootView.findViewById(R.id.btn_next);
		final Button backBtn = this.rootView.findViewById(R.id.btn_back);
		final ImageButton closeBtn = this.rootView.findViewById(R.id.btn_close);

		this.resendOtpLabel.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
		closeBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);

		// Resend cooldown of 120 s, ticking every second. The label shows whole seconds remaining,
		// for example 119500 ms shows 119. The timer is only started after a successful resend,
		// and is cancelled in onDestroyView.
		this.resendTimer = new CountDownTimer(120000, 1000) {
			@Override
			public void onTick(final long millisUntilFinished) {
				ForgotPasswordStep2Fragment.this.resendOtpLabel.setText(String.format(ForgotPasswordStep2Fragment.this.getString(R.string.waiting_for_otp), millisUntilFinished / 1000));
			}

			@Override
			public void onFinish() {
				ForgotPasswordStep2Fragment.this.resendOtpLabel.setText(ForgotPasswordStep2Fragment.this.getString(R.string.resend_otp));
				ForgotPasswordStep2Fragment.this.resendOtpLabel.setEnabled(true);
			}
		};

		return this.rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the countdown so its callbacks no longer write to the label once the view is gone.
		this.resendTimer.cancel();
	}

	@Override
	protected final void setupViews() {
		AnalyticsTracker.trackScreen((Activity) this.context, "forgot_password_2");
	}

	@Override
	protected final void loadData() {
		this.setTitleHtml(this.getString(R.string.lbl_title_forgot_pass_s2));
	}

	@Override
	public final void onClick(final View v) {
		final int id = v.getId();
		if (id == R.id.btn_next) {
			final long currentTime = SystemClock.elapsedRealtime();
			if (currentTime - this.startTime < 1000) {
				return;
			}
			this.startTime = currentTime;

			// Exactly six characters are required; with fewer, only the must_input_otp toast is
			// shown and nothing is sent.
			if (this.otpFullInput.getText().toString().length() == 6) {
				this.showProgress("", true);

				if (AppUtils.isNetworkAvailable(this.getActivity())) {
					// Success again means status true and error_code 0; on failure the user stays
					// here and sees a notice dialog whose button only dismisses it.
					apiClient.verifyForgotOtp(this.tag, user.username, this.otpFullInput.getText().toString(), lastDigits, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(final JSONObject response) {
							ForgotPasswordStep2Fragment.this.dismissProgress();
							try {
								final boolean status = response.optBoolean("status");
								final int errCode = response.optInt("error_code");
								if (!status || errCode != 0) {
									final String msg = response.optString("message");
									AnalyticsTracker.trackEvent("api_verify_otp", "error", AppUtils.toEventLabel(msg));
									DialogHelper.showMessage(ForgotPasswordStep2Fragment.this.context, ForgotPasswordStep2Fragment.this.context.getResources().getString(R.string.notice), msg, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(final DialogInterface dialog, final int which) {
											dialog.dismiss();
										}
									});
									return;
								}

								AnalyticsTracker.trackEvent("api_verify_otp", "success", "success");

								// ResetPasswordFragment receives the server message, the user,
								// lastDigits and the code exactly as typed.
								final Fragment frag = new ResetPasswordFragment();

								final FragmentTransaction transaction = ForgotPasswordStep2Fragment.this.getActivity().getSupportFragmentManager().beginTransaction();
								final Bundle bundle = new Bundle();
								bundle.putString("message", response.optString("message"));
								bundle.putParcelable("com.valraren.gamesdk.user", user);
								bundle.putString("com.valraren.last.digits", lastDigits);
								bundle.putString("com.valraren.otp", ForgotPasswordStep2Fragment.this.otpFullInput.getText().toString());
								frag.setArguments(bundle);
								transaction.replace(R.id.container, frag);
								// Keeps this screen on the back stack, so Back from the reset
								// screen returns here with the entered code.
								transaction.addToBackStack(null);
								transaction.commit();

							} catch (Exception e) {
								AnalyticsTracker.trackEvent("api_verify_otp", "error", "error");
								e.printStackTrace();
							}
						}
					}, this.createErrorListener("api_register_account", this.context.getString(R.string.maintain_error_message)));
				} else {
					this.dismissProgress();
					Toast.makeText(this.context, this.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this.context, this.getString(R.string.must_input_otp), Toast.LENGTH_SHORT).show();
			}
		} else if (id == R.id.btn_close) {
			this.getActivity().setResult(Activity.RESULT_OK);
			this.getActivity().finish();
		} else if (id == R.id.btn_back) {
			// With the entry step 1 added to the back stack, this returns to the step 1 form.
			this.getActivity().onBackPressed();
		} else if (id == R.id.lbl_resend_otp) {
			// Shares startTime with Next, so a resend within one second of an accepted Next click
			// is ignored too.
			final long currentTime = SystemClock.elapsedRealtime();
			if (currentTime - this.startTime < 1000) {
				return;
			}
			this.startTime = currentTime;
			if (AppUtils.isNetworkAvailable(this.getActivity())) {
				// Resend reuses the step 1 mobile request with the stored lastDigits.
				apiClient.startForgotByMobile(this.tag, user.username, lastDigits, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(final JSONObject response) {
						ForgotPasswordStep2Fragment.this.dismissProgress();
						try {
							final boolean status = response.optBoolean("status");
							final int errCode = response.optInt("error_code");
							if (!status || errCode != 0) {
								final String msg = response.optString("message");
								AnalyticsTracker.trackEvent("api_check_last_digit", "error", AppUtils.toEventLabel(msg));
								Toast.makeText(ForgotPasswordStep2Fragment.this.context, msg, Toast.LENGTH_SHORT).show();
								return;
							}

							AnalyticsTracker.trackEvent("api_check_last_digit", "success", "success");
							Toast.makeText(ForgotPasswordStep2Fragment.this.context, ForgotPasswordStep2Fragment.this.getString(R.string.confirm_otp), Toast.LENGTH_SHORT).show();

							// The label stays disabled until the timer's onFinish or the error
							// listener enables it again.
							ForgotPasswordStep2Fragment.this.resendOtpLabel.setEnabled(false);
							ForgotPasswordStep2Fragment.this.resendTimer.start();
						} catch (Exception e) {
							AnalyticsTracker.trackEvent("api_check_last_digit", "error", "error");
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(final VolleyError error) {
						// A connection error enables the label at once so the user can retry
						// without waiting for a countdown.
						ForgotPasswordStep2Fragment.this.resendOtpLabel.setEnabled(true);

						ForgotPasswordStep2Fragment.this.dismissProgress();
						// The event label uses the cause's message when one exists, otherwise the
						// fixed text connection_error.
						if (error.getCause() != null && !TextUtils.isEmpty(error.getCause().getMessage())) {
							AnalyticsTracker.trackEvent("api_check_last_digit", "connection_error", AppUtils.toEventLabel(error.getCause().getMessage()));
						} else {
							AnalyticsTracker.trackEvent("api_check_last_digit", "connection_error", "connection_error");
						}
						Toast.makeText(ForgotPasswordStep2Fragment.this.context, ForgotPasswordStep2Fragment.this.context.getString(R.string.maintain_error_message), Toast.LENGTH_SHORT).show();
					}
				}
				);
			} else {
				Toast.makeText(this.context, this.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
		// Keeps the caret at the end so characters are only added and removed there, which keeps
		// position n of the text matched to box n.
		this.otpFullInput.setSelection(this.otpFullInput.getText().length());
	}

	@Override
	public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		// All boxes are reset to the normal background first, then the box for the next position
		// gets the focus background. At length 6 no box is highlighted.
		this.setNormalBackground(this.otp1Input);
		this.setNormalBackground(this.otp2Input);
		this.setNormalBackground(this.otp3Input);
		this.setNormalBackground(this.otp4Input);
		this.setNormalBackground(this.otp5Input);
		this.setNormalBackground(this.otp6Input);
		// Hiển thị ký tự
		if (s.length() == 0) {
			// Empty text clears every box and highlights box 1.
			this.setFocusBackground(this.otp1Input);
			this.otp1Input.setText("");
			this.otp2Input.setText("");
			this.otp3Input.setText("");
			this.otp4Input.setText("");
			this.otp5Input.setText("");
			this.otp6Input.setText("");
		} else if (s.length() == 1) {
			this.setFocusBackground(this.otp2Input);
			this.otp1Input.setText(s.charAt(0) + "");
			this.otp2Input.setText("");
			this.otp3Input.setText("");
			this.otp4Input.setText("");
			this.otp5Input.setText("");
			this.otp6Input.setText("");
		} else if (s.length() == 2) {
			this.setFocusBackground(this.otp3Input);
			// Only box 2 is written here; box 1 keeps the digit written at length 1. Typing 4 then
			// 7 goes: length 1 sets box 1 to 4 and highlights box 2, then length 2 sets box 2 to 7
			// and highlights box 3.
			this.otp2Input.setText(s.charAt(1) + "");
			this.otp3Input.setText("");
			this.otp4Input.setText("");
			this.otp5Input.setText("");
			this.otp6Input.setText("");
		} else if (s.length() == 3) {
			this.setFocusBackground(this.otp4Input);
			this.otp3Input.setText(s.charAt(2) + "");
			this.otp4Input.setText("");
			this.otp5Input.setText("");
			this.otp6Input.setText("");
		} else if (s.length() == 4) {
			this.setFocusBackground(this.otp5Input);
			this.otp4Input.setText(s.charAt(3) + "");
			this.otp5Input.setText("");
			this.otp6Input.setText("");
		} else if (s.length() == 5) {
			this.setFocusBackground(this.otp6Input);
			this.otp5Input.setText(s.charAt(4) + "");
			this.otp6Input.setText("");
		} else if (s.length() == 6) {
			this.setNormalBackground(this.otp6Input);
			this.otp6Input.setText(s.charAt(5) + "");
			// All digits entered: hide the keyboard
			if (this.otp6Input != null) {
				((InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.otp6Input.getWindowToken(), 0);
			}
		}
	}

	@Override
	public final void afterTextChanged(final Editable s) {
		// Runs after typed edits and after the truncating setText in onKey, putting the caret back
		// at the end of the new text.
		this.otpFullInput.setSelection(this.otpFullInput.getText().length());
	}

	@Override
	public final void onFocusChange(final View v, final boolean hasFocus) {
		final int i = v.getId();
		if (i == R.id.edt_otp1 ||
				i == R.id.edt_otp2 ||
				i == R.id.edt_otp3 ||
				i == R.id.edt_otp4 ||
				i == R.id.edt_otp5 ||
				i == R.id.edt_otp6) {
			if (hasFocus) {
				// The caret is moved to the end before focus is handed over, so typing goes on
				// after the characters already there.
				this.otpFullInput.setSelection(this.otpFullInput.getText().length());
				// Redirect focus to the full-length input and show the keyboard for it
				final EditText fullInput = this.otpFullInput;
				if (fullInput != null) {
					fullInput.setFocusable(true);
					fullInput.setFocusableInTouchMode(true);
					fullInput.requestFocus();
				}
				if (fullInput != null) {
					((InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(fullInput, 0);
				}
			}
		}
	}

	private void setNormalBackground(final EditText view) {
		// The drawable is loaded anew on each call; onTextChanged calls these helpers for all six
		// boxes on every change.
		final Drawable bg = this.getResources().getDrawable(R.drawable.edt_fix_bg_normal);
		setBackground(view, bg);
	}

	private void setFocusBackground(final EditText view) {
		final Drawable bg = this.getResources().getDrawable(R.drawable.edt_fix_bg_focus);
		setBackground(view, bg);
	}

	/**
	 * Applies a background with the call the running API level offers: setBackground from API 16,
	 * setBackgroundDrawable before it. A null view or drawable does nothing.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private static void setBackground(final View v, final Drawable d) {

		if (v == null) {
			return;
		}

		if (d == null) {
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			v.setBackground(d);
		} else {
			v.setBackgroundDrawable(d);
		}
	}

	@Override
	public final boolean onKey(final View v, final int keyCode, final KeyEvent event) {
		// Only key-down is handled, so each Backspace press is acted on once and not again on
		// key-up.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			final int i = v.getId();
			if (i == R.id.edt_otp_full) {
				// Backspace on the full input clears the matching digit box and the last character
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					// At length 6, box 6 is cleared here and the else-if chain below matches
					// nothing; at length 3 only box 3 is cleared. The setText below then drops one
					// character, and onTextChanged repaints the boxes for the shorter length.
					if (this.otpFullInput.getText().length() == 6) {
						this.otp6Input.setText("");
					}
					if (this.otpFullInput.getText().length() == 5) {
						this.otp5Input.setText("");
					} else if (this.otpFullInput.getText().length() == 4) {
						this.otp4Input.setText("");
					} else if (this.otpFullInput.getText().length() == 3) {
						this.otp3Input.setText("");
					} else if (this.otpFullInput.getText().length() == 2) {
						this.otp2Input.setText("");
					} else if (this.otpFullInput.getText().length() == 1) {
						this.otp1Input.setText("");
					}
					if (this.otpFullInput.length() > 0) {
						this.otpFullInput.setText(this.otpFullInput.getText().subSequence(0, this.otpFullInput.length() - 1));
					}
					// Returning true consumes Backspace, even on empty text, so the field's own
					// deletion does not remove a second character; other keys fall through and are
					// typed normally.
					return true;
				}
			}
		}
		return false;
	}
}
