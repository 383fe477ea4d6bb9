package com.payu.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.payu.base.listeners.BaseTransactionListener
import com.payu.base.models.BaseConfig
import com.payu.base.models.OrderDetails
import com.payu.base.models.PayUPaymentParams
import com.payu.base.models.PaymentModel
import com.payu.base.models.PayuToolbar
import com.payu.stubs.backend.LocalPaymentBackend
import com.payu.ui.CheckoutTestSupport.PaidBackend
import com.payu.ui.CheckoutTestSupport.RecordingListener
import com.payu.ui.CheckoutTestSupport.backend
import com.payu.ui.CheckoutTestSupport.config
import com.payu.ui.CheckoutTestSupport.find
import com.payu.ui.CheckoutTestSupport.idle
import com.payu.ui.CheckoutTestSupport.params
import com.payu.ui.CheckoutTestSupport.startCheckout
import com.payu.ui.CheckoutTestSupport.tap
import com.payu.ui.CheckoutTestSupport.texts
import com.payu.ui.view.activities.CheckoutActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Jobs 4-7, 27, 29-35 of the checkout screen (header, order summary, fees, offers, mandates,
 * cancel, api-layer steps, results, hash, network, timeout), run as the payer and the merchant
 * see them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class CheckoutJobsTest {

    // ---- helpers ----

    private fun textOf(activity: Activity, id: Int): String =
        activity.findViewById<TextView>(id).text.toString()

    private fun latestSheet(): Dialog = ShadowDialog.getLatestDialog()

    private fun tapText(dialog: Dialog, text: String) {
        tap(find(dialog.window!!.decorView, text) ?: throw AssertionError("no \"$text\" in ${texts(dialog)}"))
        idle()
    }

    private fun tapText(activity: Activity, text: String) {
        tap(find(activity.window.decorView, text) ?: throw AssertionError("no \"$text\" in ${texts(activity)}"))
        idle()
    }

    /** The payer opens the merchant-promoted "Amazon Pay" row of L1: its "Pay by" sheet. */
    private fun openAmazonPaySheet(checkout: CheckoutActivity): Dialog {
        tapText(checkout, "Amazon Pay")
        val sheet = latestSheet()
        assertTrue(texts(sheet).toString(), texts(sheet).contains("Pay by Amazon Pay"))
        return sheet
    }

    private fun setOnline(online: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setDefaultNetworkActive(online)
    }

    // ---- job 4: header and branding ----

    /** Job 4: the header shows "Pay <merchant>", the amount, the merchant's colours and logo. */
    @Test
    fun headerShowsMerchantAmountColoursAndLogo() {
        val cfg = config().apply {
            primaryColorDark = "#7A1F2B"
            showMerchantLogo = true
            merchantLogoUrl = "https://www.example.com/masala-bazaar/logo.png"
        }
        val checkout = startCheckout(backend(config = cfg))

        assertEquals("Pay Masala Bazaar", textOf(checkout, R.id.tv_pay_text))
        assertEquals("₹1,250", textOf(checkout, R.id.tv_amount))
        // A dark primary colour gets white header text; the dark colour tints the status bar.
        assertEquals(Color.WHITE, checkout.findViewById<TextView>(R.id.tv_amount).currentTextColor)
        assertEquals(Color.parseColor("#7A1F2B"), checkout.window.statusBarColor)
        assertTrue(checkout.findViewById<View>(R.id.cvMerchantLogo).isShown)
        assertNotNull(checkout.findViewById<ImageView>(R.id.img_merchant_logo).drawable)
    }

    /** Job 4, rules: a long name is cut, the logo needs showMerchantLogo, a light colour gets dark text. */
    @Test
    fun headerCutsLongNamesAndHonoursTheLogoSwitch() {
        val cfg = config().apply {
            merchantName = "Masala Bazaar Gourmet Spices and Dry Fruits"
            primaryColor = "#F4D35E"
            merchantLogoUrl = "https://www.example.com/masala-bazaar/logo.png"
        }
        val checkout = startCheckout(backend(config = cfg))

        assertEquals("Pay Masala Bazaar Gourmet Spi", textOf(checkout, R.id.tv_pay_text))
        assertEquals(Color.BLACK, checkout.findViewById<TextView>(R.id.tv_amount).currentTextColor)
        assertFalse(checkout.findViewById<View>(R.id.cvMerchantLogo).isShown)
    }

    // ---- job 5: order details ----

    /** Job 5: the header icon opens the amount breakup with the txn id, subtotal and cart items. */
    @Test
    fun orderDetailsIconOpensTheAmountBreakup() {
        val cfg = config().apply {
            cartDetails = arrayListOf(
                OrderDetails().apply { key = "Basmati rice 5 kg"; value = "₹850" },
                OrderDetails().apply { key = "Garam masala 200 g"; value = "₹400" }
            )
        }
        val checkout = startCheckout(backend(config = cfg))
        tap(checkout.findViewById(R.id.ivOrderDetails))
        idle()

        val sheet = texts(latestSheet())
        assertTrue(sheet.toString(), sheet.contains("Txn ID: MB1001"))
        assertTrue(sheet.toString(), sheet.contains("₹1250.00"))
        assertTrue(sheet.toString(), sheet.containsAll(listOf("Basmati rice 5 kg", "₹850", "Garam masala 200 g")))
        // Nothing is chosen yet, so no fee rows.
        assertFalse(sheet.toString(), sheet.contains("Convenience fee"))
    }

    // ---- job 29: cancel ----

    /** Job 29: back asks first; "Yes, cancel" tells the merchant onPaymentCancel(false) and closes. */
    @Test
    fun backAsksThenCancels() {
        val listener = RecordingListener()
        val checkout = startCheckout(listener = listener)
        checkout.onBackPressed()
        idle()

        val sheet = latestSheet()
        assertTrue(texts(sheet).toString(), texts(sheet).contains("Cancel payment?"))
        tapText(sheet, "Yes, cancel")
        assertEquals(listOf("cancel:false"), listener.calls)
        assertTrue(checkout.isFinishing)
    }

    /** Job 29: "No" keeps the payment open and tells the merchant nothing. */
    @Test
    fun noOnTheCancelSheetKeepsThePayment() {
        val listener = RecordingListener()
        val checkout = startCheckout(listener = listener)
        checkout.onBackPressed()
        idle()
        tapText(latestSheet(), "No")

        assertFalse(latestSheet().isShowing)
        assertEquals(emptyList<String>(), listener.calls)
        assertFalse(checkout.isFinishing)
        assertTrue(texts(checkout).contains("Net Banking"))
    }

    /** Job 29: with showExitConfirmationOnCheckoutScreen off, back cancels at once. */
    @Test
    fun withoutConfirmationBackCancelsAtOnce() {
        val listener = RecordingListener()
        val checkout = startCheckout(backend(config = config(exitConfirmation = false)), listener)
        checkout.onBackPressed()
        idle()

        assertEquals(listOf("cancel:false"), listener.calls)
        assertTrue(checkout.isFinishing)
    }

    // ---- job 31: results ----

    /** Job 31: an unpaid payment reaches the merchant as onPaymentFailure with the response; checkout closes. */
    @Test
    fun failedPaymentReachesTheMerchant() {
        val listener = RecordingListener()
        val checkout = startCheckout(listener = listener)
        tapText(openAmazonPaySheet(checkout), "Pay by Amazon Pay")

        val call = listener.calls.single()
        assertTrue(call, call.startsWith("failure:"))
        assertTrue(call, call.contains("\"status\":\"failure\""))
        assertTrue(call, call.contains("MB1001") && call.contains("AMZPAY"))
        assertTrue(checkout.isFinishing)
        // The ended payment stops the session clock: no timeout follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1000))
        assertEquals(1, listener.calls.size)
    }

    /** Job 31: a paid payment reaches the merchant as onPaymentSuccess. */
    @Test
    fun paidPaymentReachesTheMerchant() {
        val listener = RecordingListener()
        val checkout = startCheckout(PaidBackend(params(), config()), listener)
        tapText(openAmazonPaySheet(checkout), "Pay by Amazon Pay")

        val call = listener.calls.single()
        assertTrue(call, call.startsWith("success:") && call.contains("captured"))
        assertTrue(checkout.isFinishing)
    }

    // ---- job 33: no network ----

    /** Job 33: Pay while offline closes the sheet and says so; back online the message goes. */
    @Test
    fun payWhileOfflineShowsNoInternetUntilTheNetworkReturns() {
        val listener = RecordingListener()
        val checkout = startCheckout(listener = listener)
        val sheet = openAmazonPaySheet(checkout)
        setOnline(false)
        try {
            tapText(sheet, "Pay by Amazon Pay")
            assertFalse(sheet.isShowing)
            assertTrue(texts(checkout).toString(), texts(checkout).contains("No internet connection"))
            assertEquals(emptyList<String>(), listener.calls)

            setOnline(true)
            checkout.applicationContext.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
            idle()
            assertFalse(texts(checkout).toString(), texts(checkout).contains("No internet connection"))
        } finally {
            setOnline(true)
        }
    }

    // ---- job 34: session timeout ----

    /** Job 34: L1 counts the session down; at 0 the merchant gets onError(408) and checkout closes. */
    @Test
    fun sessionTimesOutWithError408() {
        val listener = RecordingListener()
        val checkout = startCheckout(listener = listener)
        assertTrue(texts(checkout).toString(), texts(checkout).any { it.startsWith("Time out in 14:5") })

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(900))
        idle()
        assertEquals(listOf("error:408"), listener.calls)
        assertTrue(checkout.isFinishing)
    }

    // ---- job 30: steps supplied by the api layer ----

    /** A bank page the api layer hosts in the checkout (its own screen). */
    class BankPage : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            TextView(inflater.context).apply { text = "Bank page: approve ₹1,250" }
    }

    /** The api layer's part in job 30: its payment step is a screen (the bank page) it asks the UI to host. */
    class BankPageBackend(params: PayUPaymentParams, config: BaseConfig) :
        LocalPaymentBackend(RuntimeEnvironment.getApplication(), params, config) {
        var transactionListener: BaseTransactionListener? = null
        val page = BankPage()
        val backPresses = ArrayList<Fragment>()
        override fun connectListener(activity: Activity, listener: BaseTransactionListener) {
            super.connectListener(activity, listener)
            transactionListener = listener
        }
        override fun updatePaymentState(paymentModel: PaymentModel, toolbarInfo: PayuToolbar?) {
            transactionListener?.loadNextState(page)
        }
        override fun onBackPressed(fragment: Fragment) {
            backPresses.add(fragment)
            super.onBackPressed(fragment)
        }
    }

    /** Job 30: the api layer's step is shown in the checkout; back on it goes to the api layer. */
    @Test
    fun apiLayerStepIsHostedAndGetsTheBackPress() {
        val listener = RecordingListener()
        val apiLayer = BankPageBackend(params(), config())
        val checkout = startCheckout(apiLayer, listener)
        tapText(openAmazonPaySheet(checkout), "Pay by Amazon Pay")

        assertTrue(texts(checkout).toString(), texts(checkout).contains("Bank page: approve ₹1,250"))
        assertTrue(checkout.findViewById<View>(R.id.dynamic_fragment).isShown)
        checkout.onBackPressed()
        idle()
        assertEquals(listOf<Fragment>(apiLayer.page), apiLayer.backPresses)
        assertEquals(emptyList<String>(), listener.calls)
    }

    @Test
    fun debugProbe() {
        val checkout = startCheckout()
        println("L1: " + texts(checkout))
        tapText(checkout, "Amazon Pay")
        for (d in ShadowDialog.getShownDialogs()) println("DIALOG ${d.javaClass.name} showing=${d.isShowing} texts=${texts(d)}")
        println("FRAGS: " + checkout.supportFragmentManager.fragments.map { it.javaClass.simpleName + ":" + it.tag })
        println("L1 after: " + texts(checkout))
        tapText(checkout, "Net Banking")
        println("NB: " + texts(checkout))
        tapText(checkout, "HDFC Bank")
        println("NB after HDFC: " + texts(checkout))
        for (d in ShadowDialog.getShownDialogs()) println("DIALOG2 ${d.javaClass.name} showing=${d.isShowing} texts=${texts(d)}")
    }
}
