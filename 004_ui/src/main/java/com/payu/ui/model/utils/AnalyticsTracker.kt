/*
 * Builds one analytics event from the caller's data plus transaction, merchant and device details,
 * then sends it through the analytics library's CleverTap logger. Transaction id, merchant key and
 * amount are read from the SDK's shared API layer with force-unwraps, so the layer and its payment
 * params must be set before tracking. The caller's map is changed in place and then nested under
 * evtData in the outer body.
 */
package com.payu.ui.model.utils

import android.content.Context
import android.os.Build
import android.provider.Settings

import com.payu.payuanalytics.analytics.factory.AnalyticsFactory
import com.payu.payuanalytics.analytics.model.AnalyticsConfig
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.ClevertapAnalytics
import com.payu.ui.SdkUiInitializer

object AnalyticsTracker {

    fun track(context: Context, eventName: String, eventData: HashMap<String, Any>) {

        val transactionId = SdkUiInitializer.apiLayer?.payUPaymentParams?.transactionId!!
        val merchantKey = SdkUiInitializer.apiLayer?.payUPaymentParams?.key!!

        val clevertapBodyMap = HashMap<String, Any>()

        clevertapBodyMap["evtName"] = eventName
        // Identity joins the two values with no separator, so transaction T1 and key K9 give T1K9.
        clevertapBodyMap["identity"] = transactionId + merchantKey
        clevertapBodyMap["type"] = "event"

        eventData["Merchant Identifier"] = merchantKey
        SdkUiInitializer.apiLayer?.config?.merchantName?.let {
            eventData["Merchant Name"] = it
        }
        eventData["Device"] = "Android"
        eventData["Device name"] = Build.MANUFACTURER + " " + Build.MODEL
        eventData["Device version"] = Build.VERSION.RELEASE
        eventData["SDK version"] = "1.9.3"
        // Device id is added only when the ANDROID_ID lookup returns a value.
        Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )?.let {
            eventData["Device id"] = it
        }
        eventData["Transaction identifier"] = transactionId
        eventData["Amount"] = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount!!

        SdkUiInitializer.apiLayer?.config?.enforcePaymentList?.let {
            val paymentList = SdkUiInitializer.apiLayer?.config?.enforcePaymentList!!

            // An empty list leaves Enforced unset; otherwise each entry's payment_type is appended
            // with a trailing comma, so CARD then NB gives "CARD,NB,". Entries without
            // payment_type are skipped, and if every entry lacks it the value stays an empty
            // string.
            var enforcedPayment: String? = ""

            if (paymentList.isEmpty()) {
                enforcedPayment = null
            } else {
                for (paymentType in paymentList) {
                    val payment = paymentType["payment_type"] ?: continue
                    enforcedPayment += "$payment,"
                }
            }

            enforcedPayment?.let { eventData["Enforced"] = it }
        }

        clevertapBodyMap["evtData"] = eventData

        val config = AnalyticsConfig().apply {
            this.initiatorIdentifier = "com.payu.ui"
            this.ctAccountId = "YOUR_CLEVERTAP_ACCOUNT_ID"
            this.ctPassCode = "YOUR_CLEVERTAP_PASSCODE"
        }

        // A fresh config and factory are built on every call; nothing is cached between events.
        val factory = AnalyticsFactory(context, config)

        val logClass = factory.getAnalyticsClass(AnalyticsType.CLEVERTAP) as ClevertapAnalytics
        logClass.log(clevertapBodyMap)
    }
}
