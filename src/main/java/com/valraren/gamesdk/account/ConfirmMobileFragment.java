/*
 * Drives a six-digit one-time-code screen. A hidden full-length field takes all typing, and its
 * text watcher, key listener and the boxes' focus listeners keep six single-character boxes
 * mirrored to it while highlighting the next empty one. onCreateView reads the user name, password
 * and phone from the fragment arguments and, when no phone is given, asks the server for a code at
 * once; the resend label repeats that request. A send that succeeds, or returns error code -701,
 * disables the label and starts a two-minute countdown that re-enables it. Confirm submits the six
 * digits, and a successful reply saves the session, broadcasts a login-success intent and finishes
 * the activity.
 */
package com.valraren.gamesdk.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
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
import com.facebook.login.LoginManager;
import com.valraren.gamesdk.models.SplaySession;
import com.valraren.gamesdk.tracking.AnalyticsTracker;
import com.valraren.gamesdk.utils.AppUtils;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.splay.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfirmMobileFragment extends BaseFragment implements View.OnClickListener, TextWatcher, View.OnFocusChangeListener, View.OnKeyListener {
    /**
     * Display boxes, each holding at most one digit that onTextChanged copies from otpFull and
     * onKey clears; they never keep focus, because onFocusChange hands it to otpFull.
     */
    private TextInputEditText otp1;
    private TextInputEditText otp2;
    private TextInputEditText otp3;
    private TextInputEditText otp4;
    private TextInputEditText otp5;
    private TextInputEditText otp6;
    /**
     * Holds the real code; confirm checks this field's text for length 6 and sends it, not the
     * boxes' text.
     */
    private TextInputEditText otpFull;
    private TextView noticeText;
    /**
     * Acts as both the resend button and the countdown display, and is disabled while a countdown
     * runs.
     */
    TextView resendLabel;
    /**
     * Stays null when its argument key is absent, and is sent as it stands in both the register
     * and confirm requests.
     */
    private String userName;
    private String userPassword;
    private String phone;
    /**
     * Created in onCreateView and cancelled in onDestroyView; only the register listener starts
     * it.
     */
    CountDownTimer countDownTimer;

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    // Mirrors the hidden full OTP field into the six single-digit boxes.
    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every box is reset first, so only the box chosen below ends up with the focus
        // background.
        setNormalBackground(otp1);
        setNormalBackground(otp2);
        setNormalBackground(otp3);
        setNormalBackground(otp4);
        setNormalBackground(otp5);
        setNormalBackground(otp6);

        // Empty text clears every box and highlights the first, as after deleting the last digit.
        if (s.length() == 0) {
            setFocusBackground(otp1);
            otp1.setText("");
            otp2.setText("");
            otp3.setText("");
            otp4.setText("");
            otp5.setText("");
            otp6.setText("");
        } else if (s.length() == 1) {
            setFocusBackground(otp2);
            otp1.setText(s.charAt(0) + "");
            otp2.setText("");
            otp3.setText("");
            otp4.setText("");
            otp5.setText("");
            otp6.setText("");
        } else if (s.length() == 2) {
            setFocusBackground(otp3);
            otp2.setText(s.charAt(1) + "");
            otp3.setText("");
            otp4.setText("");
            otp5.setText("");
            otp6.setText("");
        } else if (s.length() == 3) {
            setFocusBackground(otp4);
            otp3.setText(s.charAt(2) + "");
            otp4.setText("");
            otp5.setText("");
            otp6.setText("");
        } else if (s.length() == 4) {
            setFocusBackground(otp5);
            otp4.setText(s.charAt(3) + "");
            otp5.setText("");
            otp6.setText("");
        } else if (s.length() == 5) {
            setFocusBackground(otp6);
            otp5.setText(s.charAt(4) + "");
            otp6.setText("");
        } else if (s.length() == 6) {
            setNormalBackground(otp5);
            otp6.setText(s.charAt(5) + "");
            // Hide keyboard
            if (otp6 != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(otp6.getWindowToken(), 0);
            }
        }
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_confirm_mobile, container,
                false);

        otp1 = rootView.findViewById(R.id.edt_otp1);
        otp2 = rootView.findViewById(R.id.edt_otp2);
        otp3 = rootView.findViewById(R.id.edt_otp3);
        otp4 = rootView.findViewById(R.id.edt_otp4);
        otp5 = rootView.findViewById(R.id.edt_otp5);
        otp6 = rootView.findViewById(R.id.edt_otp6);
        otpFull = rootView.findViewById(R.id.edt_otp_full);
        noticeText = rootView.findViewById(R.id.tv_confirm_notice);
        resendLabel = rootView.findViewById(R.id.lbl_resend_otp);

        // Get otp param.
        if(getArguments() != null){
            Bundle arguments = getArguments();
            noticeText.setText(getString(R.string.confirm_otp));
            if (arguments.containsKey("com.valraren.gamesdk.user_name")) {
                userName = arguments.getString("com.valraren.gamesdk.user_name");
            }
            if (arguments.containsKey("com.valraren.gamesdk.user_pw")) {
                userPassword = arguments.getString("com.valraren.gamesdk.user_pw");
            }
            // When the phone key is absent, a code is requested right away; this has to come after
            // the name and password are read, since the request sends them. When the key is
            // present, nothing is sent until resend is tapped.
            if (arguments.containsKey("com.valraren.gamesdk.user_phone.cpp")) {
                phone = arguments.getString("com.valraren.gamesdk.user_phone.cpp");
            } else {
                apiClient.registerMobile(tag, userName, userPassword,
                        createRegisterListener(),
                        createErrorListener("api_register_mobile", ""));
            }
        }



        // Only otpFull gets the text watcher. Every box gets a focus listener so a tap redirects
        // input, and key listeners are set everywhere, although onKey acts only on otpFull.
        otpFull.addTextChangedListener(this);
        otp1.setOnFocusChangeListener(this);
        otp2.setOnFocusChangeListener(this);
        otp3.setOnFocusChangeListener(this);
        otp4.setOnFocusChangeListener(this);
        otp5.setOnFocusChangeListener(this);
        otp6.setOnFocusChangeListener(this);
        otp1.setOnKeyListener(this);
        otp2.setOnKeyListener(this);
        otp3.setOnKeyListener(this);
        otp4.setOnKeyListener(this);
        otp5.setOnKeyListener(this);
        otp6.setOnKeyListener(this);
        otpFull.setOnKeyListener(this);

        // Focusing otp1 fires onFocusChange, which moves focus on to otpFull and opens the
        // keyboard.
        otp1.requestFocus();

        Button btnConfirm = rootView.findViewById(R.id.btn_confirm);
        ImageButton btnClose = (ImageButton) rootView
                .findViewById(R.id.btn_close);

        btnConfirm.setOnClickListener(this);
        btnClose.setOnClickListener(this);
        resendLabel.setOnClickListener(this);

        // Runs for 120000 ms, ticking each second; a tick with 95400 ms left shows 95. Only
        // onFinish re-enables the label.
        countDownTimer = new CountDownTimer(120000L, 1000) {

            public void onTick(long millisUntilFinished) {
                resendLabel.setText(String.format(getString(R.string.waiting_for_otp), (millisUntilFinished/1000)));
            }

            public void onFinish() {
                resendLabel.setText(getString(R.string.resend_otp));
                resendLabel.setEnabled(true);
            }
        };

        return rootView;
    }

    @Override
    protected final void setupViews() {
        AnalyticsTracker.trackScreen((Activity) context, "confirm_mobile");
        setTitleHtml(getString(R.string.confirmation));
    }

    @Override
    protected final void loadData() {
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                // Taps within one second of the last accepted tap are ignored. startTime is shared
                // with the resend branch, so a confirm within a second of a resend is dropped too.
                if(SystemClock.elapsedRealtime() - startTime < 1000L)
                    return;
                startTime = SystemClock.elapsedRealtime();

                // The check reads otpFull, so a request goes out only when all six digits are
                // present; otherwise a toast asks for the code.
                if (otpFull.getText().toString().length() == 6) {
                    showProgress("", true);
                    // The progress is shown before the network check, so the offline branch has to
                    // dismiss it; otherwise the confirm listener dismisses it when a reply
                    // arrives.
                    if(AppUtils.isNetworkAvailable(getActivity())){
                        apiClient.registerMobileActive(tag, userName,
                                userPassword, otpFull.getText().toString(),
                                createConfirmOTPListener(),
                                createErrorListener("api_confirm_mobile", context.getString(R.string.maintain_error_message)));
                    } else {
                        dismissProgress();
                        Toast.makeText(context,
                                getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(context,
                            getString(R.string.must_input_otp), Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.btn_close:
                // Close also reports RESULT_OK, the same code a successful confirm sets.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
                break;
            case R.id.lbl_resend_otp:
                if(SystemClock.elapsedRealtime() - startTime < 1000L)
                    return;
                startTime = SystemClock.elapsedRealtime();

                // Uses the same debounce and listener as the first request, so a successful resend
                // restarts the countdown.
                apiClient.registerMobile(tag, userName, userPassword, createRegisterListener(),
                        createErrorListener("api_register_mobile", ""));
                break;

            default:
                break;
        }
    }

    // Tapping any single-digit box moves input to the hidden full OTP field.
    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        // A box that gains focus passes it straight to otpFull; losing focus does nothing.
        int id = v.getId();
        if (id == R.id.edt_otp1 || id == R.id.edt_otp2 || id == R.id.edt_otp3
                || id == R.id.edt_otp4 || id == R.id.edt_otp5
                || id == R.id.edt_otp6) {
            if (hasFocus == true) {
                if (otpFull != null) {
                    // requestFocus does nothing on a view that is not focusable, so both flags are
                    // set first.
                    otpFull.setFocusable(true);
                    otpFull.setFocusableInTouchMode(true);
                    otpFull.requestFocus();
                }
                if (otpFull != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(otpFull, 0);
                }
            }
        }
    }

    private void setNormalBackground(EditText editText) {
        setBackground(editText, getResources().getDrawable(
                R.drawable.edt_fix_bg_normal));
    }

    private void setFocusBackground(EditText editText) {
        setBackground(editText, getResources()
                .getDrawable(R.drawable.edt_fix_bg_focus));
    }

    @SuppressWarnings("deprecation")
    private static void setBackground(View view, Drawable drawable) {
        // A missing view or drawable is ignored without error.
        if (view == null || drawable == null) {
            return;
        }

        // View.setBackground exists from API 16 (JELLY_BEAN); older devices fall back to
        // setBackgroundDrawable, which the deprecation suppression covers.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    private final Response.Listener<JSONObject> createConfirmOTPListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Dismissed before parsing, so the progress goes away even when the reply is
                // malformed.
                dismissProgress();

                try {
                    // getBoolean and getInt throw when status or error_code is missing; the catch
                    // then only prints the trace and the screen stays as it is. first_login falls
                    // back to 0 through optInt.
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    int isFirstLogin = response.optInt("first_login");

                    // The Facebook login is logged out on every parsed reply, before the outcome
                    // is examined.
                    LoginManager.getInstance().logOut();

                    if (status && errorCode == 0) {
                        AnalyticsTracker.trackEvent("api_confirm_mobile", "success", "success");
                        // A null session ends handling quietly: nothing is saved, nothing is
                        // broadcast and the activity stays open.
                        SplaySession session = SplaySession.fromJson(response);
                        if (session != null) {
                            preferences.saveSession(session);

                            // A first_login of 0 is tracked as a returning login; any other value
                            // is passed to the registration event as it is.
                            if(isFirstLogin == 0){
                                AnalyticsTracker.trackLogin("splay_mobile");
                            } else {
                                AnalyticsTracker.trackRegistration("splay_mobile", isFirstLogin);
                                AnalyticsTracker.setUser("splay_mobile", session.userId);
                            }

                            // Receivers registered with LocalBroadcastManager for this action get
                            // the parcelable session under the user key.
                            Intent intent = new Intent("com.splay.login.success");
                            Bundle data = new Bundle();
                            data.putParcelable("com.valraren.gamesdk.user", session);
                            intent.putExtras(data);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                            AppUtils.saveLastUserName(context, session.userName);

                            // Finishing is skipped when context is null or the activity is already
                            // finishing.
                            if (context != null && !((Activity) context).isFinishing()) {
                                getActivity().setResult(Activity.RESULT_OK);
                                ((Activity) context).finish();
                            }
                        }
                    } else {
                        // optString gives an empty string when message is missing, so the dialog
                        // may show an empty body; its button only dismisses it.
                        final String msg = response.optString("message");
                        AnalyticsTracker.trackEvent("api_confirm_mobile", "error", "error: " + msg);

                        DialogHelper.showMessage(
                                context,
                                context.getResources().getString(
                                        R.string.title_login_err), msg,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                }
                        );
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.Listener<JSONObject> createRegisterListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Serves both the request from onCreateView and every resend.
                dismissProgress();
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");

                    // Success and error code -701 take the same visible path (label disabled,
                    // countdown started, toast shown), but analytics records them as success and
                    // error.
                    if (status && errorCode == 0) {
                        AnalyticsTracker.trackEvent("api_register_mobile", "success", "success");
                        resendLabel.setEnabled(false);
                        // The timer starts only while the fragment is added, visible and
                        // user-visible; the label is disabled either way.
                        if (isAdded() && isVisible() && getUserVisibleHint())
                            countDownTimer.start();
                        Toast.makeText(context, context.getString(R.string.confirm_otp), Toast.LENGTH_SHORT).show();
                    } else if (errorCode == -701) {

                        AnalyticsTracker.trackEvent("api_register_mobile", "error", "error: " + errorCode);

                        resendLabel.setEnabled(false);
                        if (isAdded() && isVisible() && getUserVisibleHint())
                            countDownTimer.start();
                        Toast.makeText(context, context.getString(R.string.confirm_otp), Toast.LENGTH_SHORT).show();
                    } else {
                        // Any other failure is only tracked; the label, the timer and the screen
                        // are left as they were.
                        AnalyticsTracker.trackEvent("api_register_mobile", "error", AppUtils.toEventLabel(response.optString("message")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    // Backspace on the full OTP field clears the matching box and drops the last digit.
    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only key-down is handled; key-up for the same backspace reaches the final return false.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                int id = v.getId();
                if (id == R.id.edt_otp_full) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        {

                            // At length 6 only otp6 is cleared, because the else-if chain below
                            // starts at 5. For length 3, otp3 is cleared and the text is cut to
                            // its first two characters, and that setText fires onTextChanged,
                            // which re-highlights the boxes.
                            if (otpFull.getText().length() == 6) {
                                otp6.setText("");
                            }

                            if (otpFull.getText().length() == 5) {
                                otp5.setText("");
                            } else if (otpFull.getText().length() == 4) {
                                otp4.setText("");
                            } else if (otpFull.getText().length() == 3) {
                                otp3.setText("");
                            } else if (otpFull.getText().length() == 2) {
                                otp2.setText("");
                            } else if (otpFull.getText().length() == 1) {
                                otp1.setText("");
                            }
                            // Returning true consumes the backspace so the default deletion does
                            // not remove a second character; on an empty field nothing is cut, but
                            // the key is still consumed.
                            if (otpFull.length() > 0)
                                otpFull.setText(otpFull.getText().subSequence(0,
                                        otpFull.length() - 1));
                            return true;
                        }
                    }
                    break;
                }
        }
        // Digits and every other key return false, so otpFull's normal input handles them and the
        // text watcher mirrors them into the boxes.
        return false;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // The countdown goes on while the user is away, reading the SMS say, and stops with the
        // view, so ticks stop updating the label.
        countDownTimer.cancel();
    }
}
