package com.payu.ui

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.PayUSIParams
import com.payu.ui.CheckoutTestSupport.PaidBackend
import com.payu.ui.CheckoutTestSupport.RecordingListener
import com.payu.ui.CheckoutTestSupport.backend
import com.payu.ui.CheckoutTestSupport.config
import com.payu.ui.CheckoutTestSupport.find
import com.payu.ui.CheckoutTestSupport.idle
import com.payu.ui.CheckoutTestSupport.params
import com.payu.ui.CheckoutTestSupport.startCheckout
import com.payu.ui.CheckoutTestSupport.texts
import com.payu.ui.model.utils.MultipleClickHandler
import com.payu.ui.view.activities.CheckoutActivity
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The bank-list screens (net banking, wallets, UPI apps, pay later, MCP
 * currencies), the "Pay by" sheets, UPI collect and the bank-account form, each from the L1 row.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class BankJobsTest {

    private val listener = RecordingListener()
    private lateinit var checkout: CheckoutActivity

    /**
     * MultipleClickHandler drops a tap that comes within 1 s (wall clock) of the previous one. A
     * payer's taps are further apart than a test's, so each tap starts with that window passed.
     */
    private fun pauseLikeAUser() {
        MultipleClickHandler::class.java.getDeclaredField("elapsedLastClickTime").apply { isAccessible = true }.setLong(null, 0L)
    }

    /** Opens the checkout and taps the L1 row [mode]. */
    private fun open(mode: String, paid: Boolean = false, siParams: PayUSIParams? = null) {
        val params = params().apply { payUSIParams = siParams }
        checkout = startCheckout(if (paid) PaidBackend(params, config()) else backend(params), listener)
        press(mode)
    }

    private fun screen(): List<String> = texts(checkout)

    /** Taps [text] as a user does: only an enabled view takes the tap. */
    private fun press(text: String, root: View = checkout.window.decorView) {
        var view: View? = find(root, text) ?: throw AssertionError("'$text' is not shown: ${texts(root)}")
        while (view != null && !view.isClickable) view = view.parent as? View
        click(view ?: throw AssertionError("'$text' takes no tap"), text)
    }

    private fun click(view: View, name: String = view.toString()) {
        assertTrue("'$name' is not on screen: ${screen()}", view.isShown)
        assertTrue("'$name' is disabled", view.isEnabled)
        pauseLikeAUser()
        view.performClick()
        idle()
    }

    private fun pay() = click(checkout.findViewById(R.id.btnPay), "Pay")

    /** Types into a field the way a user does: focus first (several watchers route by focus), then key by key. */
    private fun type(field: EditText, text: String) {
        assertTrue("the field is not on screen or is disabled", field.isShown && field.isEnabled)
        field.setText("")
        CheckoutTestSupport.type(field, text)
    }

    /** The list row (RecyclerView item) that shows [text]. */
    private fun row(text: String): View {
        var view: View = find(checkout.window.decorView, text) ?: throw AssertionError("'$text' is not shown: ${screen()}")
        while (view.parent !is RecyclerView) view = view.parent as View
        return view
    }

    private fun openSheet(): Dialog = ShadowDialog.getShownDialogs().last { it.isShowing }

    /** The payu response of the one payment callback ("success" or "failure") the merchant got. */
    private fun response(outcome: String): JSONObject {
        val call = listener.calls.singleOrNull { it.startsWith("$outcome:") }
            ?: throw AssertionError("no $outcome callback: ${listener.calls}")
        return JSONTokener(call.substringAfter("payuResponse=")).nextValue() as JSONObject
    }

    // ---- net banking ----

    /** A bank of the all-banks list, its fee in the header, Proceed, the bank's result. */
    @Test
    fun netBankingPaysWithTheChosenBank() {
        open("Net Banking", paid = true)
        press("Bank of Baroda")
        assertTrue(screen().toString(), screen().contains("₹1,264.16"))
        press("Proceed to pay")

        val response = response("success")
        assertEquals("BBRB", response.getString("bankcode"))
        assertEquals("NB", response.getString("mode"))
        assertEquals("1264.16", response.getString("net_amount_debit"))
    }

    /** A popular bank opens its "redirected" sheet, whose Proceed pays with that bank. */
    @Test
    fun popularBankPaysFromItsSheet() {
        open("Net Banking")
        press("ICICI")
        val sheet = openSheet()
        assertTrue(texts(sheet).toString(), texts(sheet).contains("You will be redirected to ICICI Bank page"))
        press("Proceed", sheet.window!!.decorView)

        assertEquals("ICIB", response("failure").getString("bankcode"))
        assertFalse(sheet.isShowing)
    }

    /** The search keeps the banks whose name matches; a down bank can't be chosen. */
    @Test
    fun searchNarrowsTheListAndADownBankIsDisabled() {
        open("Net Banking")
        assertTrue(screen().containsAll(listOf("Federal Bank", "This option is facing issues right now")))
        assertFalse(row("Federal Bank").findViewById<View>(R.id.rlOptionDetail).isEnabled)

        val search = checkout.findViewById<SearchView>(R.id.searchView)
        search.isIconified = false
        search.setQuery("bar", false)
        repeat(20) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } // the filter runs on its own thread
        val screen = screen()
        assertTrue(screen.toString(), screen.contains("Bank of Baroda"))
        assertFalse(screen.toString(), screen.contains("Yes Bank"))
    }

    // ---- the "Pay by" sheet of a merchant-promoted L1 option, and NEFT/RTGS ----

    /** The L1 option "Amazon Pay" opens "Pay by Amazon Pay", which pays with that wallet. */
    @Test
    fun l1OptionPaysFromThePayBySheet() {
        open("Amazon Pay", paid = true)
        press("Pay by Amazon Pay", openSheet().window!!.decorView)

        val response = response("success")
        assertEquals("AMZPAY", response.getString("bankcode"))
        assertEquals("1264.75", response.getString("net_amount_debit"))
    }

    /** NEFT/RTGS, one option among several modes, also pays from its "Pay by" sheet. */
    @Test
    fun neftRtgsPaysFromThePayBySheet() {
        open("NEFT / RTGS")
        press("Pay by NEFT / RTGS", openSheet().window!!.decorView)

        assertEquals("NEFTRTGS", response("failure").getString("bankcode"))
    }

    // ---- wallets ----

    /** A wallet of the list pays at once. */
    @Test
    fun walletPaysWithTheChosenWallet() {
        open("Wallets", paid = true)
        press("PhonePe")
        press("Proceed to pay")

        val response = response("success")
        assertEquals("PHONEPE", response.getString("bankcode"))
        assertEquals("CASH", response.getString("mode"))
    }

    /** A linked wallet first asks for the phone (the backend's LinkedWallet state), verifies it, then pays. */
    @Test
    fun linkedWalletAsksForThePhoneBeforePaying() {
        open("Wallets")
        press("Airtel Payments Bank Wallet")
        press("Proceed to pay")
        assertTrue(screen().toString(), screen().contains("Mobile number") && !screen().contains("UPI ID"))
        type(checkout.findViewById(R.id.etPhone), "9123456780")
        press("Verify")
        assertTrue(screen().toString(), screen().any { it.contains("available for 9123456780") })
        pay()

        val response = response("failure")
        assertEquals("AIRTELMONEY", response.getString("bankcode"))
        assertEquals("9123456780", response.getString("payer_phone"))
    }

    // ---- UPI collect ----

    /** "Pay by UPI ID" → the VPA is verified (the payer's name shows) → Pay collects on that VPA. */
    @Test
    fun upiCollectVerifiesTheVpaThenPays() {
        open("UPI", paid = true)
        press("Pay by UPI ID or Phone Number")
        assertTrue(screen().toString(), screen().contains("UPI ID or Phone Number"))
        type(checkout.findViewById(R.id.etPhone), "ananya@okhdfcbank")
        press("Verify")
        assertTrue(screen().toString(), screen().any { it.contains("Ananya Rao") })
        pay()

        val response = response("success")
        assertEquals("ananya@okhdfcbank", response.getString("vpa"))
        assertTrue(response.getBoolean("save_option_requested"))
        assertEquals("UPI", response.getString("bankcode"))
    }

    /** A VPA with an unknown handle is refused and can't be paid; a phone number is a phone collect. */
    @Test
    fun upiCollectRefusesAnUnknownHandleAndTakesAPhoneNumber() {
        open("UPI")
        press("Pay by UPI ID or Phone Number")
        val field = checkout.findViewById<EditText>(R.id.etPhone)
        type(field, "ananya@nobank")
        press("Verify")
        assertTrue(screen().toString(), screen().any { it.contains("@nobank is not a UPI handle") })
        assertFalse(checkout.findViewById<View>(R.id.btnPay).isEnabled)

        type(field, "9876543210")
        pay()
        val response = response("failure")
        assertEquals("TEZOMNI", response.getString("bankcode"))
        assertEquals("9876543210", response.getString("payer_phone"))
    }

    /**
     * The start of a handle brings up the matching UPI handles; picking one completes the
     * VPA.
     */
    @Test
    fun upiHandleSuggestionCompletesTheVpa() {
        open("UPI")
        press("Pay by UPI ID or Phone Number")
        val field = checkout.findViewById<EditText>(R.id.etPhone)
        type(field, "ananya@okh")
        val suggestions = checkout.findViewById<RecyclerView>(R.id.list)
        assertEquals(listOf("@okhdfcbank"), texts(suggestions))
        click(find(suggestions, "@okhdfcbank")!!, "@okhdfcbank")

        assertEquals("ananya@okhdfcbank", field.text.toString())
    }

    // ---- UPI intent apps ----

    /** An app of the L1 UPI strip opens "You will be redirected to <app>"; Proceed pays by that app. */
    @Test
    fun upiAppOfTheL1StripPaysFromItsSheet() {
        open("Google Pay", paid = true)
        val sheet = openSheet()
        assertTrue(texts(sheet).toString(), texts(sheet).contains("You will be redirected to Google Pay page"))
        press("Proceed", sheet.window!!.decorView)

        val response = response("success")
        assertEquals("Google Pay", response.getString("upi_app"))
        assertEquals("INTENT", response.getString("bankcode"))
    }

    /** "Others" lists every UPI app; a row's Proceed pays by that app. */
    @Test
    fun upiAppOfTheFullListPays() {
        open("Others")
        assertTrue(screen().toString(), screen().containsAll(listOf("Google Pay", "PhonePe", "Paytm", "BHIM")))
        press("BHIM")
        press("Proceed to pay")

        assertEquals("BHIM", response("failure").getString("upi_app"))
    }

    // ---- BNPL with eligibility ----

    /** A pay-later row asks for the phone, checks eligibility once it is valid, then Proceed pays. */
    @Test
    fun bnplChecksEligibilityThenPays() {
        open("Pay Later", paid = true)
        press("LazyPay")
        assertFalse(row("LazyPay").findViewById<View>(R.id.btnProceedToPay).isEnabled)
        type(row("LazyPay").findViewById(R.id.etPhone), "9876543210")
        press("Proceed to pay")

        val response = response("success")
        assertEquals("LAZYPAY", response.getString("bankcode"))
        assertEquals("9876543210", response.getString("payer_phone"))
    }

    /** A number the provider refuses shows why and keeps Proceed disabled. */
    @Test
    fun bnplRefusesAnIneligibleNumber() {
        open("Pay Later")
        press("Simpl")
        type(row("Simpl").findViewById(R.id.etPhone), "9876543210")

        val row = row("Simpl")
        assertTrue(texts(row).toString(), texts(row).any { it.contains("not eligible", ignoreCase = true) })
        assertFalse(row.findViewById<View>(R.id.btnProceedToPay).isEnabled)
    }

    // ---- bank account details with IFSC lookup ----

    private fun fillBankAccount(ifsc: String) {
        type(checkout.findViewById(R.id.et_account_number), "50100234567891")
        type(checkout.findViewById(R.id.et_account_holder_name), "Ananya Rao")
        type(checkout.findViewById(R.id.etIfsc), ifsc)
    }

    /** A mandate by net banking asks for the account; the IFSC shows its branch; Pay hands the account over. */
    @Test
    fun bankAccountWithIfscLookupIsHandedToTheMandate() {
        val si = PayUSIParams().apply { billingAmount = "1250.00" }
        open("Net Banking", siParams = si)
        press("Bank of Baroda")
        assertTrue(screen().toString(), screen().contains("Enter your bank account details"))
        fillBankAccount("BARB0ALKAPU")
        assertTrue(screen().toString(), screen().any { it.contains("Alkapuri") })
        click(checkout.findViewById(R.id.et_account_type), "Account type")
        press("Savings", openSheet().window!!.decorView)
        pay()

        assertEquals("BARBENCC", response("failure").getString("bankcode"))
        val account = si.beneficiaryDetail
        assertEquals("50100234567891", account.beneficiaryAccountNumber)
        assertEquals("BARB0ALKAPU", account.beneficiaryIfsc)
        assertEquals("Ananya Rao", account.beneficiaryName)
    }

    /**
     * An account number under 8 digits and an IFSC of no branch are refused, and Pay stays
     * disabled.
     */
    @Test
    fun bankAccountFormRefusesAShortNumberAndAnUnknownIfsc() {
        open("Net Banking")
        press("Saraswat Co-operative Bank")
        press("Proceed to pay")
        type(checkout.findViewById(R.id.et_account_number), "1234567")
        type(checkout.findViewById(R.id.et_account_holder_name), "Ananya Rao")
        val shortNumber = checkout.findViewById<TextView>(R.id.tvAccountNumberMinLengthError)
        assertTrue(shortNumber.isShown)
        assertTrue(shortNumber.text.isNotBlank())

        type(checkout.findViewById(R.id.et_account_number), "50100234567891")
        type(checkout.findViewById(R.id.etIfsc), "SRCB0009999")
        assertTrue(screen().toString(), screen().any { it.contains("no branch with IFSC SRCB0009999") })
        assertFalse(checkout.findViewById<View>(R.id.btnPay).isEnabled)
    }

    /** Pasting another well-formed IFSC over a verified one turns Pay off until that code is looked up. */
    @Test
    fun bankAccountPayWaitsForAPastedIfscToBeLookedUp() {
        val si = PayUSIParams().apply { billingAmount = "1250.00" }
        open("Net Banking", siParams = si)
        press("Bank of Baroda")
        fillBankAccount("BARB0ALKAPU")
        click(checkout.findViewById(R.id.et_account_type), "Account type")
        press("Savings", openSheet().window!!.decorView)
        val pay = checkout.findViewById<View>(R.id.btnPay)
        assertTrue(pay.isEnabled)

        val ifsc = checkout.findViewById<EditText>(R.id.etIfsc)
        ifsc.requestFocus()
        ifsc.setText("BARB0NOSUCH") // pasted over the verified code in one step
        idle()
        assertTrue(screen().toString(), screen().any { it.contains("no branch with IFSC BARB0NOSUCH") })
        assertFalse(pay.isEnabled)
    }

    // ---- MCP ----

    /**
     * An international card is offered its currencies with the converted amount (card fee
     * included); the chosen one keeps that fee in the header and is paid.
     */
    @Test
    fun internationalCardPaysInTheChosenCurrency() {
        open("Credit / Debit Cards")
        type(checkout.findViewById(R.id.et_add_card), "4012001037141112")
        type(checkout.findViewById(R.id.etExpiry), "1230")
        type(checkout.findViewById(R.id.etCvv), "123")
        type(checkout.findViewById(R.id.etNameOnCard), "John Smith")
        press("Pay now")
        assertTrue(screen().toString(), screen().contains("Choose a currency to pay"))
        // ₹1,250 + 1.5% card fee + 18% GST = ₹1,272.13, converted.
        assertTrue(screen().toString(), screen().containsAll(listOf("₹1,272.13", "USD 15.24", "EUR 14.02", "GBP 12.00")))
        press("EUR 14.02")
        assertTrue(screen().toString(), screen().contains("₹1,272.13"))
        press("Proceed to pay")

        val response = response("failure")
        assertEquals("EUR", response.getString("currency"))
        assertEquals("14.02", response.getString("converted_amount"))
        assertEquals("1272.13", response.getString("net_amount_debit"))
        assertEquals("401200XXXXXX1112", response.getString("cardnum"))
    }
}
