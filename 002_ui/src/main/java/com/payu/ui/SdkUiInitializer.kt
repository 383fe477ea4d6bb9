package com.payu.ui

import android.app.Activity
import android.content.Intent

import androidx.fragment.app.FragmentActivity

import com.payu.base.listeners.HashGenerationListener
import com.payu.base.models.BaseApiLayer
import com.payu.ppiscanner.PayUQRScanner
import com.payu.ppiscanner.PayUScannerConfig
import com.payu.ui.model.listeners.PayUCheckoutProListener
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.SdkUiConstants
import com.payu.ui.model.utils.Utils
import com.payu.ui.view.activities.CheckoutActivity

/**
 * Process-wide holder shared by the whole library. startPayment overwrites both fields and
 * clearReferences nulls them, so a second payment replaces the first one's layer and listener.
 */
object SdkUiInitializer {
    //instance variables of class will be available to the complete lib
    @get:JvmName("apiLayerValue")
    var apiLayer: BaseApiLayer? = null

    /** The same layer for the callers that ask for it as getApiLayer(). */
    fun getApiLayer(): BaseApiLayer? = apiLayer

    var checkoutProListener: PayUCheckoutProListener? = null

    var baseHashGenerationListener: HashGenerationListener? = null

    fun startPayment(
        activity: Activity,
        apiLayer: BaseApiLayer,
        checkoutProListener: PayUCheckoutProListener
    ) {
        this.apiLayer = apiLayer
        this.checkoutProListener = checkoutProListener

        AnalyticsUtils.logInitCpForKibana(activity, "PayuCheckoutPro Initialised")

        // With QR scan on, the scanner opens first and ScannerResultHandler later chooses quick
        // pay or checkout. A missing production flag falls back to false.
        if (this.apiLayer?.getConfig()?.isQrScan == true) {
            val params = this.apiLayer?.payUPaymentParams
            val scannerConfig = PayUScannerConfig(
                params?.key,
                params?.isProduction ?: false,
                params?.amount?.toDouble(),
                this.apiLayer?.getConfig()?.primaryColor,
                this.apiLayer?.getConfig()?.baseTextColor,
                this.apiLayer?.getConfig()?.merchantLogoUrl,
                this.apiLayer?.getConfig()?.merchantLogo,
                params?.transactionId
            )

            PayUQRScanner.openScannerActivity(activity, scannerConfig, ScannerResultHandler(activity))
        } else {
            // Quick pay needs a FragmentActivity for the view model store and fragment manager. It
            // is skipped for SI transactions and when beneficiary details are present; those go
            // straight to CheckoutActivity with REQUEST_CODE_SDK_INIT.
            val shouldShowQuickPayController = activity is FragmentActivity &&
                !Utils.isSiTxn() &&
                this.apiLayer?.payUPaymentParams?.beneficiaryDetailList.isNullOrEmpty()

            if (shouldShowQuickPayController) {
                QuickPayController(activity as FragmentActivity)
            } else {
                activity.startActivityForResult(Intent(activity, CheckoutActivity::class.java), SdkUiConstants.REQUEST_CODE_SDK_INIT)
            }
        }
    }


    internal fun clearReferences(){
        apiLayer = null
        checkoutProListener = null
    }
}
