/*
 * Handles Play Billing for one in-app product and keeps the pro flag in MainApp.prefs in step with
 * it. initializeBilling must run first: it builds the shared billingClient, with this object as
 * both purchase and connection listener, and connects. A finished setup triggers the
 * product-details and owned-purchases queries, and a disconnect reconnects. New purchases go to
 * the verifyPurchase cloud function and, once it succeeds, are acknowledged, which stores the
 * purchase token as the pro marker. Owned purchases are checked against Firestore documents keyed
 * by token, and an empty string is stored whenever pro is revoked or unconfirmed.
 */
package com.fenmevan.frigatecctv.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult
import com.fenmevan.frigatecctv.MainApp

class BillingDataSource(val context: Context) : PurchasesUpdatedListener,
    BillingClientStateListener {
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        Log.d("BILLING", "Purchases updated")
        if (billingResult.responseCode ==
            BillingClient.BillingResponseCode.OK && purchases != null
        ) {
            // Each purchase gets its own callable request, and the answers can arrive in any
            // order.
            for (purchase in purchases) {
                val functions = FirebaseFunctions.getInstance()
                // This map is the payload of the callable function; productId takes the first SKU
                // of the purchase, while sku_id sends the whole list.
                val data = mutableMapOf(
                    Pair("sku_id", purchase.skus),
                    Pair("purchase_token", purchase.purchaseToken),
                    Pair("purchaseTime", purchase.purchaseTime),
                    Pair("packageName", purchase.packageName),
                    Pair("productId", purchase.skus[0]),
                    Pair("userId", MainApp.currentUser?.uid),
                )


                Log.d(
                    "BILLING",
                    "sku info : " + purchase.skus.toString() + " or select 1 " + purchase.skus[0]
                )


                // continueWith runs once the call finishes, whether it succeeded or failed. A
                // failed task is ignored, so the purchase stays unacknowledged and no pro token is
                // stored.
                functions.getHttpsCallable("verifyPurchase").call(data)
                    .continueWith { task ->
                        try {
                            if (task.isSuccessful) {
                                val result = task.result as HttpsCallableResult
                                Log.d("PURCHASE", "result from server is ${result.data}")
                                handleConsumedPurchases(purchase)
                            }
                        } catch (e: Exception) {

                            e.printStackTrace()
                        }

                    }


            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
        } else {
        }
    }

    /**
     * Acknowledges only purchases that are in PURCHASED state and not yet acknowledged, so pending
     * and repeated purchases are skipped; for an already acknowledged purchase nothing is stored
     * here.
     */
    fun handleConsumedPurchases(purchase: Purchase) {
        //flow redirects here when purchase completed successfully
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {

                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()

                billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                    //listen to acknowledgement response
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // The stored value is the purchase token; queryPurchasesAsync later clears
                        // it with an empty string.
                        MainApp.prefs.setProVersion(purchase.purchaseToken)
                        //give user the item
                    }
                }
            }
        }
    }

    fun queryPurchasesAsync() {
        Log.d("BILLING", "Called fetch Purchases (queryPurchasesAsync)")
        // Lists owned in-app purchases; a failed query or a null list is treated as no purchase
        // and clears the pro flag.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { billingResult, list ->
            Log.d("BILLING", "Fetched Purchases are : $list")
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                Log.d(
                    "BILLING",
                    "If statement True Purchased State=" + list.size
                )
                // With no owned purchases the flag is cleared and the loop below has nothing to
                // do.
                if (list.size == 0) {
                    Log.d("BILLING", "REMOVED PRO")
                    MainApp.prefs.setProVersion("")
                }
                //Now we got the list of "Purchases of in-app items"
                for (purchase in list) {
                    val purchaseToken = purchase.purchaseToken
                    Log.d("BILLING", "Fetched Purchases $purchaseToken")
                    // The Firestore document id is the purchase token, and its isValid field
                    // decides the outcome; a missing document or field clears pro. Each lookup
                    // overwrites the flag, so when there are several purchases, the lookup that
                    // answers last decides.
                    MainApp.firestore.collection("purchases").document(purchaseToken).get()
                        .addOnSuccessListener { documentSnapshot ->
                            Log.d(
                                "BILLING",
                                "Fetched Document: $documentSnapshot"
                            )
                            if (documentSnapshot != null && documentSnapshot["isValid"] != null) {
                                // isValid must hold a boolean for this cast to succeed.
                                val valid = documentSnapshot["isValid"] as Boolean
                                if (valid) {
                                    Log.d(
                                        "BILLING",
                                        "Fetched Purchases $purchaseToken"
                                    )
                                    MainApp.prefs.setProVersion(purchaseToken)
                                } else {
                                    Log.d(
                                        "BILLING",
                                        "Fetched Purchases voided"
                                    )
                                    MainApp.prefs.setProVersion("")
                                }
                            } else {
                                MainApp.prefs.setProVersion("")
                            }
                        }
                }
            } else {
                Log.d("BILLING", "REMOVED PRO")
                MainApp.prefs.setProVersion("")
            }
        }

    }

    override fun onBillingServiceDisconnected() {
        // Reconnects with this same listener, so a completed setup again triggers both queries.
        connectPlayServices()
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        //setting up the result of billing
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // Both queries run only after a successful setup, since the client cannot serve
            // requests before then.
            querySkuDetailsAsync()
            queryPurchasesAsync()
        }
    }

    fun querySkuDetailsAsync() {
        //fetch all the items from google play using the skuID
        billingClient.querySkuDetailsAsync(
            SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP)
                .setSkusList(skuList)
                .build()
        ) { billingResult, skuLists ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Each detail overwrites the field, so only the last SkuDetails in the list is
                // kept; with the single SKU in skuList that is its own details.
                if (skuLists!!.isNotEmpty()) {
                    for (skuDetails in skuLists) {
                        skuDetailsListArray = skuDetails;
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Shared by all instances through the companion; because it is lateinit, calling any
         * billing method before initializeBilling throws.
         */
        lateinit var billingClient: BillingClient
        /**
         * Filled by querySkuDetailsAsync and stays null until that query succeeds.
         */
        var skuDetailsListArray: SkuDetails? = null
    }

    private val skuList = listOf("frigate.pro.onetim")

    // initialize the billing client and connect to Google Play
    fun initializeBilling() {
        // enablePendingPurchases lets the client accept purchases that complete later; such
        // purchases reach onPurchasesUpdated in PENDING state and are not acknowledged by
        // handleConsumedPurchases.
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases()
            .build()
        connectPlayServices()
    }


    private fun connectPlayServices() {
        // start the connection to the billing service
        billingClient.startConnection(this)
    }

    fun launchBillingFlow(activity: Activity, flowParams: BillingFlowParams) {
        // The outcome of the billing flow is delivered to onPurchasesUpdated, not returned here.
        billingClient.launchBillingFlow(activity, flowParams)
    }

}
