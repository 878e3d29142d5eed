/*
 * Screen that sells a one-time upgrade. onCreate sets up a BillingDataSource. The purchase button
 * then either requests product details or, once they sit in BillingDataSource's shared
 * skuDetailsListArray, launches the billing flow with them.
 */
package com.fenmevan.frigatecctv.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.fenmevan.frigatecctv.billing.BillingDataSource
import com.fenmevan.frigatecctv.databinding.ActivityPurchaseProBinding

class PurchasePro : AppCompatActivity() {

    private lateinit var binding: ActivityPurchaseProBinding
    private val skuList = listOf("frigate.pro.onetim")
    private var billingClient: BillingClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPurchaseProBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Billing must be initialized here, before any button tap queries details or launches a
        // flow.
        val billing = BillingDataSource(this)
        billing.initializeBilling()

        binding.purchaseButton.setOnClickListener {
            // While details are not loaded, a tap only starts the query, so the user must tap
            // again after it completes.
            if (BillingDataSource.skuDetailsListArray == null) {
                billing.querySkuDetailsAsync()
            } else {
                val flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(BillingDataSource.skuDetailsListArray!!)
                    .build()
                billing.launchBillingFlow(this, flowParams)
            }
        }

    }
}
