/*
 * Puts premium-only actions behind a subscription check and carries the purchase through to the
 * server. A caller invokes one of the isSubscribedUser overloads, which stores the listener,
 * position, followed-user id and, in the first overload, the fragment in companion fields. If the
 * user is not yet subscribed, an InappVerifyFragment is shown, and its upgrade callback creates a
 * BillingManager for the subscription product. The purchase result later reaches
 * callSendSubscriptionDetail, which posts the token to the server and, on success, reads those
 * same stored fields to notify the listener. The check must therefore run before the purchase
 * completes.
 */
package com.pritator.util

import android.app.Activity
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import com.pritator.activity.BaseActivity
import com.pritator.activity.InappSubscriptionActivity
import com.pritator.billing.BillingManager
import com.pritator.fragment.BaseFragment
import com.pritator.fragment.CelebsProfileFragment
import com.pritator.fragment.FollowerFragment
import com.pritator.fragment.FollowingFragment
import com.pritator.fragment.HomeFragment
import com.pritator.fragment.InappVerifyFragment
import com.pritator.model.subscription.SubscriptionResponse
import com.pritator.webservice.WSUtils
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CheckForSubscriptionUtil {
    /**
     * Called after the server records a purchase, with the stored id and position, or with two
     * nulls when no purchase list arrives.
     */
    interface OnSubscriptionTaken {
        fun onSubscriptionTaken(followinUserId: Int?, position: Int?)
    }
    companion object {
        /**
         * Shared by every caller: each isSubscribedUser call overwrites these fields, so only the
         * most recent caller receives the purchase result.
         */
        internal var onSubscriptionListner: OnSubscriptionTaken? = null
        /**
         * Used for logout when the server rejects the purchase; only the first overload assigns
         * it.
         */
        internal var fragment: Fragment? = null
        val TAG = CheckForSubscriptionUtil::class.simpleName
        internal var followinUserId: Int? = 0
        internal var position: Int? = 0

        /**
         * Returns true when the user is already subscribed, or when an unsubscribed user reaches
         * manageSubscriptionFlow with isFollow true; otherwise it returns false. For example, a
         * FollowerFragment with isFollow false shows the dialog and returns false, while a null
         * fragment outside InappSubscriptionActivity returns false with no UI.
         */
        fun isSubscribedUser(
            activity: Activity,
            fragment: Fragment?,
            isFollow: Boolean,
            onSubscriptionTaken: OnSubscriptionTaken?,
            position: Int,
            followinUserId: Int
        ): Boolean {
            this.onSubscriptionListner = onSubscriptionTaken
            this.position = position
            this.followinUserId = followinUserId
            this.fragment = fragment
            val isSubscribed = Preference.getInstance().subScribeUser()
            if (isSubscribed) {
                Log.e(TAG, isSubscribed.toString())
                return true
            } else {
                Log.e(TAG, isSubscribed.toString())
                if (fragment != null) {
                    if (fragment is CelebsProfileFragment) {
                        return manageSubscriptionFlow(isFollow, activity, fragment)
                    } else if (fragment is FollowerFragment) {
                        return manageSubscriptionFlow(isFollow, activity, fragment)
                    } else if (fragment is FollowingFragment) {
                        return manageSubscriptionFlow(isFollow, activity, fragment)
                    } else if (fragment is HomeFragment) {
                        return manageSubscriptionFlow(isFollow, activity, fragment)
                    } else {
                        // Any other fragment gets the dialog regardless of isFollow, then falls
                        // through to return false.
                        performVerificationInappSubscription(activity, fragment)
                    }
                } else if (activity is InappSubscriptionActivity) {
                    return manageSubscriptionFlow(isFollow, activity, fragment)
                }
                return false
            }
        }

        /**
         * For an unsubscribed user in InappSubscriptionActivity, this places the verification
         * screen into containerId instead of a dialog; it returns false unless the user is already
         * subscribed.
         */
        fun isSubscribedUser(
            activity: Activity,
            onSubscriptionTaken: OnSubscriptionTaken?,
            position: Int,
            followinUserId: Int,
            containerId: Int
        ): Boolean {
            this.onSubscriptionListner = onSubscriptionTaken
            this.position = position
            this.followinUserId = followinUserId
            val isSubscribed = Preference.getInstance().subScribeUser()
            if (isSubscribed) {
                Log.e(TAG, isSubscribed.toString())
                return true
            } else {
                Log.e(TAG, isSubscribed.toString())
                if (activity is InappSubscriptionActivity) {
                    // fragment here is the companion field, not a parameter, so it holds whatever
                    // the last call to the first overload stored, or null.
                    performVerificationInappSubscriptionFrom(activity, fragment, containerId)
                }
                return false
            }
        }

        /**
         * Shows InappVerifyFragment as a dialog, with the source marker and the subscription flag
         * in its arguments; its upgrade callback starts billing with the same activity and
         * fragment.
         */
        private fun performVerificationInappSubscription(activity: Activity, fragment: Fragment?) {
            val inappVerifyFragment = InappVerifyFragment()
            val bundle = Bundle()
            bundle.putByte(
                "FROM",
                Constants.FROM_CHECKFOR_SUBSCRIPTION_UTIL
            )
            bundle.putBoolean(Constants.BUNDLE_KEY_SUBSCRIPTION, true)
            inappVerifyFragment.arguments = bundle
            inappVerifyFragment.setonUpgradeToPremiumListener(object :
                InappVerifyFragment.OnUpgradeToPremium {
                override fun onUpgradeToPremium(): Boolean {
                    return launchInappDialogForsubscription(activity,
                        fragment
                    )
                }
            })
            // activity must be a BaseActivity, otherwise this cast throws ClassCastException.
            ActivityUtils.addDialogFragment(
                (activity as BaseActivity).supportFragmentManager,
                inappVerifyFragment,
                true
            )
        }

        /**
         * Builds the same screen as performVerificationInappSubscription, but without the
         * subscription flag, and swaps it into containerId through replaceFragment instead of
         * adding it as a dialog.
         */
        private fun performVerificationInappSubscriptionFrom(
            activity: Activity,
            fragment: Fragment?,
            containerId: Int
        ) {
            val inappVerifyFragment = InappVerifyFragment()
            val bundle = Bundle()
            bundle.putByte(
                "FROM",
                Constants.FROM_CHECKFOR_SUBSCRIPTION_UTIL
            )
            inappVerifyFragment.arguments = bundle
            inappVerifyFragment.setonUpgradeToPremiumListener(object :
                InappVerifyFragment.OnUpgradeToPremium {
                override fun onUpgradeToPremium(): Boolean {
                    return launchInappDialogForsubscription(activity,
                        fragment
                    )
                }
            })
            ActivityUtils.replaceFragment(
                (activity as BaseActivity), containerId,
                (activity as BaseActivity).supportFragmentManager, inappVerifyFragment, true, false
            )
        }

        /**
         * isFollow true lets the action go ahead without billing; false shows the verification
         * dialog and blocks it by returning false.
         */
        private fun manageSubscriptionFlow(
            isFollow: Boolean,
            activity: Activity,
            fragment: Fragment?
        ): Boolean {
            if (!isFollow) {
                Log.e(TAG + "isFollow", isFollow.toString())
                performVerificationInappSubscription(activity, fragment)
                return false
            } else {
                Log.e(TAG + "isFollow", isFollow.toString())
                return true
            }
        }

        /**
         * Creates a BillingManager for the subscription product with the given fragment; the
         * instance is not kept here, and the method returns false whatever the purchase outcome.
         */
        internal fun launchInappDialogForsubscription(
            activity: Activity,
            fragment: Fragment?
        ): Boolean {
            BillingManager(
                activity,
                "com.pritator.premium.user",
                BillingClient.SkuType.SUBS,
                fragment
            )
            return false
        }

        /**
         * A null list reports the missing purchase to the listener with null id and position.
         * Otherwise only the first purchase's token and sku are sent, so a non-null list must hold
         * at least one element.
         */
        fun callSendSubscriptionDetail(purchase: List<Purchase>?) {
            if (purchase == null) {
                if (onSubscriptionListner != null) {
                    onSubscriptionListner!!.onSubscriptionTaken(null, null)
                }
            } else {
                Log.v("purchase token", "received");
                WSUtils.client!!.addSubscriptionDetailToServer(
                    WSUtils.headers,
                    purchase!!.get(0).purchaseToken,
                    purchase!!.get(0).sku
                )!!
                    .enqueue(object :
                        Callback<SubscriptionResponse> {
                        override fun onResponse(
                            call: Call<SubscriptionResponse>,
                            response: Response<SubscriptionResponse>
                        ) {
                            if (response.isSuccessful()) {
                                // Status 1 means the subscription was accepted: the flag is saved,
                                // SubscriptionEvent(true) is broadcast on EventBus, and the
                                // listener gets the id and position stored by isSubscribedUser.
                                if (response.body()!!.settings.status == 1) {
                                    Log.e(TAG, "callSendSubscriptionDetail SUCCESS)")
                                    var isSubscribed =
                                        response.body()?.let { it.data?.let { it1 -> it1.is_subscribe } }
                                    Preference.getInstance().save(
                                        "KEY_IS_SUBSCRIBED_USER",
                                        true
                                    )
                                    var subscriptionEvent = SubscriptionEvent(true)
                                    EventBus.getDefault().post(subscriptionEvent)
                                    if (onSubscriptionListner != null) {
                                        onSubscriptionListner?.onSubscriptionTaken(
                                            followinUserId!!,
                                            position!!
                                        )
                                    }
                                } else {
                                    // Any other status logs out through the stored fragment if it
                                    // is a BaseFragment; otherwise nothing further happens.
                                    Log.e(TAG, "logout erro")
                                    (fragment as? BaseFragment)?.logout()
                                }
                            } else if (response.code() == 401) {
                                // A 401 logs out through the stored fragment, which must be a
                                // BaseFragment here.
                                Log.e(TAG, "logout unauthorized")
                                (fragment as BaseFragment).logout()
                            } else {
                                Log.e(TAG, "response is not Successful")
                            }
                        }

                        override fun onFailure(call: Call<SubscriptionResponse>, t: Throwable) {
                            // A network failure also logs out through the stored fragment if it is
                            // a BaseFragment.
                            Log.v("failur of purchase", "purchase failur");
                            (fragment as? BaseFragment)?.logout()
                        }
                    })
            }
        }
    }
}
