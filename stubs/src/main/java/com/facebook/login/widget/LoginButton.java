/*
 * Stand-in for the Facebook SDK's LoginButton: a Button whose click logs in through LoginManager,
 * from the fragment it was given or else from its activity.
 */
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

    private List<String> readPermissions = new ArrayList<>();
    private Fragment fragment;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A later setOnClickListener replaces this login click, unlike the SDK's button, which
        // keeps it and also calls the new listener.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = new ArrayList<>(permissions);
    }

    /** The login screen's result then comes back to this fragment. */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        LoginManager.getInstance().registerCallback(callbackManager, callback);
    }

    private void logIn() {
        if (fragment != null) {
            LoginManager.getInstance().logInWithReadPermissions(fragment, readPermissions);
        } else {
            LoginManager.getInstance().logInWithReadPermissions(activity(), readPermissions);
        }
    }

    // The view's context may wrap the activity (theme, locale).
    private Activity activity() {
        Context context = getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }
}
