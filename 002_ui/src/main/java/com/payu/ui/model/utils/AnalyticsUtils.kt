/*
 * Builds analytics events for the checkout screens and sends them on two paths: string-keyed maps
 * go to AnalyticsHandler.logAnalytics, and JSON objects go to AnalyticsHandler.logKibanaData. Each
 * Kibana JSON starts from getAnalyticsJsonWithBasicProperties, which adds transaction, merchant,
 * app and device fields. Most click events measure elapsed time from the shared `time` timestamp,
 * and many reset it after logging, so call order decides each reported interval. The
 * checkout-loaded event clears the card flag and, when given an API start time, also sets the
 * first baseline. JSON messages queued without a Context wait in logList until the next send
 * through logKibanaData flushes them.
 */
package com.payu.ui.model.utils

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.ui.SdkUiInitializer

import java.util.HashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantReadWriteLock

import kotlin.concurrent.withLock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Builds and logs analytics events, and sends events to Kibana.
 */
object AnalyticsUtils {

    /**
     * Epoch-millisecond timestamp of the last event that reset it, used as the start of each click
     * event's "Time" interval. It starts at 0, so an event logged before any reset reports the
     * time elapsed since the epoch.
     */
    private var time: Long = 0
    /**
     * Set only by logCardsL2ClickEvents when the CTA is "Add Card", and cleared when the checkout
     * screen loads. While set, card payment events report page "L3 CARD" instead of "L2 CARD".
     */
    private var isSavedCardAvailable: Boolean = false

    /**
     * Queue of JSON messages that arrived without a Context. Only logKibanaData drains it, so
     * queued messages stay here until some Kibana event is sent with a Context.
     */
    private val logList = arrayListOf<JSONObject>()
    /**
     * Only the write lock is ever taken. Holding it both while adding to logList and while
     * draining it means the list is never read and changed at the same time across threads.
     */
    private val readWriteLock = ReentrantReadWriteLock()

    private fun clearLogList() {
        logList.clear()
        readWriteLock.writeLock().unlock()
    }

    /**
     * Reads versionName from the host app's own package info. If the package manager cannot find
     * the package, it prints the stack trace and returns the fixed string "UnKnown", so callers
     * always get a value back.
     */
    private fun getAppVersion(context: Context): String {
        var versionName: String
        return try {
            val pInfo: PackageInfo = context.applicationContext.packageManager.getPackageInfo(
                context.applicationContext.packageName,
                0
            )
            versionName = pInfo.versionName
            versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            "UnKnown"
        }
    }

    /**
     * Queues a message for Kibana without sending it. Nothing is sent until the next logKibanaData
     * call, which forwards every queued message after its own event.
     */
    fun addLogInLogListWithoutContext(logMessage: JSONObject) {
        readWriteLock.writeLock().withLock {
            logList.add(logMessage)
        }
    }

    /**
     * Logs "L2 Proceed clicked" with the elapsed time since the last reset, then moves the
     * baseline to now so the next event measures from this click.
     */
    fun logL2ClickEvents(
        context: Context,
        paymentType: PaymentType?,
        ctaName: String,
        isOfferApplied: Boolean = false
    ) {
        val eventData: HashMap<String, Any?> = hashMapOf()
        val elapsedTimeInFormat = Utils.getTimeDifferenceInSeconds(
            this.time,
            System.currentTimeMillis()
        )
        // The millisecond field is derived from the seconds value, so it has whole-second
        // resolution: a seconds value of 3 becomes 3000.
        val elapsedTime = elapsedTimeInFormat.toLong() * 1000
        eventData["Time"] = elapsedTimeInFormat
        eventData["Time milliseconds"] = elapsedTime
        eventData["CTA name"] = ctaName
        // A string template renders a null paymentType as "null", so a null argument gives the
        // page "L2 null".
        eventData["CTA page"] = "L2 $paymentType"
        eventData["CTA type"] = "Action"
        eventData["Offer applied"] = isOfferApplied
        logData(context, "L2 Proceed clicked", eventData)
        // The baseline is reset only after logData, so this event's interval is measured from the
        // previous event and not from itself.
        time = System.currentTimeMillis()
    }

    /**
     * Same event as logL2ClickEvents with the page fixed to the CARD type. It also sets the flag
     * that moves later card payments to the L3 page.
     */
    fun logCardsL2ClickEvents(context: Context, ctaName: String, isOfferApplied: Boolean) {
        // Only the exact string "Add Card" sets the flag, and nothing here clears it. Only
        // logCheckoutScreenLoadedEvent resets it to false.
        if (ctaName == "Add Card") {
            isSavedCardAvailable = true
        }
        val eventData: HashMap<String, Any?> = hashMapOf()
        val elapsedTimeInFormat = Utils.getTimeDifferenceInSeconds(
            this.time,
            System.currentTimeMillis()
        )
        val elapsedTime = elapsedTimeInFormat.toLong() * 1000
        eventData["Time"] = elapsedTimeInFormat
        eventData["Time milliseconds"] = elapsedTime
        eventData["CTA name"] = ctaName
        eventData["CTA page"] = "L2 " + PaymentType.CARD
        eventData["CTA type"] = "Action"
        eventData["Offer applied"] = isOfferApplied
        logData(context, "L2 Proceed clicked", eventData)
        time = System.currentTimeMillis()
    }

