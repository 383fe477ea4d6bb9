/*
 * Connects QR scanner callbacks to the checkout SDK. A successful scan records the outlet id,
 * replaces the payment amount when the scan carried one, and then opens either the quick-pay flow
 * or the full checkout activity. Failures and hash requests go to the merchant's checkout
 * listener, and hash results return to the scanner through the nested adapter.
 */
package com.payu.ui

import android.app.Activity
import android.content.Intent

import androidx.fragment.app.FragmentActivity

import com.payu.base.models.ErrorResponse
import com.payu.base.models.InternalConfig
import com.payu.ppiscanner.interfaces.PayUScannerListener
import com.payu.ppiscanner.interfaces.ScannerHashGeneratedListener
import com.payu.ppiscanner.model.OutletTxnDetails
import com.payu.ui.model.listeners.PayUHashGenerationListener
import com.payu.ui.model.utils.SdkUiConstants
import com.payu.ui.model.utils.Utils
import com.payu.ui.view.activities.CheckoutActivity

class QrScannerListener(private val activity: Activity) : PayUScannerListener {
    override fun onSuccess(result: OutletTxnDetails) {
        InternalConfig.outletId = result.id
        result.amount?.let { amount ->
            SdkUiInitializer.apiLayer?.payUPaymentParams?.let {
                val payUPaymentParamsBuilder = Utils.clonePayUPaymentParams(it)
                payUPaymentParamsBuilder.setAmount(amount.toDouble().toString())
                SdkUiInitializer.apiLayer?.payUPaymentParams = payUPaymentParamsBuilder.build()
            }
        }
        // QuickPayFlow needs a FragmentActivity to host its view models and bottom sheet; any
        // other activity gets the full checkout with the SDK init request code.
        if (activity is FragmentActivity) {
            QuickPayFlow(activity)
        } else {
            val intent = Intent(activity, CheckoutActivity::class.java)
            activity.startActivityForResult(intent, SdkUiConstants.REQUEST_CODE_SDK_INIT)
        }
    }

    override fun onFailure(errorCode: Int, errorMessage: String) {
        SdkUiInitializer.checkoutProListener?.onError(
            ErrorResponse(errorMessage, errorCode)
        )
    }

    override fun generateHash(
        map: HashMap<String, String>,
        scannerHashGeneratedListener: ScannerHashGeneratedListener
    ) {
        SdkUiInitializer.checkoutProListener?.generateHash(
            map, QrScannerListener.HashCallbackAdapter(scannerHashGeneratedListener)
        )
    }

    class HashCallbackAdapter(private val listener: ScannerHashGeneratedListener) :
        PayUHashGenerationListener {
        override fun onHashGenerated(map: HashMap<String, String>) {
            listener.onHashGenerated(map)
        }
    }
}
