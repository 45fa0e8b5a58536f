/*
 * Shows a fixed screen telling the user that account information is missing, with the logo and the
 * lower divider hidden. It loads no data and records one analytics screen view in setupViews. Its
 * close button returns RESULT_OK to the host activity and finishes it.
 */
package com.valraren.gamesdk.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.valraren.gamesdk.tracking.AnalyticsTracker;
import com.valraren.splay.R;

/**
 * Screen shown when account information is missing; it only offers a close button.
 */
public final class MissingInfoFragment extends BaseFragment {

    @Override
    protected void loadData() {
    }

    @Override
    protected void setupViews() {
        // The context is cast to Activity, so this fragment must run inside an Activity context or
        // the cast throws.
        AnalyticsTracker.trackScreen((Activity) context, "missing_info_account");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_missing_info_account, container, false);

        ImageButton btnClose = rootView.findViewById(R.id.btn_close);

        ImageView logo = rootView.findViewById(R.id.logo);
        // INVISIBLE rather than GONE keeps the space these views take, so the rest of the layout
        // keeps its positions.
        logo.setVisibility(View.INVISIBLE);

        View view_divider_below = rootView.findViewById(R.id.view_divider_below);
        view_divider_below.setVisibility(View.INVISIBLE);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The caller gets RESULT_OK with no data intent; this screen returns nothing else.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });
        return rootView;
    }

}
