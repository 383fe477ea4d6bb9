package com.payu.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.payu.base.models.InternalConfig
import com.payu.nfc.PayUNFC
import com.payu.nfc.model.CardDetails
import com.payu.stubs.backend.LocalPaymentBackend
import com.payu.ui.CheckoutTestSupport.PaidBackend
import com.payu.ui.CheckoutTestSupport.RecordingListener
import com.payu.ui.CheckoutTestSupport.backend
import com.payu.ui.CheckoutTestSupport.config
import com.payu.ui.CheckoutTestSupport.idle
import com.payu.ui.CheckoutTestSupport.params
import com.payu.ui.CheckoutTestSupport.startCheckout
import com.payu.ui.CheckoutTestSupport.tap
import com.payu.ui.CheckoutTestSupport.tapText
import com.payu.ui.CheckoutTestSupport.texts
import com.payu.ui.CheckoutTestSupport.type
import com.payu.ui.model.utils.MultipleClickHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Paying with a new card, EMI (bank, tenure, card EMI, cardless), and the card-screen starts of
 * MCP (an international card asks for the currency) and NFC (a read fills the card).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class CardJobsTest {

    /** The card as entered reaches the merchant; the BIN lookup adds the card fee to the header. */
    @Test
    fun newCardPaymentIsReportedToTheMerchant() {
        val listener = RecordingListener()
        val activity = openCardForm(startCheckout(backend(), listener))

        type(activity, R.id.et_add_card, "4160210000000003")
        assertEquals("4160 2100 0000 0003", field(activity, R.id.et_add_card).text.toString())
        // HDFC Bank credit card: 1.5% fee + 18% GST on ₹1,250; its EMI needs ₹3,000, so no EMI row.
        assertTrue(texts(activity).toString(), texts(activity).contains("₹1,272.13"))
        assertFalse(texts(activity).contains("Select installment"))
        type(activity, R.id.etExpiry, "1235")
        assertEquals("12/35", field(activity, R.id.etExpiry).text.toString())
        type(activity, R.id.etCvv, "123")
        // A domestic card is paid without the name on card: its field stays hidden.
        assertFalse(activity.findViewById<View>(R.id.etNameOnCard).isShown)
        pay(activity)

        val response = failureResponse(listener)
        assertEquals("416021XXXXXX0003", response.getString("cardnum"))
        assertEquals("HDFC", response.getString("issuing_bank"))
        assertEquals("1272.13", response.getString("net_amount_debit"))
    }

    /** Paid, with the save-card switch turned off: success, and no card saving asked for. */
    @Test
    fun paidCardWithoutSavingSucceeds() {
        val listener = RecordingListener()
        val config = config().apply { enableSavedCard = true }
        val activity = openCardForm(startCheckout(PaidBackend(params(), config), listener))
        fillCard(activity, "5241930000000006")

        val saveSwitch = activity.findViewById<CompoundButton>(R.id.switchSaveCard)
        assertTrue(saveSwitch.isShown && saveSwitch.isChecked)
        saveSwitch.performClick()
        idle()
        assertTrue(texts(activity).toString(), texts(activity).contains("This card will not be saved"))
        pay(activity)

        assertEquals(listener.calls.toString(), 1, listener.calls.size)
        val call = listener.calls.single()
        assertTrue(call, call.startsWith("success:"))
        val response = JSONObject(call.substringAfter("payuResponse=").substringBeforeLast(", merchantResponse"))
        assertEquals("success", response.getString("status"))
        assertEquals("DC", response.getString("mode"))
        assertFalse(response.has("save_option_requested"))
    }

    /** Rules: a wrong check digit, a scheme the merchant doesn't take and a past expiry keep Pay off. */
    @Test
    fun cardFormRefusesWhatCannotBePaid() {
        val activity = openCardForm(startCheckout())

        fillCard(activity, "4160210000000004")
        assertFalse("wrong check digit", payButton(activity).isEnabled)

        field(activity, R.id.et_add_card).setText("")
        type(activity, R.id.et_add_card, "3530111333302006")
        assertTrue(texts(activity).toString(), texts(activity).contains("JCB cards are not accepted by Masala Bazaar"))
        assertFalse("JCB", payButton(activity).isEnabled)

        field(activity, R.id.et_add_card).setText("")
        type(activity, R.id.et_add_card, "4160210000000003")
        field(activity, R.id.etExpiry).setText("")
        type(activity, R.id.etExpiry, "0120")
        field(activity, R.id.etCvv).setText("")
        type(activity, R.id.etCvv, "123")
        assertTrue(texts(activity).toString(), texts(activity).contains("Enter a valid expiry date"))
        assertFalse("expired", payButton(activity).isEnabled)
    }

    /** With NFC on, a card tapped on the phone fills the card number and expiry of the form. */
    @Test
    fun nfcReadFillsTheCard() {
        val nfcBackend = object : LocalPaymentBackend(RuntimeEnvironment.getApplication(), params(), config()) {
            override fun fetchConfig() {
                super.fetchConfig()
                InternalConfig.isNfcEnabled = true
            }
        }
        val activity = openCardForm(startCheckout(nfcBackend))

        PayUNFC.cardTapped(CardDetails("4160210000000003", "12", "2035"))
        idle()
        assertEquals("4160 2100 0000 0003", field(activity, R.id.et_add_card).text.toString())
        assertEquals("12/35", field(activity, R.id.etExpiry).text.toString())
    }

    /** MCP's start: an international card is paid only with the name on card, then asks for a currency. */
    @Test
    fun internationalCardNeedsTheNameThenOffersCurrencies() {
        val listener = RecordingListener()
        val activity = openCardForm(startCheckout(backend(), listener))
        fillCard(activity, "4012000000000008", name = null)
        assertFalse(payButton(activity).isEnabled)

        type(activity, R.id.etNameOnCard, "John Smith")
        pay(activity)

        val screen = texts(activity)
        assertTrue(screen.toString(), screen.contains("Choose a currency to pay"))
        assertTrue(screen.toString(), screen.any { it.startsWith("USD ") })
        assertEquals(emptyList<String>(), listener.calls)
    }

    /**
     * Bank EMI: EMI → Credit Card → HDFC Bank → card and tenure → Pay sends that tenure;
     * the header shows what is charged (the no-cost discount off, the fee on).
     */
    @Test
    fun creditCardEmiPaysTheChosenTenure() {
        val listener = RecordingListener()
        val activity = startCheckout(backend(params(amount = "12000.00")), listener)
        tapText(activity, "EMI")
        tapText(activity, "Credit Card")
        tapText(activity, "HDFC Bank")
        fillCard(activity, "4160210000000003", name = null)
        assertFalse("no tenure yet", payButton(activity).isEnabled)

        chooseTenure(activity, "x 6 months")
        val screen = texts(activity)
        assertTrue(screen.toString(), screen.contains("₹2,000.00 x 6 months, no interest"))
        assertTrue(screen.toString(), screen.contains("Processing fee of ₹199.00 + GST is charged by HDFC"))
        val header = activity.findViewById<TextView>(R.id.tv_amount).text.toString()
        pay(activity)

        val response = failureResponse(listener)
        assertEquals("EMI", response.getString("mode"))
        assertEquals("HDFC06", response.getString("bankcode"))
        assertEquals(6, response.getInt("emi_tenure"))
        assertEquals(header, response.getString("net_amount_debit"), header.removePrefix("₹").replace(",", ""))
    }

    /** Card EMI on the card form: a card whose bank offers EMI gets the instalment row; the header is what is charged. */
    @Test
    fun cardFormOffersEmiForTheCard() {
        val listener = RecordingListener()
        val activity = openCardForm(startCheckout(backend(params(amount = "12000.00")), listener))
        fillCard(activity, "4160210000000003", name = null)
        assertTrue(texts(activity).toString(), texts(activity).contains("Select installment"))

        chooseTenure(activity, "x 3 months")
        assertTrue(texts(activity).toString(), texts(activity).contains("₹4,000.0 x 3 months @ 15.0% p.a."))
        val header = activity.findViewById<TextView>(R.id.tv_amount).text.toString()
        pay(activity)

        val response = failureResponse(listener)
        assertEquals("HDFC03", response.getString("bankcode"))
        assertEquals(3, response.getInt("emi_tenure"))
        assertEquals(header, response.getString("net_amount_debit"), header.removePrefix("₹").replace(",", ""))
    }

    /** Cardless: the payer's phone is checked with the lender; PAN and tenure, then Pay with that phone. */
    @Test
    fun cardlessEmiPaysWithThePayersPhone() {
        val listener = RecordingListener()
        val activity = startCheckout(backend(params(amount = "12000.00", phone = "9123456781")), listener)
        tapText(activity, "EMI")
        tapText(activity, "Cardless EMI")
        tapText(activity, "Home Credit")
        assertEquals("9123456781", field(activity, R.id.etMobileNumber).text.toString())
        type(activity, R.id.etPanNumber, "ABCDE1234F")
        chooseTenure(activity, "x 3 months")
        pay(activity)

        val response = failureResponse(listener)
        assertEquals("HOMECR03", response.getString("bankcode"))
        assertEquals("9123456781", response.getString("payer_phone"))
    }

    /** Cardless refused: a phone the lender doesn't serve shows why; PAN and Pay stay off. */
    @Test
    fun cardlessEmiRefusesAnIneligiblePhone() {
        val activity = startCheckout(backend(params(amount = "12000.00", phone = "9876543210")))
        tapText(activity, "EMI")
        tapText(activity, "Cardless EMI")
        tapText(activity, "Home Credit")

        assertTrue(texts(activity).toString(), texts(activity).contains("This mobile number is not eligible"))
        assertFalse(field(activity, R.id.etPanNumber).isEnabled)
        assertFalse(payButton(activity).isEnabled)
    }

    // ---- the payer's steps ----

    private fun openCardForm(activity: Activity): Activity {
        tapText(activity, "Credit / Debit Cards")
        assertTrue(texts(activity).toString(), texts(activity).contains("Pay now"))
        return activity
    }

    private fun tapText(activity: Activity, text: String) = tapText(activity.window.decorView, text)

    /** Types as a payer can: only into a field that is on screen and enabled. */
    private fun type(activity: Activity, id: Int, text: String) {
        val field = field(activity, id)
        assertTrue("field ${activity.resources.getResourceEntryName(id)} is not on screen or is disabled", field.isShown && field.isEnabled)
        type(field, text)
    }

    private fun fillCard(activity: Activity, number: String, name: String? = null) {
        type(activity, R.id.et_add_card, number)
        type(activity, R.id.etExpiry, "1235")
        type(activity, R.id.etCvv, "123")
        name?.let { type(activity, R.id.etNameOnCard, it) }
    }

    /** Opens the tenure sheet from the instalment row and picks the row that contains [text]. */
    private fun chooseTenure(activity: Activity, text: String) {
        val row = activity.findViewById<View>(R.id.rlEmiInstallment)
        assertTrue(texts(activity).toString(), row.isShown && row.isEnabled)
        tap(row)
        idle()
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        tap(findContaining(sheet, text) ?: throw AssertionError("no \"$text\" in ${texts(sheet)}"))
        idle()
    }

    /** Taps Pay; MultipleClickHandler drops a tap within 1 s (wall clock) of the last one, even of another test. */
    private fun pay(activity: Activity) {
        assertTrue(texts(activity).toString(), payButton(activity).isShown && payButton(activity).isEnabled)
        MultipleClickHandler::class.java.getDeclaredField("elapsedLastClickTime").apply { isAccessible = true }.setLong(null, 0L)
        tap(payButton(activity))
        idle()
    }

    // ---- reading what the payer and the merchant see ----

    private fun field(activity: Activity, id: Int): EditText = activity.findViewById(id)

    private fun payButton(activity: Activity): View = activity.findViewById(R.id.btnPay)

    private fun findContaining(view: View, text: String): View? {
        if (view is TextView && view.text.contains(text) && view.isShown) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findContaining(view.getChildAt(i), text)?.let { return it }
        return null
    }

    /** The one callback the merchant got, a failure (the backend takes no money): its payuResponse. */
    private fun failureResponse(listener: RecordingListener): JSONObject {
        assertEquals(listener.calls.toString(), 1, listener.calls.size)
        val call = listener.calls.single()
        assertTrue(call, call.startsWith("failure:"))
        return JSONObject(call.substringAfter("payuResponse=").substringBeforeLast(", merchantResponse"))
    }
}
