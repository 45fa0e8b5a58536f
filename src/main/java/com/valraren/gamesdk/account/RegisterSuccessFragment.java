/*
 * Shows the result of a finished registration and ends the login flow. onCreate takes the session
 * parcel from the arguments. onCreateView shows the user name passed separately and marks mobile
 * and email as not set. The finish button broadcasts the session, stores its user name and
 * finishes the activity.
 */
package com.valraren.gamesdk.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valraren.gamesdk.models.SplaySession;
import com.valraren.gamesdk.tracking.AnalyticsTracker;
import com.valraren.gamesdk.utils.AppUtils;
import com.valraren.splay.R;

public final class RegisterSuccessFragment extends BaseFragment implements View.OnClickListener {
    private TextView userNameView;
    private String userName;
    private TextView mobileView;
    private TextView emailView;
    private Button finishButton;
    private ImageButton closeButton;
    private SplaySession session;
    private Bundle arguments;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Bundle b = getArguments();
        // Expects arguments that hold a "com.valraren.gamesdk.user" session; getArguments() is
        // used here without a null check.
        session = b.getParcelable("com.valraren.gamesdk.user");
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_register_success, container, false);

        // The shown name comes from its own "user_name" argument. If that key is absent, userName
        // stays null, and setText leaves the view empty.
        if(getArguments() != null) {
            arguments = getArguments();
            if (arguments.containsKey("com.valraren.gamesdk.user_name")) {
                userName = arguments.getString("com.valraren.gamesdk.user_name");
            }
        }

        userNameView = rootView.findViewById(R.id.tv_username);
        mobileView = rootView.findViewById(R.id.tv_mobile);
        emailView = rootView.findViewById(R.id.tv_email);

        userNameView.setText(userName);
        mobileView.setText(getText(R.string.field_not_set));
        emailView.setText(getText(R.string.field_not_set));

        finishButton = rootView.findViewById(R.id.btn_finish);
        closeButton = rootView.findViewById(R.id.btn_close);
        // The close button is hidden, which leaves the finish button as the visible way out.
        closeButton.setVisibility(View.INVISIBLE);
        finishButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        return this.rootView;
    }


    @Override
    protected void setupViews() {
        AnalyticsTracker.trackScreen((Activity) context, "register_success");
    }


    @Override
    protected void loadData() {
        setTitleHtml(getString(R.string.register_account));
    }


    @Override
    public void onClick(View view) {

        // The same 1000 ms debounce as the registration form, using BaseFragment's startTime; only
        // accepted clicks reset it.
        if (SystemClock.elapsedRealtime() - startTime < 1000L)
            return;
        startTime = SystemClock.elapsedRealtime();

        int id = view.getId();
        if (id == R.id.btn_finish) {

            // The success broadcast carries the session under the same key it arrived with. The
            // saved last user name is taken from the session, not from the name shown on screen.
            Intent intent = new Intent("com.splay.login.success");
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.valraren.gamesdk.user", session);
            intent.putExtras(bundle);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            AppUtils.saveLastUserName(context,session.userName);
            // RESULT_OK is set before finish so the calling activity receives it.
            getActivity().setResult(Activity.RESULT_OK);

            getActivity().finish();
        } else if (id == R.id.btn_back) {
            FragmentManager fm = getFragmentManager();
            fm.popBackStack();
        }
    }
}
