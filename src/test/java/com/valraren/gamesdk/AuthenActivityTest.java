/*
 * Starts AuthenActivity with no extras under Robolectric and checks its first screen. The main
 * container holds the tab fragment, the tab titles come from the login and sign-up strings, and
 * the login form sits in the tab fragment's own container.
 */
package com.valraren.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;

import com.valraren.gamesdk.account.AuthenTabFragment;
import com.valraren.gamesdk.account.LoginFragment;
import com.valraren.splay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthenActivityTest {

    @Test
    public void opensTheTabScreenWithLoginFirst() {
        // setup takes the activity through create, start and resume, so the views and fragments
        // looked up below exist by the time they are read.
        AuthenActivity activity = Robolectric.buildActivity(AuthenActivity.class).setup().get();

        Fragment tabs = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(tabs instanceof AuthenTabFragment);
        TabLayout tabLayout = activity.findViewById(R.id.tabs);
        assertEquals(activity.getString(R.string.title_login), tabLayout.getTabAt(0).getText());
        assertEquals(activity.getString(R.string.title_signup), tabLayout.getTabAt(1).getText());
        assertTrue(tabs.getChildFragmentManager().findFragmentById(R.id.container_1) instanceof LoginFragment);
    }
}
