package com.payu.ui

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.payu.base.models.BaseConfig
import com.payu.base.models.ErrorResponse
import com.payu.base.models.PayUPaymentParams
import com.payu.base.models.PaymentModel
import com.payu.stubs.backend.LocalPaymentBackend
import com.payu.ui.model.listeners.PayUCheckoutProListener
import com.payu.ui.model.listeners.PayUHashGenerationListener
import com.payu.ui.model.utils.MultipleClickHandler
import com.payu.ui.view.activities.CheckoutActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Test helpers: the merchant's part (params, config, listener) and reading what a screen shows. */
object CheckoutTestSupport {

    fun params(amount: String = "1250.00", phone: String = "9876543210"): PayUPaymentParams =
        PayUPaymentParams.Builder()
            .setKey("mbz_merchant").setTransactionId("MB1001").setAmount(amount)
            .setEmail("ananya.rao@example.com").setPhone(phone)
            .setUserCredential("mbz_merchant:ananya.rao@example.com").setIsProduction(false)
            .build()

    fun config(qrScan: Boolean = false, exitConfirmation: Boolean = true): BaseConfig = BaseConfig().apply {
        merchantName = "Masala Bazaar"
        primaryColor = "#B23A48"
        showExitConfirmationOnCheckoutScreen = exitConfirmation
        isQrScan = qrScan
    }

    fun backend(params: PayUPaymentParams = params(), config: BaseConfig = config()) =
        LocalPaymentBackend(RuntimeEnvironment.getApplication(), params, config)

    /** The backend with the billing switched to paid: only tests may do this. */
    class PaidBackend(params: PayUPaymentParams, config: BaseConfig) :
        LocalPaymentBackend(RuntimeEnvironment.getApplication(), params, config) {
        override fun paymentCompleted(paymentModel: PaymentModel): Boolean = true
    }

    /** The merchant's listener: records each callback and answers hash requests. */
    class RecordingListener : PayUCheckoutProListener {
        val calls = ArrayList<String>()
        /** The names of the hashes asked for; each is answered with hashValue. */
        val hashes = ArrayList<String>()
        var hashValue: String? = "0f3c9a"
        var answersHashes = true
        override fun onPaymentSuccess(response: Any) { calls.add("success:$response") }
        override fun onPaymentFailure(response: Any) { calls.add("failure:$response") }
        override fun onPaymentCancel(isTxnInitiated: Boolean) { calls.add("cancel:$isTxnInitiated") }
        override fun onError(errorResponse: ErrorResponse) { calls.add("error:${errorResponse.errorCode}") }
        override fun generateHash(map: HashMap<String, String>, hashGenerationListener: PayUHashGenerationListener) {
            hashes.add(map["hashName"]!!)
            if (!answersHashes) return
            val answer = HashMap<String, String>()
            hashValue?.let { answer[map["hashName"]!!] = it }
            hashGenerationListener.onHashGenerated(answer)
        }
        override fun setWebViewProperties(webView: WebView?, bank: Any?) { calls.add("webview") }
    }

    /** Runs what the main thread has queued, including what is posted with a short delay. */
    /**
     * Starts a payment from a plain activity (no quick pay) and returns the open checkout with its
     * first screen loaded, as the payer sees it.
     */
    fun startCheckout(
        apiLayer: LocalPaymentBackend = backend(),
        listener: RecordingListener = RecordingListener()
    ): CheckoutActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        SdkUiInitializer.startPayment(host, apiLayer, listener)
        idle()
        val started = shadowOf(host).nextStartedActivityForResult
        val checkout = Robolectric.buildActivity(CheckoutActivity::class.java, started.intent).setup().get()
        idle()
        return checkout
    }

    fun idle() {
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) }
    }

    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    fun texts(dialog: Dialog): List<String> = texts(dialog.window!!.decorView)

    /** The texts a user sees: every shown TextView (buttons too), in layout order. */
    fun texts(view: View): List<String> {
        val texts = ArrayList<String>()
        if (!view.isShown) return texts
        if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) texts.addAll(texts(view.getChildAt(i)))
        }
        return texts
    }

    fun find(view: View, text: String): View? {
        if (view is TextView && view.text.toString().trim().equals(text, ignoreCase = true) && view.isShown) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) find(view.getChildAt(i), text)?.let { return it }
        }
        return null
    }

    /**
     * Taps a text the way a user does: the click goes to its nearest clickable parent. The app
     * drops a tap that comes within a second (real time) of the last one; a payer's taps are
     * further apart, so that guard is reset first.
     */
    fun tap(view: View) {
        MultipleClickHandler::class.java.getDeclaredField("elapsedLastClickTime")
            .apply { isAccessible = true }.setLong(null, 0L)
        var clickable: View? = view
        while (clickable != null && !clickable.isClickable) clickable = clickable.parent as? View
        (clickable ?: view).performClick()
    }

    /** Taps the text [text] under [root] and runs what the tap sets off. */
    fun tapText(root: View, text: String) {
        tap(find(root, text) ?: throw AssertionError("no \"$text\" in ${texts(root)}"))
        idle()
    }

    /** Types like a keyboard: one character at a time, each followed by what it sets off. */
    fun type(field: EditText, text: String) {
        if (!field.isShown) throw AssertionError("the field ${field.resources.getResourceEntryName(field.id)} is not shown")
        field.requestFocus()
        for (c in text) {
            field.append(c.toString())
            idle()
        }
    }
}
