/*
 * Shows a guest player's user id and username from the fragment arguments, with mobile and email
 * marked as not set, and lets the player either go on to register the guest account or close the
 * screen. onCreateView inflates the layout, reads the two argument strings and wires both buttons
 * to onClick. setupViews records a screen view and loadData sets the title. The finish button
 * swaps in RegisterGuestAccountFragment in the activity's container, while close ends the activity
 * with RESULT_OK.
 */
package com.valraren.gamesdk.account;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valraren.gamesdk.tracking.AnalyticsTracker;
import com.valraren.splay.R;

public final class GuestAccountInfoFragment extends BaseFragment implements
        View.OnClickListener {
    private TextView userIdView;
    private TextView usernameView;
    private TextView mobileView;
    private TextView emailView;

    private ImageButton closeButton;
    private Button finishButton;
    private Bundle arguments;

    /**
     * Set only when the matching argument key is present; otherwise it stays null and the TextView
     * shows empty text.
     */
    private String userId;
    private String userName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_guest_login_info,
                container, false);

        if (getArguments() != null) {
            arguments = getArguments();
            if (arguments.containsKey("com.valraren.gamesdk.user_name"))
                userName = arguments
                        .getString("com.valraren.gamesdk.user_name");

            if (arguments.containsKey("com.valraren.gamesdk.user_id"))
                userId = arguments.getString("com.valraren.gamesdk.user_id");
        }

        userIdView = rootView.findViewById(R.id.tv_user_id);
        usernameView = rootView.findViewById(R.id.tv_username);
        mobileView = rootView.findViewById(R.id.tv_mobile);
        emailView = rootView.findViewById(R.id.tv_email);

        userIdView.setText(userId);
        usernameView.setText(userName);

        // Guests get a fixed placeholder here; nothing in this fragment fills these two fields
        // with real values.
        mobileView.setText(getText(R.string.field_not_set));
        emailView.setText(getText(R.string.field_not_set));

        finishButton = rootView.findViewById(R.id.btn_finish);
        closeButton = rootView.findViewById(R.id.btn_close);

        finishButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    protected void setupViews() {
        AnalyticsTracker.trackScreen((Activity) context, "guest_account_info");

    }

    @Override
    protected void loadData() {
        setTitleHtml(getString(R.string.lbl_account_info));
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btn_finish) {
            // Debounce: a tap within 1000 ms of the last accepted one is dropped, e.g. accepted at
            // 5000 ms, ignored at 5600, accepted again at 6100, so a double tap cannot commit two
            // replace transactions.
            if (SystemClock.elapsedRealtime() - startTime < 1000)
                return;
            startTime = SystemClock.elapsedRealtime();

            FragmentManager fragmentManager = getActivity()
                    .getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager
                    .beginTransaction();
            RegisterGuestAccountFragment fragment = new RegisterGuestAccountFragment();
            // replace removes whatever fragment sits in R.id.container, so this screen is gone
            // once the transaction runs.
            transaction.replace(R.id.container, fragment).commit();

        } else if (i == R.id.btn_close) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }
}