    /**
     * Chooses the event name, page and CTA name by payment type. CARD and SODEXO log "L3 Proceed
     * clicked", EMI logs "L4 Proceed clicked", and every other type logs "L2 Proceed clicked" with
     * the caller's page. The baseline is reset after whichever branch runs.
     */
    fun logMakePaymentEvent(
        context: Context,
        paymentOption: PaymentOption,
        ctaPage: String? = null,
        ctaName: String? = "",
    ) {
        val eventData: HashMap<String, Any?> = hashMapOf()
        when (paymentOption.paymentType) {
            PaymentType.CARD -> {
                val elapsedTimeInFormat = Utils.getTimeDifferenceInSeconds(
                    this.time,
                    System.currentTimeMillis()
                )
                val elapsedTime = elapsedTimeInFormat.toLong() * 1000
                eventData["Time"] = elapsedTimeInFormat
                eventData["Time milliseconds"] = elapsedTime
                // A null or empty CTA name falls back to "New Card", so the default "" gives "New
                // Card".
                if (ctaName.isNullOrEmpty()) {
                    eventData["CTA name"] = "New Card"
                } else {
                    eventData["CTA name"] = ctaName
                }
                // For example, after logCardsL2ClickEvents("Add Card") and before the next
                // checkout load, a card payment reports "L3 CARD". Otherwise it reports "L2 CARD",
                // but the event name stays "L3 Proceed clicked" in both cases.
                if (isSavedCardAvailable) {
                    eventData["CTA page"] = "L3 " + PaymentType.CARD
                } else {
                    eventData["CTA page"] = "L2 " + PaymentType.CARD
                }
                eventData["CTA type"] = "Action"

                logData(context, "L3 Proceed clicked", eventData)
            }

            PaymentType.SODEXO -> {
                val elapsedTimeInFormat = Utils.getTimeDifferenceInSeconds(
                    this.time,
                    System.currentTimeMillis()
                )
                val elapsedTime = elapsedTimeInFormat.toLong() * 1000
                eventData["Time"] = elapsedTimeInFormat
                eventData["Time milliseconds"] = elapsedTime
                eventData["CTA name"] = "New Card"
                eventData["CTA page"] = "L3 " + PaymentType.SODEXO
                eventData["CTA type"] = "Action"
                logData(context, "L3 Proceed clicked", eventData)
            }

            PaymentType.EMI -> {
                val elapsedTimeInFormat = Utils.getTimeDifferenceInSeconds(
                    this.time,
                    System.currentTimeMillis()
                )
                val elapsedTime = elapsedTimeInFormat.toLong() * 1000
                eventData["Time"] = elapsedTimeInFormat
                eventData["Time milliseconds"] = elapsedTime
                eventData["CTA name"] = "New Card"
                eventData["CTA page"] = "L4 " + PaymentType.EMI
                eventData["CTA type"] = "Action"
                logData(context, "L4 Proceed clicked", eventData)
            }

            else -> {
                val elapsedTimeInFormat = Utils.getTimeDifferenceInSeconds(
                    this.time,
                    System.currentTimeMillis()
                )
                val elapsedTime = elapsedTimeInFormat.toLong() * 1000
                eventData["Time"] = elapsedTimeInFormat
                eventData["Time milliseconds"] = elapsedTime
                // The non-null assertion throws if a caller passes null explicitly for a type
                // outside CARD, SODEXO and EMI. The default "" passes.
                eventData["CTA name"] = ctaName!!
                // With a null ctaPage the event carries no "CTA page" key at all.
                ctaPage?.let { signifyPage ->
                    eventData["CTA page"] = signifyPage
                }
                eventData["CTA type"] = "Action"
                logData(context, "L2 Proceed clicked", eventData)
            }
        }
        // Runs after every branch, including the else branch, so all payment types move the
        // baseline.
        time = System.currentTimeMillis()
    }

