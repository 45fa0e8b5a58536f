/*
 * Base for account screens: onCreate sets up shared services (analytics tracker, LogFlag,
 * SessionPrefs, GraphApi) and then calls setupViews, and onActivityCreated makes the instance
 * retained and then calls loadData. Subclasses get a reusable progress dialog, a Volley error
 * listener that hides progress and logs the failure, and a helper that saves a language and
 * restarts AuthenActivity. onDetach cancels requests under this fragment's tag and drops the
 * dialog so that it is rebuilt for the next activity.
 */
package com.valraren.gamesdk.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.tracking.AnalyticsTracker;
import com.valraren.gamesdk.tracking.GraphApi;
import com.valraren.gamesdk.tracking.LogFlag;
import com.valraren.gamesdk.tracking.SessionPrefs;
import com.valraren.gamesdk.utils.AppUtils;
import com.valraren.gamesdk.utils.LocaleHelper;
import com.valraren.splay.R;

import java.util.ArrayList;

public abstract class BaseFragment extends Fragment {
    /**
     * The concrete subclass's simple name; onDetach passes it to GraphApi.cancelRequests.
     */
    protected final String tag = getClass().getSimpleName();
    protected View rootView;
    protected ProgressDialog progressDialog;
    protected View progressView;

    /**
     * The hosting activity, refreshed in onCreate and onViewCreated; several methods cast it to
     * Activity.
     */
    protected Context context;

    protected SessionPrefs preferences;
    protected GraphApi apiClient;

    protected LogFlag logFlag;

    protected TextView titleView;

    protected long startTime = 0;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A retained instance keeps its fields across configuration changes; onCreate is not run
        // again for it, but the view and attach callbacks are, which is why onViewCreated
        // refreshes context.
        setRetainInstance(true);

        // Runs on every activity creation, including after a rotation, once the instance is
        // retained.
        loadData();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        // The tracker, preferences and API client are set before setupViews, so subclasses can use
        // them there; no view exists yet at this point.
        AnalyticsTracker.init(context);

        logFlag = new LogFlag(context);

        preferences = SessionPrefs.getInstance(context);
        apiClient = GraphApi.getInstance();

        setupViews();
    }

    // called in onCreate()
    protected abstract void setupViews();

    protected final void setTitleHtml(final String titleHtml) {
        // Does nothing before onViewCreated or when the layout has no R.id.title view; otherwise
        // it renders the HTML and adds an underline to the existing paint flags.
        if (titleView != null) {
            titleView.setText(Html.fromHtml(titleHtml));
            titleView.setPaintFlags(titleView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    // called in onActivityCreated()
    protected abstract void loadData();

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // titleView is resolved before the super call, and context is refreshed because a retained
        // fragment may now belong to a new activity.
        titleView = view.findViewById(R.id.title);
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();
    }

    @Override
    public void onDetach() {
        GraphApi.cancelRequests(tag);
        // The dialog belongs to the window being left, a rotated one too, so it is closed and the
        // next showProgress builds one on the new activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        super.onDetach();
    }

    public final void showProgress(String msg, boolean isCancelable) {
        // The dialog and its content view are built once per activity and reused on later calls.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            final LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The content view is inflated without a parent and kept in progressView, so later
            // calls only change its message.
            progressView = layoutInflater.inflate(R.layout.progress_dialog_with_bg, null);

            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        // Cancelability is applied even when the method then returns without showing.
        progressDialog.setCancelable(isCancelable);
        // No dialog is shown over an activity that is finishing.
        if (((Activity) context).isFinishing()) {
            return;
        }

        // Example: showProgress("", false) shows the R.string.loading text and the dialog cannot
        // be cancelled by the user; the content view is set after show on every call.
        progressDialog.show();
        TextView tvMessage = progressView.findViewById(R.id.progress_dialog_msg);
        if (TextUtils.isEmpty(msg)) {
            tvMessage.setText(context.getString(R.string.loading));
        } else {
            tvMessage.setText(msg);
        }
        progressDialog.setContentView(progressView);
    }

    public final void dismissProgress() {
        // Does nothing when context is not an Activity, the activity is finishing, or no dialog is
        // showing.
        if (context instanceof Activity && !((Activity) context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Runs before onDetach; it dismisses only while the activity is not finishing, and
        // onDetach then dismisses whatever is still showing and clears the reference.
        if (!((Activity) context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Builds a network error handler that hides progress, shows errorMessage when it is non-empty,
     * and logs a connection_error event. The label comes from the cause's message when one exists,
     * otherwise it is the literal "connection_error".
     */
    protected final Response.ErrorListener createErrorListener(final String eventAction, final String errorMessage) {
        return new Response.ErrorListener() {
            @Override
            public final void onErrorResponse(VolleyError volleyError) {
                dismissProgress();

                if (!TextUtils.isEmpty(errorMessage)) {
                    Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                }

                if (volleyError != null && volleyError.getCause() != null && !TextUtils.isEmpty(volleyError.getCause().getMessage())) {
                    // Example: eventAction "login" with a cause message logs ("login",
                    // "connection_error", toEventLabel(message)); with no cause, or an empty
                    // message, the label is "connection_error".
                    AnalyticsTracker.trackEvent(eventAction, "connection_error", AppUtils.toEventLabel(volleyError.getCause().getMessage()));
                } else
                    AnalyticsTracker.trackEvent(eventAction, "connection_error", "connection_error");
            }
        };
    }

    /**
     * The language is written with commit, which writes synchronously, under "language_key" and
     * applied through LocaleHelper before the current activity is finished and a new
     * AuthenActivity is started with request code 10024.
     */
    final void restartWithLanguage(final String language, final ArrayList<String> loginMethods) {
        final Context ctx = context;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit()
                .putString("language_key", language)
                .commit();

        LocaleHelper.setLocale(ctx, language);

        // restart activity with loginMethods
        ((Activity) context).finish();

        final Intent intent = new Intent(context, AuthenActivity.class);
        final Bundle bundle = new Bundle();
        // The new intent carries only the login methods list, so none of AuthenActivity's routing
        // checks match and it opens the default tab screen.
        bundle.putStringArrayList("com.valraren.gamesdk.login.methods", loginMethods);
        intent.putExtras(bundle);

        // invoke new activity
        ((Activity) context).startActivityForResult(intent, 10024);
    }
}
