package com.payu.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.payu.base.listeners.BaseTransactionListener
import com.payu.base.models.BaseConfig
import com.payu.base.models.CustomNote
import com.payu.base.models.InternalConfig
import com.payu.base.models.OrderDetails
import com.payu.base.models.PayUBeneficiaryDetail
import com.payu.base.models.PayUBillingCycle
import com.payu.base.models.PayUPaymentParams
import com.payu.base.models.PayUSIParams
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
import com.payu.ui.CheckoutTestSupport.tapText
import com.payu.ui.CheckoutTestSupport.texts
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.view.activities.CheckoutActivity
import org.junit.After
import org.junit.Before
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
import java.util.Locale

/**
 * The checkout screen: header, order summary, fees, offers, mandates,
 * cancel, steps of the api layer, results, network and session timeout, run as the payer and the
 * merchant see them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class CheckoutJobsTest {

    /**
     * InternalConfig is process-wide and the activities of these tests are never destroyed (whose
     * onDestroy drops the offers): each test starts, and leaves, with no offer, EMI or selection
     * of an earlier checkout, and no message bar of one.
     */
    @Before
    @After
    fun forgetEarlierCheckouts() {
        InternalConfig.userSelectedOfferInfo = null
        InternalConfig.selectedOfferInfo = null
        InternalConfig.emiOfferInfo = null
        InternalConfig.interestCharged = null
        InternalConfig.isPaymentOptionSelected = false
        ViewUtils.dismissSnackBar()
    }

    // ---- helpers ----

    private fun textOf(activity: Activity, id: Int): String =
        activity.findViewById<TextView>(id).text.toString()

    /** The bottom sheets on screen, newest last. */
    private fun sheets(): List<Dialog> =
        ShadowDialog.getShownDialogs().filter { it.isShowing && it is BottomSheetDialog }

    private fun tapText(dialog: Dialog, text: String) = tapText(dialog.window!!.decorView, text)

    private fun tapText(activity: Activity, text: String) = tapText(activity.window.decorView, text)

    /** Taps [button] in the list row that shows [rowText] (e.g. an offer's "Use offer"). */
    private fun tapInRowOf(dialog: Dialog, rowText: String, button: String) {
        var row: View? = find(dialog.window!!.decorView, rowText) ?: throw AssertionError("no \"$rowText\" in ${texts(dialog)}")
        while (row != null && (row !is ViewGroup || find(row, button) == null)) row = row.parent as? View
        tap(find(row ?: throw AssertionError("no \"$button\" by \"$rowText\""), button)!!)
        idle()
    }

    /** The payer opens the merchant-promoted "Amazon Pay" row of L1: its "Pay by" sheet. */
    private fun openAmazonPaySheet(checkout: CheckoutActivity): Dialog {
        tapText(checkout, "Amazon Pay")
        val sheet = sheets().last()
        assertTrue(texts(sheet).toString(), texts(sheet).contains("Pay by Amazon Pay"))
        return sheet
    }

    /** The header icon's order summary. */
    private fun orderDetails(checkout: CheckoutActivity): List<String> {
        tap(checkout.findViewById(R.id.ivOrderDetails))
        idle()
        return texts(sheets().last())
    }

    private fun setOnline(online: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setDefaultNetworkActive(online)
    }

    private fun mandate(preAuth: Boolean = false, freeTrial: Boolean = false) = PayUSIParams().apply {
        billingAmount = "499.00"
        billingCycle = PayUBillingCycle.MONTHLY
        billingInterval = 1
        paymentStartDate = "2027-01-05"
        paymentEndDate = "2028-01-05"
        isPreAuthTxn = preAuth
        isFreeTrial = freeTrial
    }

    private fun mandateParams(si: PayUSIParams) = params().apply { payUSIParams = si }

    // ---- header and branding ----

    /** The header shows "Pay <merchant>", the amount, the merchant's colours and logo. */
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

    /** Rules: a long name is cut at 25, the logo needs showMerchantLogo, a light colour gets dark text. */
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

    /** On a device whose locale writes a decimal comma, the header amount reads the same. */
    @Test
    fun headerAmountReadsTheSameInACommaDecimalLocale() {
        val deviceLocale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            assertEquals("₹1,250", textOf(startCheckout(), R.id.tv_amount))
        } finally {
            Locale.setDefault(deviceLocale)
        }
    }

    // ---- order details ----

    /** The header icon opens the amount breakup with the txn id, subtotal and cart items. */
    @Test
    fun orderDetailsIconOpensTheAmountBreakup() {
        val cfg = config().apply {
            cartDetails = arrayListOf(
                OrderDetails().apply { key = "Basmati rice 5 kg"; value = "₹850" },
                OrderDetails().apply { key = "Garam masala 200 g"; value = "₹400" }
            )
        }
        val sheet = orderDetails(startCheckout(backend(config = cfg)))

        assertTrue(sheet.toString(), sheet.containsAll(listOf("Txn ID: MB1001", "Subtotal", "₹1250.00")))
        assertTrue(sheet.toString(), sheet.containsAll(listOf("Basmati rice 5 kg", "₹850", "Garam masala 200 g", "₹400")))
        // Nothing is chosen yet: no fee and no discount rows.
        assertFalse(sheet.toString(), sheet.contains("Convenience fee") || sheet.contains("Instant discount"))
    }

    // ---- convenience fee ----

    /** Picking a bank adds its fee and GST to the header amount and to the order summary. */
    @Test
    fun pickingABankAddsItsConvenienceFee() {
        val checkout = startCheckout()
        tapText(checkout, "Net Banking")
        tapText(checkout, "HDFC")

        // Net banking: ₹12 + 18% GST (₹2.16) on ₹1,250.
        assertEquals("₹1,264.16", textOf(checkout, R.id.tv_amount))
        val summary = orderDetails(checkout)
        assertTrue(summary.toString(), summary.containsAll(listOf("Convenience fee", "₹12.00", "GST on convenience fee")))
        assertTrue(summary.toString(), summary.contains("₹2.16(18.0%)"))
    }

    /** Rule: closing the "Pay by" sheet without paying takes its fee off the header again. */
    @Test
    fun closingThePayBySheetDropsItsFee() {
        val checkout = startCheckout()
        val sheet = openAmazonPaySheet(checkout)
        // Wallet: 1% (₹12.50) + 18% GST (₹2.25).
        assertEquals("₹1,264.75", textOf(checkout, R.id.tv_amount))

        sheet.cancel()
        idle()
        assertEquals("₹1,250", textOf(checkout, R.id.tv_amount))
    }

    // ---- offers ----

    /** An offer picked in the offers sheet narrows the options, discounts the amount and is paid with. */
    @Test
    fun offerFromTheOffersSheetIsAppliedAndPaid() {
        val listener = RecordingListener()
        val checkout = startCheckout(listener = listener)
        tapText(checkout, "View offers")
        tapInRowOf(sheets().last(), "Flat ₹75 off with ICICI Bank Net Banking", "Use offer")

        val l1 = texts(checkout)
        assertTrue(l1.toString(), l1.containsAll(listOf("Flat ₹75 off with ICICI Bank Net Banking", "Remove", "Net Banking")))
        assertFalse(l1.toString(), l1.contains("Wallets"))
        tapText(checkout, "Net Banking")
        tapText(checkout, "ICICI")
        // ₹1,250 - ₹75 = ₹1,175, plus the ₹12 + ₹2.16 fee.
        assertEquals("₹1,189.16", textOf(checkout, R.id.tv_amount))
        val summary = orderDetails(checkout)
        assertTrue(summary.toString(), summary.containsAll(listOf("Instant discount", "₹75.00")))
        sheets().last().cancel()
        idle()

        tapText(sheets().last(), "Proceed")
        val call = listener.calls.single()
        assertTrue(call, call.contains("\"discount\":\"75.00\"") && call.contains("\"offer_key\":\"ICIBNB75@104\""))
    }

    /** The product-offers tab lists a SKU offer under its product and price, not as a payment offer to use. */
    @Test
    fun productOffersTabShowsTheProductAndItsPrice() {
        val checkout = startCheckout()
        tapText(checkout, "View offers")
        tapText(sheets().last(), "Product offers")

        val sheet = texts(sheets().last())
        assertTrue(sheet.toString(), sheet.containsAll(listOf("Premium Dry Fruit Box 500 g", "₹899")))
        assertFalse(sheet.toString(), sheet.contains("Use offer"))
    }

    /** Rule: with an offer, the fee shown is the fee charged (1% of the order amount, before the discount). */
    @Test
    fun offerPaymentIsChargedTheFeeShown() {
        val listener = RecordingListener()
        val checkout = startCheckout(listener = listener)
        tapText(checkout, "View offers")
        tapInRowOf(sheets().last(), "Flat ₹40 off with PhonePe Wallet", "Use offer")
        tapText(checkout, "Wallets")
        tapText(checkout, "PhonePe")
        // ₹1,250 - ₹40, plus ₹12.50 + ₹2.25 GST.
        assertEquals("₹1,224.75", textOf(checkout, R.id.tv_amount))
        tapText(checkout, "Proceed to pay")

        val call = listener.calls.single()
        assertTrue(call, call.contains("\"additional_charges\":\"14.75\"") && call.contains("\"net_amount_debit\":\"1224.75\""))
    }

    /** Rule: "Remove" drops the offer and brings all options back. */
    @Test
    fun removingTheOfferRestoresAllOptions() {
        val checkout = startCheckout()
        tapText(checkout, "View offers")
        tapInRowOf(sheets().last(), "Flat ₹40 off with PhonePe Wallet", "Use offer")
        assertFalse(texts(checkout).contains("Net Banking"))

        tapText(checkout, "Remove")
        val l1 = texts(checkout)
        assertTrue(l1.toString(), l1.containsAll(listOf("Net Banking", "Wallets", "UPI", "View offers")))
        assertFalse(l1.toString(), l1.contains("Flat ₹40 off with PhonePe Wallet"))
    }

    /**
     * Rule: the server refuses an offer the order is too small for; the payer is told and pays the full amount.
     */
    @Test
    fun offerBelowItsMinimumOrderIsRefused() {
        val checkout = startCheckout(backend(params(amount = "800.00")))
        tapText(checkout, "View offers")
        tapInRowOf(sheets().last(), "Flat ₹75 off with ICICI Bank Net Banking", "Use offer")
        tapText(checkout, "Net Banking")
        tapText(checkout, "ICICI")

        assertTrue(texts(checkout).toString(), texts(checkout).contains("This offer needs a minimum order of ₹1000.00"))
        // ₹800 + ₹12 + ₹2.16, no discount.
        assertEquals("₹814.16", textOf(checkout, R.id.tv_amount))
    }

    // ---- mandates (SI) ----

    /** A mandate payment shows the merchant's note on L1 and the mandate terms in the order summary. */
    @Test
    fun mandateShowsItsNoteAndTermsInTheSummary() {
        val cfg = config().apply {
            customNoteDetails = arrayListOf(CustomNote().apply { custom_note = "₹499 is debited on the 5th of every month" })
        }
        val checkout = startCheckout(backend(mandateParams(mandate()), cfg))
        assertTrue(texts(checkout).toString(), texts(checkout).contains("₹499 is debited on the 5th of every month"))

        val summary = orderDetails(checkout)
        assertTrue(summary.toString(), summary.containsAll(listOf("Mandate details", "₹499.00", "05/01/2027", "05/01/2028")))
    }

    /** Rule: with a free trial the payer is shown and charged the trial amount of the mode (eNACH: ₹1) and its fee. */
    @Test
    fun freeTrialMandateChargesTheTrialAmount() {
        val listener = RecordingListener()
        val trial = mandate(freeTrial = true).apply {
            beneficiaryDetail = PayUBeneficiaryDetail().apply {
                beneficiaryName = "Ananya Rao"; beneficiaryAccountNumber = "50100234567812"; beneficiaryIfsc = "HDFC0000240"
            }
        }
        val checkout = startCheckout(backend(mandateParams(trial)), listener)
        tapText(checkout, "Net Banking")
        assertEquals("₹1", textOf(checkout, R.id.tv_amount))

        tapText(checkout, "HDFC")
        // eNACH fee: ₹5 + 18% GST.
        assertEquals("₹6.90", textOf(checkout, R.id.tv_amount))
        tapText(sheets().last(), "Proceed")
        val call = listener.calls.single()
        assertTrue(call, call.contains("\"amount\":\"1.00\"") && call.contains("\"net_amount_debit\":\"6.90\""))
    }

    /**
     * Rule: a pre-auth mandate shows its terms (amount up to, validity) before the bank is
     * used, for a popular bank and a bank of the list alike; its Proceed goes on with that bank.
     */
    @Test
    fun preAuthMandateShowsTheMandateSheetFirst() {
        val checkout = startCheckout(backend(mandateParams(mandate(preAuth = true))))
        tapText(checkout, "Net Banking")
        tapText(checkout, "HDFC")
        assertEquals(listOf("Mandate details"), sheets().map { texts(it).first() })
        sheets().single().cancel()
        idle()

        tapText(checkout, "Bank of Baroda")
        val mandateSheet = sheets().single()
        assertTrue(texts(mandateSheet).toString(),
            texts(mandateSheet).containsAll(listOf("Mandate details", "Up to ₹1,250", "05 Jan 2027 to 05 Jan 2028")))
        tapText(mandateSheet, "Proceed")
        assertTrue(texts(checkout).toString(), texts(checkout).contains("Bank of Baroda account number"))
    }

    // ---- cancel ----

    /** Back asks first; "Yes, cancel" tells the merchant onPaymentCancel(false) and closes. */
    @Test
    fun backAsksThenCancels() {
        val listener = RecordingListener()
        val checkout = startCheckout(listener = listener)
        checkout.onBackPressed()
        idle()

        val sheet = sheets().last()
        assertTrue(texts(sheet).toString(), texts(sheet).contains("Cancel payment?"))
        tapText(sheet, "Yes, cancel")
        assertEquals(listOf("cancel:false"), listener.calls)
        assertTrue(checkout.isFinishing)
    }

    /** "No" keeps the payment open and tells the merchant nothing. */
    @Test
    fun noOnTheCancelSheetKeepsThePayment() {
        val listener = RecordingListener()
        val checkout = startCheckout(listener = listener)
        checkout.onBackPressed()
        idle()
        tapText(sheets().last(), "No")

        assertEquals(emptyList<Dialog>(), sheets())
        assertEquals(emptyList<String>(), listener.calls)
        assertFalse(checkout.isFinishing)
        assertTrue(texts(checkout).contains("Net Banking"))
    }

    /** With showExitConfirmationOnCheckoutScreen off, the header's back arrow cancels at once. */
    @Test
    fun withoutConfirmationBackCancelsAtOnce() {
        val listener = RecordingListener()
        val checkout = startCheckout(backend(config = config(exitConfirmation = false)), listener)
        tap(checkout.findViewById(R.id.payu_header_left_arrow))
        idle()

        assertEquals(listOf("cancel:false"), listener.calls)
        assertTrue(checkout.isFinishing)
    }

    // ---- steps supplied by the api layer ----

    /** A bank page that the api layer hosts in the checkout. */
    class BankPage : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            TextView(inflater.context).apply { text = "Bank page: approve ₹1,250" }
    }

    /**
     * The api layer's part in those steps: its payment step is a screen (a bank page) it asks the
     * UI to host; back on that page cancels the started transaction, as the api layer decides.
     */
    class BankPageBackend(params: PayUPaymentParams, config: BaseConfig) :
        LocalPaymentBackend(RuntimeEnvironment.getApplication(), params, config) {
        private var transactionListener: BaseTransactionListener? = null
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
            transactionListener?.onPaymentCancel()
        }
    }

    /** The api layer's step is shown in the checkout; back on it goes to the api layer. */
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
        assertEquals(listOf("cancel:true"), listener.calls)
        assertTrue(checkout.isFinishing)
    }

    // ---- results, retry ----

    /** An unpaid payment reaches the merchant as onPaymentFailure with the response; checkout closes. */
    @Test
    fun failedPaymentReachesTheMerchant() {
        val listener = RecordingListener()
        val checkout = startCheckout(listener = listener)
        tapText(openAmazonPaySheet(checkout), "Pay by Amazon Pay")

        val call = listener.calls.single()
        assertTrue(call, call.startsWith("failure:"))
        assertTrue(call, call.contains("\"status\":\"failure\"") && call.contains("\"txnid\":\"MB1001\""))
        assertTrue(checkout.isFinishing)
        // The ended payment stops the session clock: no timeout follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1000))
        assertEquals(1, listener.calls.size)
    }

    /** A paid payment reaches the merchant as onPaymentSuccess. */
    @Test
    fun paidPaymentReachesTheMerchant() {
        val listener = RecordingListener()
        val checkout = startCheckout(PaidBackend(params(), config()), listener)
        tapText(openAmazonPaySheet(checkout), "Pay by Amazon Pay")

        val call = listener.calls.single()
        assertTrue(call, call.startsWith("success:") && call.contains("\"status\":\"success\""))
        assertTrue(checkout.isFinishing)
    }

    // ---- hash requests ----

    /** The payment's hash is asked of the merchant; a payment without one is refused. */
    @Test
    fun paymentWithoutTheMerchantsHashIsRefused() {
        val listener = RecordingListener().apply { hashValue = null }
        val checkout = startCheckout(PaidBackend(params(), config()), listener)
        tapText(openAmazonPaySheet(checkout), "Pay by Amazon Pay")

        assertEquals(listOf("payment_hash"), listener.hashes)
        val call = listener.calls.single()
        assertTrue(call, call.startsWith("failure:") && call.contains("payment_hash is missing or empty"))
    }

    /** A merchant that doesn't answer the hash request within 10 seconds hears a timeout. */
    @Test
    fun unansweredHashRequestTimesOut() {
        val listener = RecordingListener().apply { answersHashes = false }
        val checkout = startCheckout(PaidBackend(params(), config()), listener)
        tapText(openAmazonPaySheet(checkout), "Pay by Amazon Pay")
        assertTrue(listener.calls.isEmpty())

        // HashManager's timer runs on real time.
        Thread.sleep(10_000)
        val deadline = System.currentTimeMillis() + 10_000
        while (listener.calls.isEmpty() && System.currentTimeMillis() < deadline) { Thread.sleep(100); idle() }
        assertEquals(listOf("error:5408"), listener.calls)
        // The timeout ends the payment as an error does: the checkout closes.
        assertTrue(checkout.isFinishing)
    }

    /** The api layer's part of a retry: the bank declined, and the payer may pick another option. */
    class RetryBackend(params: PayUPaymentParams, config: BaseConfig) :
        LocalPaymentBackend(RuntimeEnvironment.getApplication(), params, config) {
        private var transactionListener: BaseTransactionListener? = null
        override fun connectListener(activity: Activity, listener: BaseTransactionListener) {
            super.connectListener(activity, listener)
            transactionListener = listener
        }
        override fun updatePaymentState(paymentModel: PaymentModel, toolbarInfo: PayuToolbar?) {
            Handler(Looper.getMainLooper()).post { transactionListener?.loadRetryPaymentOption() }
        }
    }

    /** Retry: a declined payment the api layer lets retry shows the options again with a message. */
    @Test
    fun retryShowsTheOptionsAgainWithTheFailure() {
        val listener = RecordingListener()
        val checkout = startCheckout(RetryBackend(params(), config()), listener)
        tapText(openAmazonPaySheet(checkout), "Pay by Amazon Pay")

        val screen = texts(checkout)
        assertTrue(screen.toString(), screen.containsAll(listOf("Your payment failed. Please try again.", "Net Banking", "Wallets")))
        assertEquals(emptyList<String>(), listener.calls)
        assertFalse(checkout.isFinishing)
    }

    // ---- no network ----

    /** Pay while offline closes the sheet and says so; back online the message goes. */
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

    // ---- session timeout ----

    /** L1 counts the session down; at 0 the merchant gets onError(408) and checkout closes. */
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

    // ---- device info after the payment ----

    /** The api layer with the device-info switch on; it records the device-info calls it gets. */
    class DeviceInfoBackend(params: PayUPaymentParams, config: BaseConfig) :
        LocalPaymentBackend(RuntimeEnvironment.getApplication(), params, config) {
        val deviceInfoFor = ArrayList<String>()
        override fun fetchConfig() {
            super.fetchConfig()
            InternalConfig.isDeviceIdApiEnabled = true
        }
        override fun callDeviceInfoApi(payuEncodedId: String, token: String) {
            deviceInfoFor.add(payuEncodedId)
        }
    }

    /** After the payment the device info goes to the api layer with that payment's id. */
    @Test
    fun deviceInfoIsSentForThePayment() {
        val listener = RecordingListener()
        val apiLayer = DeviceInfoBackend(params(), config())
        val checkout = startCheckout(apiLayer, listener)
        tapText(openAmazonPaySheet(checkout), "Pay by Amazon Pay")

        val id = Regex("\"mihpayid\":\"(\\d+)\"").find(listener.calls.single())!!.groupValues[1]
        assertEquals(listOf(id), apiLayer.deviceInfoFor)
    }
}