    /**
     * Logs "L3 Proceed clicked" for the given payment type's L3 page, measured from the previous
     * baseline, and then resets the baseline.
     */
    fun logL3CTAClickEvent(context: Context, ctaName: String, paymentType: PaymentType?) {
        val eventData: HashMap<String, Any?> = hashMapOf()
        val elapsedTimeInFormat = Utils.getTimeDifferenceInSeconds(
            this.time,
            System.currentTimeMillis()
        )
        val elapsedTime = elapsedTimeInFormat.toLong() * 1000
        eventData["Time"] = elapsedTimeInFormat
        eventData["Time milliseconds"] = elapsedTime
        eventData["CTA name"] = ctaName
        eventData["CTA page"] = "L3 $paymentType"
        eventData["CTA type"] = "Action"
        logData(context, "L3 Proceed clicked", eventData)
        time = System.currentTimeMillis()
    }

    /**
     * Logs a back-button action with a fixed "Left Sidebar" section and "SDK closed" as Yes or No.
     * It does not reset the baseline, so the next event's interval still includes the time before
     * this click.
     */
    fun logBackButtonClickEvent(
        context: Context,
        ctaName: String,
        ctaPage: String,
        sdkClosed: Boolean = false
    ) {
        val eventData: HashMap<String, Any?> = hashMapOf()
        val elapsedTimeInFormat = Utils.getTimeDifferenceInSeconds(
            this.time,
            System.currentTimeMillis()
        )
        val elapsedTime = elapsedTimeInFormat.toLong() * 1000
        eventData["Time"] = elapsedTimeInFormat
        eventData["Time milliseconds"] = elapsedTime
        eventData["CTA name"] = ctaName
        eventData["CTA page"] = ctaPage
        eventData["CTA type"] = "Action"
        eventData["Section name"] = "Left Sidebar"
        if (sdkClosed) {
            eventData["SDK closed"] = "Yes"
        } else {
            eventData["SDK closed"] = "No"
        }
        logData(context, "Back button", eventData)
    }

    /**
     * Marks the start of a checkout session for timing and for the card page label.
     */
    fun logCheckoutScreenLoadedEvent(context: Context, apiCalledTime: Long?) {
        // Cleared before the null check, so the card flag resets even when no event is logged.
        isSavedCardAvailable = false
        // With a null apiCalledTime, nothing is logged and the baseline stays where it was.
        apiCalledTime?.let {
            val eventData: HashMap<String, Any?> = hashMapOf()
            val elapsedTimeInFormat = Utils.getTimeDifferenceInSeconds(
                apiCalledTime,
                System.currentTimeMillis()
            )
            eventData["Time"] = elapsedTimeInFormat
            // TimeUnit.MILLISECONDS.toMillis returns its input unchanged, so this field holds the
            // milliseconds elapsed since the API call.
            eventData["Time milliseconds"] =
                TimeUnit.MILLISECONDS.toMillis(System.currentTimeMillis() - apiCalledTime)
            eventData["CTA type"] = "View"
            logData(context, "Checkout Pro Loaded", eventData)
            // After this, later click events measure from the moment the checkout screen finished
            // loading. For example, an API call 1200 ms ago reports 1200 here.
            time = System.currentTimeMillis()
        }
    }

    /**
     * Sends "L1 CTA Clicked" straight to AnalyticsHandler, which has the same effect as logData.
     * The isOfferApplied argument is reported under "Offer tag shown", and sectionName defaults to
     * an empty string. The baseline is reset afterwards.
     */
    fun logCheckoutL1CTAClickEvent(
        context: Context,
        ctaName: String,
        sectionName: String = "",
        isOfferApplied: Boolean = false
    ) {
        val eventData: HashMap<String, Any?> = hashMapOf()
        val elapsedTimeInFormat = Utils.getTimeDifferenceInSeconds(
            this.time,
            System.currentTimeMillis()
        )
        val elapsedTime = elapsedTimeInFormat.toLong() * 1000
        eventData["Time"] = elapsedTimeInFormat
        eventData["Time milliseconds"] = elapsedTime
        eventData["CTA type"] = "Action"
        eventData["CTA page"] = "Checkout L1"
        eventData["CTA name"] = ctaName
        eventData["Offer tag shown"] = isOfferApplied
        eventData["Section name"] = sectionName

        AnalyticsHandler.logAnalytics(
            context,
            "L1 CTA Clicked",
            eventData
        )
        time = System.currentTimeMillis()
    }

    /**
     * Neither this nor the offers event below resets the baseline, so the next event's interval
     * also covers the time spent on this click.
     */
    fun logCheckoutViewDetailsCTAClickEvent(context: Context, ctaName: String, ctaPage: String) {
        val eventData: HashMap<String, Any?> = hashMapOf()
        val elapsedTimeInFormat = Utils.getTimeDifferenceInSeconds(
            this.time,
            System.currentTimeMillis()
        )
        val elapsedTime = elapsedTimeInFormat.toLong() * 1000
        eventData["Time"] = elapsedTimeInFormat
        eventData["Time milliseconds"] = elapsedTime
        eventData["CTA type"] = "Action"
        eventData["CTA page"] = ctaPage
        eventData["CTA name"] = ctaName

        AnalyticsHandler.logAnalytics(context, "View Details", eventData)
    }

