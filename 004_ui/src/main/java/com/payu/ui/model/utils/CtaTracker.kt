/*
 * Sends proceed and save-card button events to AnalyticsTracker, each tagged with the seconds
 * elapsed since the previous tracked event. The shared lastEventTime is reset after every send, so
 * timings chain across calls; while it is still zero, the first interval is measured from the
 * epoch. isL3Flow is read only for card payments, to choose the page label.
 */
package com.payu.ui.model.utils

import android.content.Context

import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType

import java.util.concurrent.TimeUnit

object CtaTracker {

    /**
     * Millisecond timestamp of the last tracked event, shared by both tracking methods.
     */
    var lastEventTime: Long = 0

    /**
     * Set elsewhere; when true, card events are labelled with the L3 page instead of L2.
     */
    var isL3Flow = false

    fun trackProceed(context: Context, paymentOption: PaymentOption, page: String? = null, ctaName: String? = String()) {

        when (paymentOption.paymentType) {
            PaymentType.CARD -> {
                val eventData = HashMap<String, Any>()
                // Elapsed time is cut to whole seconds before being scaled back, so milliseconds
                // are lost: 2750 ms gives Time "2" and Time milliseconds 2000.
                val time = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastEventTime).toString()
                eventData["Time"] = time
                eventData["Time milliseconds"] = time.toLong() * 1000
                // A null or empty name falls back to New Card; the default argument is an empty
                // string, so omitting it takes this branch.
                if (ctaName.isNullOrEmpty()) {
                    eventData["CTA name"] = "New Card"
                } else {
                    eventData["CTA name"] = ctaName
                }
                if (isL3Flow) {
                    // The label is the level prefix followed by the card type's string form.
                    eventData["CTA page"] = "L3 ${PaymentType.CARD}"
                } else {
                    eventData["CTA page"] = "L2 ${PaymentType.CARD}"
                }
                eventData["CTA type"] = "Action"
                AnalyticsTracker.track(context, "L3 Proceed clicked", eventData)
            }
            PaymentType.SODEXO -> {
                val eventData = HashMap<String, Any>()
                val time = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastEventTime).toString()
                eventData["Time"] = time
                eventData["Time milliseconds"] = time.toLong() * 1000
                eventData["CTA name"] = "New Card"
                eventData["CTA page"] = "L3 ${PaymentType.SODEXO}"
                eventData["CTA type"] = "Action"
                AnalyticsTracker.track(context, "L3 Proceed clicked", eventData)
            }
            // EMI is reported as a fourth-level step, with its own event name and page label.
            PaymentType.EMI -> {
                val eventData = HashMap<String, Any>()
                val time = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastEventTime).toString()
                eventData["Time"] = time
                eventData["Time milliseconds"] = time.toLong() * 1000
                eventData["CTA name"] = "New Card"
                eventData["CTA page"] = "L4 ${PaymentType.EMI}"
                eventData["CTA type"] = "Action"
                AnalyticsTracker.track(context, "L4 Proceed clicked", eventData)
            }
            else -> {
                // Here ctaName is force-unwrapped, so passing null throws, while the empty-string
                // default is sent as is; the page is added only when given.
                val eventData = HashMap<String, Any>()
                val time = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastEventTime).toString()
                eventData["Time"] = time
                eventData["Time milliseconds"] = time.toLong() * 1000
                eventData["CTA name"] = ctaName!!
                page?.let {
                    eventData["CTA page"] = it
                }
                eventData["CTA type"] = "Action"
                AnalyticsTracker.track(context, "L2 Proceed clicked", eventData)
            }
        }
        // Reset only after the event has been handed off, so if tracking throws, the next interval
        // still counts from the older time.
        lastEventTime = System.currentTimeMillis()
    }

    fun trackSaveCard(context: Context, ctaPage: String) {
        val eventData = HashMap<String, Any>()
        // Uses the same truncated-seconds timing and shared timestamp as trackProceed, so
        // save-card and proceed events measure from each other.
        val time = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastEventTime).toString()
        eventData["Time"] = time
        eventData["Time milliseconds"] = time.toLong() * 1000
        eventData["CTA type"] = "Action"
        eventData["CTA page"] = ctaPage
        eventData["CTA name"] = "Save Card"
        AnalyticsTracker.track(context, "Save Card", eventData)
        lastEventTime = System.currentTimeMillis()
    }
}
