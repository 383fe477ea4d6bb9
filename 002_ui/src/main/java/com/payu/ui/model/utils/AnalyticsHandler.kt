package com.payu.ui.model.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.payu.payuanalytics.analytics.factory.AnalyticsFactory
import com.payu.payuanalytics.analytics.model.AnalyticsConfig
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.ClevertapAnalytics
import com.payu.payuanalytics.analytics.model.PayUAnalytics
import com.payu.ui.SdkUiInitializer
import org.json.JSONObject

object AnalyticsHandler {
    // Taking this value for indexing event
    var eventIndex = 0

    private fun getEnforcedPaymentTypeString(enforcePaymentList: ArrayList<HashMap<String, String>>?): String? {
        if (enforcePaymentList.isNullOrEmpty()) return null
        var data = ""

        for (map in enforcePaymentList) {
            val paymentType: String? = map["payment_type"]
            paymentType?.let { data = if (data.isEmpty()) it else "$data,$it" }
        }
        return data
    }

    /**
     * Logs analytics data to the Clevertap analytics service.
     *
     * This function constructs a JSON object containing the event name, identity, type,
     * and additional event data, and then logs it using the Clevertap analytics instance.
     *
     * @param eventName The name of the analytics event.
     * @param eventData Additional data associated with the event.
     */
    fun logAnalytics(
        context: Context,
        eventName: String,
        eventData: HashMap<String, Any?>
    ) {
        // Retrieve payment parameters from the API layer
        val apiLayer = SdkUiInitializer.getApiLayer()
        // With no API layer or params, both values are null and the matching eventData entries are
        // left out.
        val transactionId = apiLayer?.payUPaymentParams?.transactionId
        val merchantIdentifier = apiLayer?.payUPaymentParams?.key

        // Construct the event payload
        val payload = HashMap<String, Any?>()
        payload["evtName"] = eventName
        // Kotlin's nullable String plus writes a null part as the text "null". For example, a
        // missing key gives "<txnid>null".
        payload["identity"] = transactionId + merchantIdentifier
        payload["type"] = "event"

        // Add merchant and device metadata
        merchantIdentifier?.let { eventData["Merchant Identifier"] = it }
        apiLayer?.config?.merchantName?.let { eventData["Merchant Name"] = it }
        eventData["Device"] = "Android"
        eventData["Device name"] = "${Build.MANUFACTURER} ${Build.MODEL}"
        eventData["Device version"] = Build.VERSION.RELEASE
        eventData["sdk_version"] = "1.23.9"
        // getDeviceID can return null, and then "Device id" is not added.
        getDeviceID(context)?.let { eventData["Device id"] = it }

        // Add transaction metadata
        transactionId?.let { eventData["Transaction identifier"] = it }
        apiLayer?.payUPaymentParams?.amount?.let {
            eventData["amount"] = it
        }

        //Add enforced data
        apiLayer?.config?.enforcePaymentList?.let {
            getEnforcedPaymentTypeString(it)?.let { enforcedData ->
                eventData["Enforced"] = enforcedData
            }
        }

        // Finalize the payload
        payload["evtData"] = eventData

        // Configure analytics client
        val analyticsConfig = AnalyticsConfig().apply {
            initiatorIdentifier = "com.payu.ui"
            // Each credential is built by joining its three parts with hyphens.
            ctAccountId = Utils.getWizRocketID().run { "$first-$second-$third" }
            ctPassCode = Utils.getWizRocketPass().run { "$first-$second-$third" }
        }

        // A new factory and config are built for every event; no client is kept between calls.
        val analyticsFactory = AnalyticsFactory(context, analyticsConfig)
        // The cast throws ClassCastException if the factory returns another type for CLEVERTAP.
        val analyticsClevertap = analyticsFactory.getAnalyticsClass(
            AnalyticsType.CLEVERTAP
        ) as ClevertapAnalytics

        // Log the event via Clevertap
        analyticsClevertap.log(JSONObject(payload).toString())
    }

    /**
     * This function returns device id.
     * @return device's android id
     */
    @SuppressLint("HardwareIds")
    fun getDeviceID(applicationContext: Context): String? {
        // SuppressLint silences the hardware-id lint warning. ANDROID_ID is read as it is and may
        // be null.
        return Settings.Secure.getString(
            applicationContext.contentResolver,
            Settings.Secure.ANDROID_ID
        )
    }

    /**
     * This mutates analyticsJson in place and overwrites any existing event_Index.
     */
    fun logKibanaData(context: Context, analyticsJson: JSONObject){
        // The index is incremented before it is written, so the first event is 1. The counter
        // lasts for the whole process and is never reset here.
        eventIndex ++
        analyticsJson.put(AnalyticsConstant.CP_EVENTS_INDEX, eventIndex)

        val analyticsFactory =
            AnalyticsFactory(context)
        val analyticsApi = analyticsFactory.getAnalyticsClass(AnalyticsType.PAYU_ANALYTICS) as PayUAnalytics

        analyticsApi.log(analyticsJson.toString())
    }
}