    fun logCheckoutOfferDetailsCTAClickEvent(context: Context, ctaName: String, ctaPage: String) {
        val eventData: HashMap<String, Any?> = hashMapOf()
        val elapsedTimeInFormat = Utils.getTimeDifferenceInSeconds(
            this.time,
            System.currentTimeMillis()
        )
        val elapsedTime = elapsedTimeInFormat.toLong() * 1000
        eventData["Time"] = elapsedTimeInFormat
        eventData["Time milliseconds"] = elapsedTime
        eventData["CTA type"] = "Action"
        eventData["CTA page"] = ctaPage
        eventData["CTA name"] = ctaName

        AnalyticsHandler.logAnalytics(context, "Offers", eventData)
    }

    /**
     * Reported as a "View" on the L4 page of the given type. The baseline is not reset.
     */
    fun logEmiTenureClicked(context: Context, ctaName: String, paymentType: PaymentType) {
        val eventData: HashMap<String, Any?> = hashMapOf()
        val elapsedTimeInFormat = Utils.getTimeDifferenceInSeconds(
            this.time,
            System.currentTimeMillis()
        )
        val elapsedTime = elapsedTimeInFormat.toLong() * 1000
        eventData["Time"] = elapsedTimeInFormat
        eventData["Time milliseconds"] = elapsedTime
        eventData["CTA type"] = "View"
        eventData["CTA page"] = "L4 $paymentType"
        eventData["CTA name"] = ctaName

        AnalyticsHandler.logAnalytics(context, "Tenure EMI", eventData)
    }

    /**
     * Logs a UPI "Verify VPA" action with the verification result as Yes or No, then resets the
     * baseline.
     */
    fun logVerifyVpa(context: Context, ctaName: String, isVpaVerified: Boolean) {
        val eventData: HashMap<String, Any?> = hashMapOf()
        val elapsedTimeInFormat = Utils.getTimeDifferenceInSeconds(
            this.time,
            System.currentTimeMillis()
        )
        val elapsedTime = elapsedTimeInFormat.toLong() * 1000
        eventData["Time"] = elapsedTimeInFormat
        eventData["Time milliseconds"] = elapsedTime
        eventData["CTA type"] = "Action"
        eventData["CTA page"] = "L3 UPI"
        eventData["CTA name"] = ctaName
        if (isVpaVerified) {
            eventData["VPA Verified"] = "Yes"
        } else {
            eventData["VPA Verified"] = "No"
        }

        AnalyticsHandler.logAnalytics(context, "Verify VPA", eventData)
        time = System.currentTimeMillis()
    }

    /**
     * Logs "Verify" with the bank code and eligibility as Yes or No, then resets the baseline.
     */
    fun logVerify(
        context: Context,
        ctaName: String,
        paymentType: PaymentType,
        bankCode: String,
        isEligible: Boolean,
    ) {
        val eventData: HashMap<String, Any?> = hashMapOf()
        val elapsedTimeInFormat = Utils.getTimeDifferenceInSeconds(
            this.time,
            System.currentTimeMillis()
        )
        val elapsedTime = elapsedTimeInFormat.toLong() * 1000
        eventData["Time"] = elapsedTimeInFormat
        eventData["Time milliseconds"] = elapsedTime
        eventData["CTA type"] = "Action"
        eventData["CTA page"] = "L3 $paymentType"
        // Joins the CTA name and the type with a space. For example, ctaName "Check" with type EMI
        // gives "Check EMI".
        eventData["CTA name"] = "$ctaName $paymentType"
        eventData["bankCode"] = bankCode
        if (isEligible) {
            eventData["ISEligible"] = "Yes"
        } else {
            eventData["ISEligible"] = "No"
        }

        AnalyticsHandler.logAnalytics(context, "Verify", eventData)
        time = System.currentTimeMillis()
    }

    /**
     * Both the manage-card and save-card events reset the baseline after logging.
     */
    fun logManageCard(context: Context, ctaName: String, paymentType: PaymentType) {
        val eventData: HashMap<String, Any?> = hashMapOf()
        val elapsedTimeInFormat = Utils.getTimeDifferenceInSeconds(
            this.time,
            System.currentTimeMillis()
        )
        val elapsedTime = elapsedTimeInFormat.toLong() * 1000
        eventData["Time"] = elapsedTimeInFormat
        eventData["Time milliseconds"] = elapsedTime
        eventData["CTA type"] = "Action"
        eventData["CTA page"] = "L2 $paymentType"
        eventData["CTA name"] = ctaName

        AnalyticsHandler.logAnalytics(context, "Manage Card", eventData)
        time = System.currentTimeMillis()
    }

