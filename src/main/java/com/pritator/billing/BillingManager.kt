package com.pritator.billing

import android.app.Activity
import android.util.Log
import androidx.fragment.app.Fragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.pritator.util.CheckForSubscriptionUtil

/**
 * Starts the purchase of one sku as soon as it is made: connects to Play billing, looks the sku
 * up and launches the purchase flow. The purchases it ends with go to
 * CheckForSubscriptionUtil.callSendSubscriptionDetail; a cancelled or failed purchase goes there
 * as null, which the waiting screen reports as an error. The fragment that asked is already held
 * by CheckForSubscriptionUtil.
 */
class BillingManager(
    private val activity: Activity,
    private val skuId: String,
    private val skuType: String,
    fragment: Fragment?
) : PurchasesUpdatedListener {

    private val billingClient: BillingClient = BillingClient.newBuilder(activity)
        .setListener(this)
        .enablePendingPurchases()
        .build()

    init {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    launchPurchaseFlow()
                } else {
                    finish(null)
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.e(TAG, "billing service disconnected")
            }
        })
    }

    private fun launchPurchaseFlow() {
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(listOf(skuId))
            .setType(skuType)
            .build()
        billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            val skuDetails = skuDetailsList?.firstOrNull()
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || skuDetails == null) {
                finish(null)
            } else {
                billingClient.launchBillingFlow(
                    activity,
                    BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
                )
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && !purchases.isNullOrEmpty()) {
            finish(purchases)
        } else {
            Log.e(TAG, "purchase not made: " + billingResult.responseCode)
            finish(null)
        }
    }

    private fun finish(purchases: List<Purchase>?) {
        billingClient.endConnection()
        CheckForSubscriptionUtil.callSendSubscriptionDetail(purchases)
    }

    companion object {
        private val TAG = BillingManager::class.simpleName
    }
}
