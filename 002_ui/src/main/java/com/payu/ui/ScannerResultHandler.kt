/*
 * Receives the QR scanner's results and routes them into checkout. A successful scan records the
 * outlet id and replaces the payment amount when the scan carries one. It then opens quick pay or
 * CheckoutActivity by the same rule that a direct start uses. Failures and hash requests go to the
 * merchant's checkoutProListener.
 */
package com.payu.ui

import android.app.Activity
import android.content.Intent

import androidx.fragment.app.FragmentActivity

import com.payu.base.models.ErrorResponse
import com.payu.base.models.InternalConfig
import com.payu.base.models.PayUPaymentParams
import com.payu.ppiscanner.interfaces.PayUScannerListener
import com.payu.ppiscanner.interfaces.ScannerHashGeneratedListener
import com.payu.ppiscanner.model.OutletTxnDetails
import com.payu.ui.SdkUiInitializer.apiLayer
import com.payu.ui.SdkUiInitializer.checkoutProListener
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.CPCallbackType
import com.payu.ui.model.utils.SdkUiConstants
import com.payu.ui.model.utils.Utils
import com.payu.ui.view.activities.CheckoutActivity

import java.util.HashMap

class ScannerResultHandler(private val activity: Activity) : PayUScannerListener {
    override fun onSuccess(details: OutletTxnDetails) {
        InternalConfig.outletId = details.id

        // Params are cloned and rebuilt with the scanned amount, so an amount of 150 is stored as
        // "150.0". With no amount or no params, nothing changes.
        details.amount?.let { amount ->
            apiLayer?.payUPaymentParams?.let {
                val params: PayUPaymentParams.Builder = Utils.clonePayUPaymentParams(it)
                params.setAmount(amount.toDouble().toString())
                apiLayer?.payUPaymentParams = params.build()
            }
        }

        // Checked after the amount update. A non-FragmentActivity, an SI transaction or any
        // beneficiary detail sends the user straight to CheckoutActivity.
        val shouldShowQuickPayController = activity is FragmentActivity &&
            !Utils.isSiTxn() &&
            apiLayer?.payUPaymentParams?.beneficiaryDetailList.isNullOrEmpty()

        if (shouldShowQuickPayController) {
            QuickPayController(activity as FragmentActivity)
        } else {
            activity.startActivityForResult(Intent(activity, CheckoutActivity::class.java), SdkUiConstants.REQUEST_CODE_SDK_INIT)
        }
    }

    override fun onFailure(code: Int, message: String) {
        AnalyticsUtils.logCPCallbackEventKibana(activity.applicationContext, CPCallbackType.Error)
        // After an error event is logged, the scanner's code and message reach the merchant
        // wrapped in an ErrorResponse.
        checkoutProListener?.onError(ErrorResponse(message, code))
    }

    override fun generateHash(map: HashMap<String, String>, scannerHashGeneratedListener: ScannerHashGeneratedListener) {
        // The adapter lets the merchant's hash callback feed the scanner's own listener.
        checkoutProListener?.generateHash(map, HashListenerAdapter(scannerHashGeneratedListener))
    }
}