    fun logSaveCard(context: Context, ctaPage: String) {
        val eventData: HashMap<String, Any?> = hashMapOf()
        val elapsedTimeInFormat = Utils.getTimeDifferenceInSeconds(
            this.time,
            System.currentTimeMillis()
        )
        val elapsedTime = elapsedTimeInFormat.toLong() * 1000
        eventData["Time"] = elapsedTimeInFormat
        eventData["Time milliseconds"] = elapsedTime
        eventData["CTA type"] = "Action"
        eventData["CTA page"] = ctaPage
        eventData["CTA name"] = "Save Card"

        AnalyticsHandler.logAnalytics(context, "Save Card", eventData)
        time = System.currentTimeMillis()
    }

    /**
     * Global Vault events from here through logTilesData carry no timing fields and never touch
     * the baseline.
     */
    fun logGVProceedToPayClicked(
        context: Context,
        ctaName: String,
        orderNo: Int
    ) {
        val eventData: HashMap<String, Any?> = hashMapOf()
        eventData["CTA type"] = "Action"
        eventData["CTA name"] = ctaName
        eventData["Order No"] = orderNo
        AnalyticsHandler.logAnalytics(
            context,
            "Global Vault Proceed clicked",
            eventData
        )
    }

    internal fun logOtpSubmission(
        context: Context,
        eventName: String,
        status: String,
    ) {
        val eventData: HashMap<String, Any?> = hashMapOf()
        eventData["Status"] = status
        AnalyticsHandler.logAnalytics(context, eventName, eventData)
    }

    /**
     * When logged in, it adds the saved option count. When logged out, it adds "Unlock Saved
     * Option Shown" as "Yes" whatever unlockedOptionShown holds.
     */
    internal fun logGvDataShown(
        context: Context,
        eventName: String,
        tilesCount: Int,
        loggedIn: Boolean,
        unlockedOptionShown: Boolean,
        savedOptionCount: Int,
    ) {
        val eventData: HashMap<String, Any?> = hashMapOf()
        eventData["Tiles Shown Count"] = tilesCount
        if (loggedIn) {
            eventData["Saved Option Count"] = savedOptionCount
            eventData["Logged In"] = "Yes"
        } else {
            eventData["Unlock Saved Option Shown"] = "Yes"
            eventData["Logged In"] = "No"
        }
        // This overwrites the Yes/No string set in the branch, so the event carries "Logged In" as
        // the boolean.
        eventData["Logged In"] = loggedIn
        AnalyticsHandler.logAnalytics(
            context,
            eventName,
            eventData
        )
    }

    /**
     * Unlike the Kibana variant, this event carries the caller's event name and no event_value.
     */
    internal fun logTilesData(
        context: Context,
        ctaName: String,
        eventName: String,
        loggedIn: Boolean,
        orderNo: Int
    ) {
        val eventData: HashMap<String, Any?> = hashMapOf()
        eventData["CTA name"] = ctaName
        eventData["Logged In"] = loggedIn
        eventData["Order No"] = orderNo
        AnalyticsHandler.logAnalytics(
            context,
            eventName,
            eventData
        )
    }

    /**
     * A thin forwarder that lets the L2 and L3 events share one path to AnalyticsHandler.
     */
    internal fun logData(context: Context, eventName: String, eventData: HashMap<String, Any?>) {
        AnalyticsHandler.logAnalytics(context, eventName, eventData)
    }

    /**
     * Every branch returns a non-null string. Types without a mapping use their enum name, so EMI
     * gives "EMI".
     */
    internal fun getCTANameValueForPaymentType(paymentType: PaymentType): String? {
        return when (paymentType) {
            PaymentType.CARD -> "Cards"
            PaymentType.NB -> "NETBANKING"
            PaymentType.UPI -> "UPI"
            PaymentType.WALLET -> "Wallet"
            else -> paymentType.name
        }
    }

    /**
     * Sends a tile click to Kibana on top of the base properties. Any exception, including one
     * from building the base JSON, is caught and logged at debug level, so the caller never sees a
     * failure.
     */
    fun logTilesDataForKibana(
        context: Context,
        ctaName: String,
        eventName: String,
        orderNo: Int,
        loggedIn: Boolean = false
    ) {
        try {
            val eventKey = "checkout_pro_sdk_transaction"
            val sdkName = "PayUCheckoutProUI"
            val sdkVersion = "1.23.9"

            val json = getAnalyticsJsonWithBasicProperties(
                context,
                eventKey,
                "com.payu.ui",
                sdkName,
                sdkVersion
            )
            json.put("CTA name", ctaName)
            json.put("Logged In", loggedIn)
            // The value is fixed, so every call reports "Checkout L1 CTA Click" here whatever
            // eventName is passed.
            json.put("event_value", "Checkout L1 CTA Click")
            json.put("Order No", orderNo)
            json.put("evtName", eventName)
            logKibanaData(context, json)
        } catch (e: Exception) {
            Log.d("AnalyticsUtils", e.message.toString())
        }
    }

