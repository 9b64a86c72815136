/*
 * Shows a two-tab login and sign-up screen and swaps the matching child fragment into container_1
 * whenever a tab is selected or reselected. onCreateView builds the tabs and attaches the
 * listener, but it does not load any child fragment. Only onActivityCreated does that, by
 * selecting a tab, so it must run after onCreateView has set tabLayout. A stored preference flag
 * chooses the sign-up tab on the very first run; later runs use currentTab.
 */
package com.valraren.gamesdk.fragments

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.valraren.gamesdk.fragmentsimport.BaseFragment
import com.valraren.gamesdk.fragmentsimport.LoginFragment
import com.valraren.gamesdk.fragmentsimport.RegisterAccountFragment
import com.valraren.splay.R

class AuthenFragment : BaseFragment() {
    /**
     * Holds the last tab position the listener saw. It lives only in this field and is not put
     * into the saved-state bundle.
     */
    var currentTab : Int = 0;
    /**
     * Null until onCreateView runs; onActivityCreated dereferences it with !!.
     */
    var tabLayout : TabLayout? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        mParent = inflater.inflate(
            R.layout.fragment_authen,
            container,
            false
        )

        val tabLayout = mParent!!.findViewById<TabLayout>(R.id.tabs)
        this.tabLayout = tabLayout

        // The add order fixes the positions as 0 for login and 1 for sign-up, which the when
        // branches and getTabAt(1) rely on. Adding the first tab to an empty TabLayout selects it
        // before the listener exists, so no child fragment loads here.
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.title_login)))
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.title_signup)))

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Mirrors onTabSelected because tab 0 is already selected from addTab. Selecting
            // position 0 again reports a reselection, and without this branch the login fragment
            // would never load.
            override fun onTabReselected(tab: TabLayout.Tab) {
                currentTab = tab.position;
                val fragmentManager = childFragmentManager
                val transaction = fragmentManager.beginTransaction()
                when (tab.position) {
                    0 -> {
                        val fragment =
                            fragmentManager.findFragmentByTag(
                                "LoginFragment"
                            ) ?: LoginFragment()
                        // If the tagged fragment is already showing, the method returns without
                        // committing the transaction, so reselecting the visible tab changes
                        // nothing.
                        if (fragment.isAdded) {
                            return
                        }
                        transaction.replace(
                            R.id.container_1,
                            fragment,
                            "LoginFragment"
                        )
                        transaction.commit()
                    }
                    1 -> {
                        val registerFragment: Fragment =
                            fragmentManager.findFragmentByTag("RegisterFragment")
                                ?: RegisterAccountFragment()
                        if (registerFragment.isAdded) {
                            return
                        }
                        transaction.replace(R.id.container_1, registerFragment, "RegisterFragment")
                        transaction.commit()
                    }
                }
            }

            // Left empty because replace in the next selection removes the outgoing fragment.
            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            // Example: tapping sign-up gives position 1. The "RegisterFragment" lookup returns
            // null the first time, so a new RegisterAccountFragment replaces login in container_1.
            // The replace is not added to the back stack, so going back to login creates a fresh
            // LoginFragment.
            override fun onTabSelected(tab: TabLayout.Tab) {
                currentTab = tab.position;
                val fragmentManager = childFragmentManager
                val transaction = fragmentManager.beginTransaction()
                when (tab.position) {
                    0 -> {
                        val fragment =
                            fragmentManager.findFragmentByTag("LoginFragment") ?: LoginFragment()
                        if (fragment.isAdded) {
                            return
                        }
                        transaction.replace(R.id.container_1, fragment, "LoginFragment")
                        transaction.commit()
                    }
                    1 -> {
                        val registerFragment: Fragment =
                            fragmentManager.findFragmentByTag("RegisterFragment")
                                ?: RegisterAccountFragment()
                        if (registerFragment.isAdded) {
                            return
                        }
                        transaction.replace(R.id.container_1, registerFragment, "RegisterFragment")
                        transaction.commit()
                    }
                }
            }
        })

        return mParent
    }

    /**
     * Only delegates to super, so after recreation currentTab restarts at 0.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun initVariables() {

    }

    override fun initActions() {

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // On the very first launch show the sign-up tab, otherwise restore the last tab
        if (TextUtils.isEmpty(preferenceHelper!!.firstLogin)){
            Log.i(TAG, "firstlogin")
            tabLayout!!.getTabAt(1)!!.select()
            preferenceHelper!!.firstLogin = "firstlogin"
        } else{
            Log.i(TAG, "firstlogin2")
            // On a fresh instance currentTab is 0, so this selects login through the reselect
            // callback.
            tabLayout!!.getTabAt(currentTab)!!.select()
        }


    }
}
