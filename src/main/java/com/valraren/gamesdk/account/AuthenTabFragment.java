/*
 * Shows a two-tab screen in which the chosen tab decides which child fragment fills container_1,
 * through this fragment's child fragment manager: tab 0 shows LoginFragment tagged "LoginFragment"
 * and tab 1 shows PhoneRegisterFragment tagged "RegisterFragment". The tab listener both records
 * the position in selectedTab and commits the fragment. On the first view creation tab 0 is
 * selected. BaseFragment retains the instance, so selectedTab survives a configuration change and
 * onActivityCreated selects that tab again on the rebuilt view.
 */
package com.valraren.gamesdk.account;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valraren.splay.R;

public final class AuthenTabFragment extends BaseFragment {
    TabLayout tabLayout;
    /**
     * Counts the forced first selection so tab 0 is selected only on the first onCreateView of
     * this retained instance.
     */
    int tabInitCount = 0;
    /**
     * Last position chosen, 0 or 1; onActivityCreated reselects it.
     */
    int selectedTab = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_authen, container, false);

        tabLayout = rootView.findViewById(R.id.tabs);
        // Tabs are added in this order, which fixes the positions the switch statements use: 0 for
        // login, 1 for sign-up.
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.title_login)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.title_signup)));

        // Child fragments are nested here, separate from the activity's manager; AuthenActivity
        // reads this manager to reach "LoginFragment".
        final FragmentManager fm = getChildFragmentManager();
        // The first addTab above already made tab 0 selected, before this listener existed, so a
        // later select() of that tab arrives as a reselection; that is why onTabReselected does
        // the same work as onTabSelected.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                final int position = tab.getPosition();
                selectedTab = position;
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                Fragment frag;
                switch (position) {
                    case 0:
                        frag = fm.findFragmentByTag("LoginFragment");
                        if (frag == null) {
                            frag = new LoginFragment();
                        }
                        // If the fragment is already added, for example kept by the child manager,
                        // no transaction is committed; selectedTab has still been updated.
                        if (frag.isAdded()) return;
                        fragmentTransaction.replace(R.id.container_1, frag, "LoginFragment");
                        fragmentTransaction.commit();
                        break;
                    case 1:
                        frag = fm.findFragmentByTag("RegisterFragment");
                        if (frag == null) {
                            frag = new PhoneRegisterFragment();
                        }
                        if (frag.isAdded()) return;
                        fragmentTransaction.replace(R.id.container_1, frag, "RegisterFragment");
                        fragmentTransaction.commit();
                        break;
                }
            }

            // Nothing to do here; the replace in the next selection removes the previous child.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                final int position = tab.getPosition();
                selectedTab = position;
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                Fragment frag;
                switch (position) {
                    case 0:
                        frag = fm.findFragmentByTag("LoginFragment");
                        if (frag == null) {
                            frag = new LoginFragment();
                        }
                        if (frag.isAdded()) return;
                        fragmentTransaction.replace(R.id.container_1, frag, "LoginFragment");
                        fragmentTransaction.commit();
                        break;
                    case 1:
                        frag = fm.findFragmentByTag("RegisterFragment");
                        if (frag == null) {
                            frag = new PhoneRegisterFragment();
                        }
                        if (frag.isAdded()) return;
                        fragmentTransaction.replace(R.id.container_1, frag, "RegisterFragment");
                        fragmentTransaction.commit();
                        break;
                }
            }
        });

        // Example: on first creation tabInitCount is 0, tab 0 is selected and the count becomes 1,
        // so a view rebuilt later keeps the tab chosen in onActivityCreated.
        if (tabInitCount == 0) {
            tabLayout.getTabAt(0).select();
            tabInitCount++;
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the default state is saved; selectedTab survives through the retained instance, not
        // through this bundle.
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void setupViews() {

    }

    @Override
    protected void loadData() {

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after BaseFragment marks the instance retained and calls loadData. Example: after a
        // rotation with selectedTab = 1, this selects the sign-up tab, and if the child manager
        // still holds an added "RegisterFragment", the isAdded check returns without a new
        // transaction.
        tabLayout.getTabAt(selectedTab).select();
    }
}