    /**
     * Reports checkout initialisation together with the configured enforced payment list.
     */
    fun logInitCpForKibana(
        context: Context,
        eventName: String
    ) {
        val eventKey = "checkout_pro_sdk_transaction"
        val sdkName = "PayUCheckoutProUI"
        val sdkVersion = "1.23.9"
        try {
            val json = getAnalyticsJsonWithBasicProperties(
                context,
                eventKey,
                "com.payu.ui",
                sdkName,
                sdkVersion
            )
            // With org.json, putting a null value removes the key. When apiLayer, its config or
            // the list is null, the JSON has no such key.
            json.put(
                "PayuCheckoutPro Enforced List",
                SdkUiInitializer.apiLayer?.config?.enforcePaymentList
            )
            json.put("evtName", eventName)

            logKibanaData(
                context,
                json
            )
        } catch (e: Exception) {
            Log.d("AnalyticsUtils", e.message.toString())
        }
    }

    /**
     * Sends the caller's payment parameter string under "paymentParam" exactly as given, with no
     * masking, unlike the evtData and event_value fields elsewhere.
     */
    fun logInitCpINITForKibana(
        context: Context,
        eventName: String,
        eventData: String
    ) {
        val eventKey = "checkout_pro_sdk_transaction"
        val sdkName = "PayUCheckoutProUI"
        val sdkVersion = "1.23.9"
        try {
            val json = getAnalyticsJsonWithBasicProperties(
                context,
                eventKey,
                "com.payu.ui",
                sdkName,
                sdkVersion
            )
            json.put("paymentParam", eventData)
            json.put("evtName", eventName)

            logKibanaData(
                context,
                json
            )
        } catch (e: Exception) {
            Log.d("AnalyticsUtils", e.message.toString())
        }
    }

    /**
     * Reports a checkout reset with a constant true flag.
     */
    fun logResetCpForKibana(
        context: Context,
        eventName: String
    ) {
        val eventKey = "checkout_pro_sdk_transaction"
        val sdkName = "PayUCheckoutProUI"
        val sdkVersion = "1.23.9"
        try {
            val json = getAnalyticsJsonWithBasicProperties(
                context,
                eventKey,
                "com.payu.ui",
                sdkName,
                sdkVersion
            )
            json.put("PayuCheckoutPro Reset called", true)
            json.put("evtName", eventName)

            logKibanaData(
                context,
                json
            )
        } catch (e: Exception) {
            Log.d("AnalyticsUtils", e.message.toString())
        }
    }

    /**
     * Adds no evtName, so these events can be told apart only by the CTA name and the count
     * fields.
     */
    fun logGVDataForKibana(
        context: Context,
        ctaName: String,
        tilesCount: Int,
        savedOptionCount: Int,
        unlockedOptionShown: Boolean,
        loggedIn: Boolean = false
    ) {
        val eventKey = "checkout_pro_sdk_transaction"
        val sdkName = "PayUCheckoutProUI"
        val sdkVersion = "1.23.9"
        try {
            val json = getAnalyticsJsonWithBasicProperties(
                context,
                eventKey,
                "com.payu.ui",
                sdkName,
                sdkVersion
            )
            json.put("CTA name", ctaName)
            json.put("Tiles Shown Count", tilesCount)
            json.put("Logged In", loggedIn)
            json.put("Saved Option Count", savedOptionCount)
            json.put("Unlock Saved Option Shown", unlockedOptionShown)


            logKibanaData(
                context,
                json
            )
        } catch (e: Exception) {
            Log.d("AnalyticsUtils", e.message.toString())
        }
    }

