/*
 * Builds checkout analytics events as JSON and logs them through the PayU analytics client. Every
 * track method starts from buildBaseEvent, which stamps the event key, a local timestamp, the
 * transaction id and the merchant key from the SdkUiInitializer payment params. The method then
 * adds its own fields and an event_value label and hands the object to sendEvent. Each track
 * method wraps this in a try/catch that prints and swallows any exception, so a parse failure or a
 * missing analytics client never reaches the caller.
 */
package com.payu.ui.model.utils

import android.content.Context
import com.payu.base.models.CardOption
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.payuanalytics.analytics.factory.AnalyticsFactory
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.PayUAnalytics
import com.payu.ui.SdkUiInitializer
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject

object CheckoutEventTracker {

    fun trackCtaClick(
        context: Context,
        ctaName: String,
        sectionName: String = "",
        isOfferApplied: Boolean = false
    ) {
        try {
            val event: JSONObject = buildBaseEvent()
            event.put("cta_name", ctaName)
            // section_name is added only when non-empty, so the default empty string leaves it
            // out.
            if (sectionName.isNotEmpty()) {
                event.put("section_name", sectionName)
            }
            event.put("is_offer_applied", isOfferApplied)
            event.put("event_value", "Checkout L1 CTA Click")
            sendEvent(context, event)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun trackL2CtaClick(
        context: Context,
        paymentType: PaymentType,
        ctaName: String,
        selectedBankName: String,
        isOfferApplied: Boolean
    ) {
        try {
            val event: JSONObject = buildBaseEvent()

            // For UPI intent, the "Selected Bank" CTA is reported as a UPI app choice, with the
            // name under selected_app instead of selected_bank_name. Every other combination keeps
            // the given CTA name.
            if (paymentType == PaymentType.UPI_INTENT && ctaName == "Selected Bank") {
                event.put("cta_name", "Selected UPI App")
                event.put("selected_app", selectedBankName)
            } else {
                event.put("cta_name", ctaName)
                if (selectedBankName.isNotEmpty()) {
                    event.put("selected_bank_name", selectedBankName)
                }
            }

            // Payment types other than NB, WALLET, UPI, UPI_INTENT and EMI still send the event,
            // but with an empty event_value.
            val eventValue: String = when (paymentType) {
                PaymentType.NB -> "Netbanking L2 CTA Click"
                PaymentType.WALLET -> "Wallet L2 CTA Click"
                PaymentType.UPI, PaymentType.UPI_INTENT -> "UPI L2 CTA Click"
                PaymentType.EMI -> "EMI L2 CTA Click"
                else -> ""
            }
            event.put("event_value", eventValue)
            event.put("is_offer_applied", isOfferApplied)
            sendEvent(context, event)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun trackManageCardsClick(context: Context, ctaName: String, isManageCards: Boolean) {
        try {
            val event: JSONObject = buildBaseEvent()
            event.put("cta_name", ctaName)
            if (isManageCards) {
                event.put("event_value", "Manage Cards CTA Click")
            } else {
                event.put("event_value", "Cards L2 CTA Click")
            }
            sendEvent(context, event)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun trackConfirmationDialog(context: Context, ctaName: String, screenName: String) {
        try {
            val event: JSONObject = buildBaseEvent()
            event.put("cta_name", ctaName)
            event.put("screen_name", screenName)
            event.put("event_value", "Confirmation Dialog")
            sendEvent(context, event)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun trackPaymentOption(context: Context, paymentOption: PaymentOption) {
        try {
            val event: JSONObject = buildBaseEvent()

            // A CARD payment that is not a CardOption gets no card fields and no event_value, yet
            // is still sent with the amount and SI flag.
            if (paymentOption.paymentType == PaymentType.CARD) {
                if (paymentOption is CardOption) {
                    event.put("should_save_card", paymentOption.shouldSaveCard)
                    val cardBinInfo = paymentOption.cardBinInfo
                    event.put("card_bin", cardBinInfo?.cardScheme?.name)
                    event.put("is_domestic", cardBinInfo?.isDomestic)
                    event.put("is_saved_card_payment", paymentOption is SavedCardOption)
                    // A non-empty lookupId sets is_mcp_payment and is the only case that adds
                    // currency_selected.
                    event.put("is_mcp_payment", paymentOption.lookupId.isNotEmpty())
                    if (paymentOption.lookupId.isNotEmpty()) {
                        event.put("currency_selected", paymentOption.convertedCurrency)
                    }
                    event.put("event_value", "Make Card Payment")
                }
            } else {
                // The safe cast gives null when otherParams is not a HashMap, so bank_code is
                // skipped. A bankCode value that is not a String throws ClassCastException, and
                // the catch drops the event.
                val otherParams = paymentOption.otherParams as? HashMap<String, Any>
                val bankCode = otherParams?.get("bankCode") as String?
                if (!bankCode.isNullOrEmpty()) {
                    event.put("bank_code", bankCode)
                }
                event.put("bank_name", paymentOption.bankName)
                event.put("payment_type", paymentOption.paymentType?.name)
                event.put("event_value", "Make Payment")
            }

            // Amount and SI flag come from the global payment params for every option type.
            // Without an apiLayer, txn_amount is null, which JSONObject.put stores as no entry,
            // and is_si_payment is false.
            event.put("txn_amount", SdkUiInitializer.apiLayer?.payUPaymentParams?.amount)
            event.put(
                "is_si_payment",
                SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams != null
            )
            sendEvent(context, event)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun trackUpiOrAccountCta(
        context: Context,
        ctaName: String,
        paymentType: PaymentType,
        isValid: Boolean
    ) {
        try {
            val event: JSONObject = buildBaseEvent()
            event.put("cta_name", ctaName)
            if (paymentType == PaymentType.UPI) {
                event.put("is_valid_vpa", isValid)
                event.put("event_value", "UPI L3 CTA Click")
            } else {
                event.put("is_valid_account", isValid)
                event.put("event_value", "Olamoney CTA Click")
            }
            sendEvent(context, event)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun trackPaymentEvent(context: Context, eventName: String, eventParams: Any?) {
        try {
            val event: JSONObject = buildBaseEvent()
            // The unchecked cast throws when eventParams is null or not a HashMap, so such events
            // are never sent.
            val responseBody = eventParams as HashMap<String, Any?>
            if (responseBody.isNotEmpty()) {
                // payuResponse must be a JSON string; mode and ibibo_code are read from it, and a
                // missing key or missing string leaves that field out.
                val payuResponse = responseBody["payuResponse"] as? String
                event.put("payment_mode", extractJsonValue("mode", payuResponse))
                event.put("bank_code", extractJsonValue("ibibo_code", payuResponse))

                // Only a "Payment Failed" event name, matched in any letter case, adds field9 as
                // error_reason.
                if (eventName.equals("Payment Failed", ignoreCase = true)) {
                    event.put(
                        "error_reason",
                        extractJsonValue("field9", payuResponse)
                    )
                }
            }
            event.put("event_value", eventName)
            sendEvent(context, event)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun trackError(context: Context, message: String?) {
        try {
            val event: JSONObject = buildBaseEvent()
            event.put("error_message", message)
            event.put("event_value", "Error Occurred")
            sendEvent(context, event)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Every event shares this base. txnid and merchant_key are left out when the payment params
     * are unavailable, since put with a null value stores nothing.
     */
    fun buildBaseEvent(): JSONObject {
        val event = JSONObject()
        event.put("event_key", "checkout_pro_sdk_transaction")

        var timestamp = ""
        try {
            // The pattern uses the device's default locale and time zone with a 24-hour clock. If
            // formatting fails, ts is sent as an empty string.
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val now = Date(System.currentTimeMillis())
            timestamp = formatter.format(now)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        event.put("ts", timestamp)
        event.put("txnid", SdkUiInitializer.apiLayer?.payUPaymentParams?.transactionId)
        event.put("merchant_key", SdkUiInitializer.apiLayer?.payUPaymentParams?.key)
        return event
    }

    /**
     * Returns null for an empty key or an absent JSON string. Malformed JSON throws JSONException
     * back to the calling track method, and getString returns a non-string value as its text form.
     */
    fun extractJsonValue(key: String, json: String?): String? {
        if (json.isNullOrEmpty() || key.isEmpty()) return null
        val jsonObject = JSONObject(json)
        return if (jsonObject.has(key)) {
            jsonObject.getString(key)
        } else {
            null
        }
    }

    fun sendEvent(context: Context, event: JSONObject) {
        // A new AnalyticsFactory is made for each event. A null analytics class throws here, which
        // the track methods catch, so that event is lost.
        val analytics = AnalyticsFactory(context).getAnalyticsClass(AnalyticsType.PAYU_ANALYTICS)
        if (analytics != null) {
            (analytics as PayUAnalytics).log(event.toString())
        } else {
            throw NullPointerException("null cannot be cast to non-null type com.payu.payuanalytics.analytics.model.PayUAnalytics")
        }
    }

}
