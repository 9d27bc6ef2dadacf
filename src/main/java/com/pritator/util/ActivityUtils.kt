package com.pritator.util

import androidx.annotation.IdRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

/**
 * Fragment transactions for every screen. Each fragment is tagged with its class simple name, so
 * an activity finds a screen again with findFragmentByTag(X::class.java.simpleName).
 */
object ActivityUtils {

    /**
     * Adds [fragment] to [containerViewId] over the current screen, which is hidden (and shown
     * again, with onHiddenChanged, when the back stack pops). When [currentFragment] is a child
     * fragment, its top-level ancestor is the screen that is hidden.
     */
    @JvmStatic
    fun addFragment(
        activity: FragmentActivity,
        @IdRes containerViewId: Int,
        currentFragment: Fragment?,
        fragment: Fragment,
        addToBackStack: Boolean,
        animate: Boolean
    ): Boolean {
        val tag = fragment.javaClass.simpleName
        val transaction = activity.supportFragmentManager.beginTransaction()
        if (animate) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        }
        transaction.add(containerViewId, fragment, tag)
        var screen = currentFragment
        while (screen?.parentFragment != null) {
            screen = screen.parentFragment
        }
        if (screen != null && screen.isAdded) {
            transaction.hide(screen)
        }
        if (addToBackStack) {
            transaction.addToBackStack(tag)
        }
        transaction.commit()
        return true
    }

    /**
     * Replaces whatever [containerViewId] holds in [fragmentManager] (the activity's, or a
     * fragment's child manager) with [fragment].
     */
    @JvmStatic
    fun replaceFragment(
        activity: FragmentActivity,
        @IdRes containerViewId: Int,
        fragmentManager: FragmentManager,
        fragment: Fragment,
        addToBackStack: Boolean,
        animate: Boolean
    ): Boolean {
        val tag = fragment.javaClass.simpleName
        val transaction = fragmentManager.beginTransaction()
        if (animate) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        }
        transaction.replace(containerViewId, fragment, tag)
        // The first screen of an empty container is not put on the back stack, so back leaves
        // the activity instead of popping its only screen.
        if (addToBackStack && fragmentManager.findFragmentById(containerViewId) != null) {
            transaction.addToBackStack(tag)
        }
        transaction.commit()
        return true
    }

    /**
     * Shows [dialogFragment] as a dialog; with [addToBackStack] its dismissal pops its own entry.
     */
    @JvmStatic
    fun addDialogFragment(
        fragmentManager: FragmentManager,
        dialogFragment: DialogFragment,
        addToBackStack: Boolean
    ) {
        val tag = dialogFragment.javaClass.simpleName
        val transaction = fragmentManager.beginTransaction()
        if (addToBackStack) {
            transaction.addToBackStack(tag)
        }
        dialogFragment.show(transaction, tag)
    }
}