    /**
     * Every Kibana event starts here. The transaction id, merchant key and amount come from
     * SdkUiInitializer.apiLayer, and when that chain is null those keys are left out, because
     * org.json drops null values. A null Context skips the memory figure, package name and app
     * version.
     */
    fun getAnalyticsJsonWithBasicProperties(
        context: Context?,
        eventKey: String,
        loggingSDK: String,
        sdkName: String,
        sdkVersion: String
    ): JSONObject {
        val json = JSONObject()
        json.put("event_key", eventKey)
        json.put("ts", ViewUtils.getSystemCurrentTime())
        json.put("sdk_version", sdkVersion)
        json.put("logging_sdk", loggingSDK)
        // The timestamp comes from ViewUtils, separate from the System.currentTimeMillis values
        // used for the analytics intervals.
        json.put(
            "txnId",
            SdkUiInitializer.apiLayer?.payUPaymentParams?.transactionId
        )
        json.put("merchant_key", SdkUiInitializer.apiLayer?.payUPaymentParams?.key)
        json.put("platform", "Android")
        json.put("amount", SdkUiInitializer.apiLayer?.payUPaymentParams?.amount)
        json.put("sdk_name", sdkName)
        // Built as manufacturer and model, then an underscore and the API level. With a Context,
        // the memory share is appended, for example "_37%".
        val deviceDetails =
            "${Build.MANUFACTURER + " " + Build.MODEL}_${Build.VERSION.SDK_INT}"
        if (context != null) {
            var totalMemory = getTotalMemoryInfo(context)
            // Clamped to at least 1 so that the division below never divides by zero, which can
            // happen when total memory is under 1 MiB and rounds down to 0.
            if (totalMemory < 1) {
                totalMemory = 1
            }
            // Share of available memory, in percent
            val availableMemory = (getAvailableMemoryInfo(context) * 100) / totalMemory

            json.put(
                "device_details",
                "${deviceDetails}_${availableMemory}%"
            )
            json.put(
                "application_package",
                context.applicationContext?.packageName ?: ""
            )
            // Falls back to "UnKnown" if the package cannot be found.
            json.put("application_version", getAppVersion(context))
        } else {
            json.put("device_details", deviceDetails)
        }
        return json
    }

    /**
     * Divides the byte count by 1048576 (2^20), so the result is whole MiB rounded down. For
     * example, 4.5 GiB gives 4608. The available-memory reader below uses the same scale, so the
     * percentage above is a ratio of like units: 1536 of 4096 gives 153600 / 4096 = 37.
     */
    internal fun getTotalMemoryInfo(context: Context): Long {
        val memoryInfo = ActivityManager.MemoryInfo()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(memoryInfo)
        return memoryInfo.totalMem / 1048576 //Megabyte
    }

    internal fun getAvailableMemoryInfo(context: Context): Long {
        val memoryInfo = ActivityManager.MemoryInfo()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(memoryInfo)
        return memoryInfo.availMem / 1048576 //Megabyte
    }

    @Synchronized
    private fun logKibanaData(context: Context, analyticsJson: JSONObject) {
        AnalyticsHandler.logKibanaData(context, analyticsJson)
        // Flush the queued log messages in the background
        CoroutineScope(Dispatchers.IO).launch {
            readWriteLock.writeLock().withLock {
                for (logMessage in logList) {
                    AnalyticsHandler.logKibanaData(context, logMessage)
                }
                logList.clear()
            }
        }
    }

    internal fun logOtpSubmissionForKibana(
        context: Context,
        eventName: String,
        status: String,
    ) {
        val eventKey = "checkout_pro_sdk_transaction"
        val sdkName = "PayUCheckoutProUI"
        val sdkVersion = "1.23.9"
        try {
            val json = getAnalyticsJsonWithBasicProperties(
                context,
                eventKey,
                "com.payu.ui",
                sdkName,
                sdkVersion
            )
            json.put("evtName", eventName)
            json.put("Status", status)

            logKibanaData(
                context,
                json
            )
        } catch (_: Exception) {
        }
    }

    /**
     * Has no try block, so an exception from building or sending the event reaches the caller. The
     * event_key from the base properties is replaced with "CP_callback".
     */
    fun logCPCallbackEventKibana(context: Context, callbackType: CPCallbackType) {
        val json = getAnalyticsJsonWithBasicProperties(
            context,
            "checkout_pro_sdk_transaction",
            "com.payu.ui",
            "PayUCheckoutProUI",
            "1.23.9"
        )
        // JSONObject.put replaces the value already stored under this key.
        json.put("event_key", "CP_callback")

        // Create event value JSONObject
        val eventValue = JSONObject()
        eventValue.put("type", callbackType.method)

        // Add event value to main JSON
        json.put(
            "event_value",
            SensitiveMasker.maskSensitiveData(eventValue.toString())
        )

        json.put("event_type", callbackType.eventType)
        json.put("status", callbackType.status)

        // Log to Kibana
        logKibanaData(context, json)
    }

    /**
     * Joins the tag and the lifecycle event with a space. For example, tag "A" and event
     * "onResume" give the name "A onResume".
     */
    fun logLifecycleEvent(context: Context, tag: String, lifecycleEvent: String,eventData: String? = null){
        val eventName = "$tag $lifecycleEvent"
        logEventNameForKibana(context = context, eventName = eventName,eventData)
    }

