/*
 * Hosts the SDK account screens in one container and picks the fragment to show from the launching
 * intent's extras. onCreate and onNewIntent run the same ordered checks: a true
 * REGISTER_GUEST_EXTRA flag, a true GUEST_INFO_EXTRA flag, fragment_name "frag_payment",
 * fragment_name "frag_guest_register", and otherwise the tabbed login screen. Each branch reuses a
 * fragment already registered under its tag, passes the extras along as arguments and replaces the
 * container's contents. onActivityResult forwards results to the login fragment nested inside the
 * tab fragment, and request code 10001 to the purchase fragment.
 */
package com.valraren.gamesdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.WindowManager;

import com.valraren.gamesdk.account.AuthenTabFragment;
import com.valraren.gamesdk.account.GuestAccountInfoFragment;
import com.valraren.gamesdk.account.LoginFragment;
import com.valraren.gamesdk.account.PurchaseFragment;
import com.valraren.gamesdk.account.RegisterGuestAccountFragment;
import com.valraren.gamesdk.utils.AccountConstants;
import com.valraren.gamesdk.utils.LocaleHelper;
import com.valraren.splay.R;

public class AuthenActivity extends AppCompatActivity {
    private final String tag = getClass().getSimpleName();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authen);

        // The soft keyboard starts hidden when the window opens, so no input field pops it up
        // before the user taps one.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Any exception while choosing or committing a fragment is only printed; the activity
        // stays open and no other branch is tried.
        try {
            final Bundle data = getIntent().getExtras();
            // The first matching branch wins, so order matters: an intent with
            // REGISTER_GUEST_EXTRA true and fragment_name "frag_payment" opens guest registration,
            // not the store. The extras bundle is null when the intent carries none, which falls
            // through to the last branch.
            if (null != data && data.containsKey(AccountConstants.REGISTER_GUEST_EXTRA) && true == data.getBoolean(AccountConstants.REGISTER_GUEST_EXTRA)) {
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                // Looking up by tag reuses an instance the fragment manager already holds, for
                // example one restored after recreation, instead of creating a second one.
                Fragment registerGuestAccountFragment = fragmentManager.findFragmentByTag("RegisterGuestAccountFragment");
                if (registerGuestAccountFragment == null) {
                    registerGuestAccountFragment = new RegisterGuestAccountFragment();
                }
                // The whole extras bundle, including the routing flag, becomes the fragment's
                // arguments.
                registerGuestAccountFragment.setArguments(data);

                // replace removes whatever currently fills R.id.container; commit schedules the
                // change rather than running it immediately.
                fragmentTransaction.replace(R.id.container, registerGuestAccountFragment, "RegisterGuestAccountFragment").commit();
            } else if (null != data && data.containsKey(AccountConstants.GUEST_INFO_EXTRA) && true == data.getBoolean(AccountConstants.GUEST_INFO_EXTRA)) {
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                Fragment guestAccountInfoFragment = fragmentManager.findFragmentByTag("GuestUserInfoFragment");
                if (guestAccountInfoFragment == null) {
                    guestAccountInfoFragment = new GuestAccountInfoFragment();
                }
                guestAccountInfoFragment.setArguments(data);

                fragmentTransaction.replace(R.id.container, guestAccountInfoFragment, "GuestUserInfoFragment").commit();
            } else if (null != data && data.containsKey("fragment_name") && TextUtils.equals(data.getString("fragment_name"), "frag_payment")) {
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                Fragment storeFragment = fragmentManager.findFragmentByTag("InApp1PurchaseFragment");
                if (storeFragment == null) {
                    storeFragment = new PurchaseFragment();
                }
                storeFragment.setArguments(data);

                fragmentTransaction.replace(R.id.container, storeFragment, "InApp1PurchaseFragment").commit();
            } else if (null != data && data.containsKey("fragment_name") && TextUtils.equals(data.getString("fragment_name"), "frag_guest_register")) {
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                Fragment registerGuestAccountFragment = fragmentManager.findFragmentByTag("RegisterGuestAccountFragment");
                if (registerGuestAccountFragment == null) {
                    registerGuestAccountFragment = new RegisterGuestAccountFragment();
                }
                registerGuestAccountFragment.setArguments(data);

                fragmentTransaction.replace(R.id.container, registerGuestAccountFragment, "RegisterGuestAccountFragment").commit();
            } else {
                // Default route, also taken when there are no extras. The container holds an
                // AuthenTabFragment under the tag "LoginFragment"; onActivityResult finds it by
                // container id, not by this tag.
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                Fragment loginFragment = fragmentManager.findFragmentByTag("LoginFragment");
                if (loginFragment == null) {
                    loginFragment = new AuthenTabFragment();
                }
                fragmentTransaction.replace(R.id.container, loginFragment, "LoginFragment").commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent; without it the checks below would read
        // the extras of the intent that first launched the activity.
        setIntent(intent);

        // Uses the same branch order as onCreate; a route added to one method has to be added to
        // the other to behave the same on a fresh launch and on a relaunch.
        try {
            final Bundle data = getIntent().getExtras();
            if (null != data && data.containsKey(AccountConstants.REGISTER_GUEST_EXTRA) && true == data.getBoolean(AccountConstants.REGISTER_GUEST_EXTRA)) {
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                Fragment registerGuestAccountFragment = fragmentManager.findFragmentByTag("RegisterGuestAccountFragment");
                if (registerGuestAccountFragment == null) {
                    registerGuestAccountFragment = new RegisterGuestAccountFragment();
                }
                registerGuestAccountFragment.setArguments(data);

                fragmentTransaction.replace(R.id.container, registerGuestAccountFragment, "RegisterGuestAccountFragment").commit();
            } else if (null != data && data.containsKey(AccountConstants.GUEST_INFO_EXTRA) && true == data.getBoolean(AccountConstants.GUEST_INFO_EXTRA)) {
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                Fragment guestAccountInfoFragment = fragmentManager.findFragmentByTag("GuestUserInfoFragment");
                if (guestAccountInfoFragment == null) {
                    guestAccountInfoFragment = new GuestAccountInfoFragment();
                }
                guestAccountInfoFragment.setArguments(data);

                fragmentTransaction.replace(R.id.container, guestAccountInfoFragment, "GuestUserInfoFragment").commit();
            } else if (null != data && data.containsKey("fragment_name") && TextUtils.equals(data.getString("fragment_name"), "frag_payment")) {
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                Fragment storeFragment = fragmentManager.findFragmentByTag("InApp1PurchaseFragment");
                if (storeFragment == null) {
                    storeFragment = new PurchaseFragment();
                }
                storeFragment.setArguments(data);

                fragmentTransaction.replace(R.id.container, storeFragment, "InApp1PurchaseFragment").commit();
            } else if (null != data && data.containsKey("fragment_name") && TextUtils.equals(data.getString("fragment_name"), "frag_guest_register")) {
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                Fragment registerGuestAccountFragment = fragmentManager.findFragmentByTag("RegisterGuestAccountFragment");
                if (registerGuestAccountFragment == null) {
                    registerGuestAccountFragment = new RegisterGuestAccountFragment();
                }
                registerGuestAccountFragment.setArguments(data);

                fragmentTransaction.replace(R.id.container, registerGuestAccountFragment, "RegisterGuestAccountFragment").commit();
            } else {
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                Fragment loginFragment = fragmentManager.findFragmentByTag("LoginFragment");
                if (loginFragment == null) {
                    loginFragment = new AuthenTabFragment();
                }
                fragmentTransaction.replace(R.id.container, loginFragment, "LoginFragment").commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Whatever fragment is currently in the container decides where the result goes.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) {
            if (fragment instanceof AuthenTabFragment) {
                // The login screen lives in the tab fragment's child fragment manager, so it
                // receives results only while the tab fragment is shown and its login child
                // exists; this forwarding does not depend on the request code.
                Fragment loginFragment = fragment.getChildFragmentManager().findFragmentByTag("LoginFragment");
                if (loginFragment != null) {
                    if (loginFragment instanceof LoginFragment)
                        loginFragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }

        // Request code 10001 goes to the container fragment only when that fragment is a
        // PurchaseFragment; other codes never reach it from here.
        if (requestCode == 10001) {
            if (fragment instanceof PurchaseFragment)
                fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context passes through LocaleHelper.wrap before the activity attaches it, so
        // the activity's resources are read through the wrapped context.
        super.attachBaseContext(LocaleHelper.wrap(base));
    }
}