    /**
     * Every exception is swallowed silently, so a failure to build or send the event leaves no
     * trace.
     */
    fun logEventNameForKibana(context: Context, eventName: String, eventData: String? = null) {
        val eventKey = "checkout_pro_sdk_transaction"
        val sdkName = "PayUCheckoutProUI"
        val sdkVersion = "1.23.9"
        try {
            val json = getAnalyticsJsonWithBasicProperties(
                context,
                eventKey,
                "com.payu.ui",
                sdkName,
                sdkVersion
            )
            json.put("evtName", eventName)
            // Only a non-null evtData is masked and added. Without it, the event carries only the
            // name.
            if (eventData != null)
                json.put("evtData", SensitiveMasker.maskSensitiveData(eventData))
            logKibanaData(
                context,
                json
            )
        } catch (_: Exception) {
        }
    }

    /**
     * Sends an event with an empty property map, so only the event name is recorded.
     */
    internal fun logGetQuickPayOptionsEvent(context: Context) {
        val eventData: HashMap<String, Any?> = hashMapOf()
        AnalyticsHandler.logAnalytics(
            context,
            "Get QuickPayOptions",
            eventData
        )
    }

    internal fun logQuickPayOptionsFetched(
        context: Context,
        savedOptionCount: Int,
        paymentOptionCategory: String,
        paymentOptionName: String
    ) {
        // True when the first element of the stored Global Vault token pair is null or empty. In
        // that case the event reports "Unlock Saved Option Shown" as Yes and "Logged In" as No. A
        // non-empty token gives the opposite values.
        val isLoggedIn = Utils.getGlobalVaultStoredUserToken(context).first.isNullOrEmpty()
        val unlockSavedOptionsShown = isLoggedIn
        val eventData: HashMap<String, Any?> = hashMapOf()
        eventData["Saved Option Count"] = savedOptionCount
        eventData["Unlock Saved Option Shown"] =
            if (unlockSavedOptionsShown) "Yes" else "No"
        eventData["Category"] = paymentOptionCategory
        eventData["Name"] = paymentOptionName
        eventData["Logged In"] = if (isLoggedIn) "No" else "Yes"
        AnalyticsHandler.logAnalytics(
            context,
            "QuickPayOptions Fetched",
            eventData
        )
    }

    internal fun logProceedToPayFromQuickPay(
        context: Context,
        position: Int,
        paymentOptionCategory: String,
        paymentOptionName: String
    ) {
        val eventData: HashMap<String, Any?> = hashMapOf()
        eventData["Position"] = position
        eventData["Category"] = paymentOptionCategory
        eventData["Name"] = paymentOptionName
        AnalyticsHandler.logAnalytics(
            context,
            "Proceed to Pay from QuickPay",
            eventData
        )
    }

    /**
     * Like the fetch request above, this sends only the event name with no properties.
     */
    internal fun logOtherFromQuickPay(context: Context) {
        val eventData: HashMap<String, Any?> = hashMapOf()
        AnalyticsHandler.logAnalytics(
            context,
            "Other from QuickPay",
            eventData
        )
    }

    /**
     * The caller supplies the event name, and the only property is a fixed "Action" CTA type.
     */
    fun logNFCImpression(context: Context, eventName: String) {
        val eventData: HashMap<String, Any?> = hashMapOf()
        eventData["CTA type"] = "Action"
        AnalyticsHandler.logAnalytics(
            context,
            eventName,
            eventData
        )
    }

    /**
     * Log an info event to Kibana
     *
     * @param context Context
     * @param eventKey The event key
     * @param eventValue The event value (optional)
     */
    fun logKibanaInfoEvent(
        context: Context,
        eventKey: String,
        eventValue: Any? = null,
        screenName: String? = null,
        eventStatus: String? = null,
        eventSeverity: String? = null
    ) {
        // Has no try block. It also calls AnalyticsHandler directly instead of the local
        // logKibanaData, so it does not drain logList and is not covered by @Synchronized.
        val json = getAnalyticsJsonWithBasicProperties(
            context = context,
            eventKey = eventKey,
            loggingSDK = "com.payu.ui",
            sdkName = "PayUCheckoutProUI",
            sdkVersion = "1.23.9"
        )

        // The value is turned into a string and masked before it is added. A null eventValue
        // leaves event_value out.
        eventValue?.let {val eventValuePostMasking = SensitiveMasker.maskSensitiveData(it.toString())
            json.put("event_value", eventValuePostMasking)}
        // This is always set to EventType.Info. Each optional field below is added only when it is
        // non-null.
        json.put("event_type", EventType.Info)
        screenName?.let { json.put("screen_name", it) }
        eventStatus?.let { json.put("status", it) }
        eventSeverity?.let { json.put("event_severity", it) }
        // Queued messages from addLogInLogListWithoutContext stay in logList after this send.
        AnalyticsHandler.logKibanaData(
            context,
            json
        )
    }
}
