package com.payu.ui

import android.app.Dialog
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.PayUPaymentParams
import com.payu.stubs.backend.LocalPaymentBackend
import com.payu.ui.CheckoutTestSupport.PaidBackend
import com.payu.ui.CheckoutTestSupport.RecordingListener
import com.payu.ui.CheckoutTestSupport.config
import com.payu.ui.CheckoutTestSupport.find
import com.payu.ui.CheckoutTestSupport.idle
import com.payu.ui.CheckoutTestSupport.params
import com.payu.ui.CheckoutTestSupport.startCheckout
import com.payu.ui.CheckoutTestSupport.tap
import com.payu.ui.CheckoutTestSupport.tapText
import com.payu.ui.CheckoutTestSupport.texts
import com.payu.ui.CheckoutTestSupport.type
import com.payu.ui.view.activities.CheckoutActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/**
 * Paying with what the shopper saved (card, meal card, the merchant's
 * wallet, an open-loop wallet) and managing the saved options. The saved options are those of the
 * user whose credential the payment params carry (Ananya: two cards, UPI, NB, wallet, BNPL, a
 * Sodexo card, the merchant wallet with ₹320).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class SavedJobsTest {

    /** The phone's key store (Robolectric has none); the vault keeps its user token encrypted with it. */
    @Before
    fun installKeyStore() {
        PhoneKeys.install()
    }

    @After
    fun removeKeyStore() {
        PhoneKeys.remove()
    }

    /** The merchant turns on recommended/saved options, so L1 fetches the shopper's saved options. */
    private val savedConfig = config().apply { enableREOptions = true }

    private fun backend(params: PayUPaymentParams = params()) =
        LocalPaymentBackend(RuntimeEnvironment.getApplication(), params, savedConfig)

    private fun paidBackend(params: PayUPaymentParams = params()) = PaidBackend(params, savedConfig)

    /** Rahul's checkout: one saved card, one VPA, no meal card, ₹1,800 in the merchant wallet. */
    private fun rahulParams(amount: String = "1250.00") = PayUPaymentParams.Builder()
        .setKey("mbz_merchant").setTransactionId("MB1002").setAmount(amount)
        .setEmail("rahul.verma@example.com").setPhone("9123456780")
        .setUserCredential("mbz_merchant:rahul.verma@example.com").setIsProduction(false)
        .build()

    private fun CheckoutActivity.tapText(text: String) = tapText(window.decorView, text)

    private fun type(root: View, id: Int, text: String) = type(root.findViewById<EditText>(id), text)

    private fun CheckoutActivity.type(id: Int, text: String) = type(window.decorView, id, text)

    private fun Dialog.type(id: Int, text: String) = type(window!!.decorView, id, text)

    /** Taps a button the way a user can: only while it is on screen and enabled. */
    private fun Dialog.press(id: Int) {
        val button = window!!.decorView.findViewById<View>(id)
        assertTrue("${(button as? android.widget.TextView)?.text} is not on screen", button.isShown)
        assertTrue("${(button as? android.widget.TextView)?.text} is disabled", button.isEnabled)
        tap(button)
        idle()
    }

    /** The last one-time code the backend sent (its log stands in for the SMS). */
    private fun lastCode(): String = ShadowLog.getLogsForTag(LocalPaymentBackend.TAG)
        .mapNotNull { Regex("One-time code (\\d{6}) sent").find(it.msg)?.groupValues?.get(1) }.last()

    /** The global-vault login from L1: the payer's number (prefilled), the SMS code, Verify. */
    private fun CheckoutActivity.logInToVault() {
        tapText("Unlock your saved options and more offers")
        sheet().tapText("Send OTP")
        sheet().input(R.id.etOtpGv, lastCode())
        sheet().tapText("Verify")
        assertTrue(texts(this).toString(), texts(this).contains(apiLayerPhone()))
    }

    private fun apiLayerPhone(): String = SdkUiInitializer.apiLayer!!.payUPaymentParams.phone!!

    private fun sheet(): Dialog = ShadowDialog.getLatestDialog()

    private fun Dialog.tapText(text: String) = tapText(window!!.decorView, text)

    private fun Dialog.input(id: Int, text: String) {
        window!!.decorView.findViewById<EditText>(id).setText(text)
        idle()
    }

    /** The list row (RecyclerView item) that shows [text]. */
    private fun CheckoutActivity.rowOf(text: String): View {
        var view: View = find(window.decorView, text) ?: throw AssertionError("\"$text\" not on screen: ${texts(this)}")
        while (view.parent !is RecyclerView) view = view.parent as View
        return view
    }

    private fun shownSheets() = ShadowDialog.getShownDialogs().filter { it.isShowing }

    // ---- pay with a saved card ----

    /** Cards lists the saved cards; a card opens the CVV sheet and Pay charges that card. */
    @Test
    fun savedCardPaysWithItsCvv() {
        val listener = RecordingListener()
        val checkout = startCheckout(paidBackend(), listener)
        checkout.tapText("Credit / Debit Cards")
        assertTrue(texts(checkout).containsAll(listOf("Saved Cards", "4160 21XX XXXX 3421", "6071 53XX XXXX 7712")))

        checkout.tapText("4160 21XX XXXX 3421")
        val cvvSheet = sheet()
        assertTrue(texts(cvvSheet).toString(), texts(cvvSheet).containsAll(listOf("HDFC Bank", "Credit Card", "4160 21XX XXXX 3421")))
        cvvSheet.input(R.id.etCvv, "123")
        cvvSheet.press(R.id.btnPay)

        assertEquals(listener.calls.toString(), 1, listener.calls.size)
        val response = listener.calls[0]
        assertTrue(response, response.startsWith("success:"))
        assertTrue(response, response.contains("\"card_token\":\"ctok_a1_3421\""))
        assertTrue(response, response.contains("\"cardnum\":\"416021XXXXXX3421\""))
    }

    /** Pay stays off until the CVV has the scheme's length; longer input is cut to it. */
    @Test
    fun cvvSheetPaysOnlyWithAFullCvv() {
        val listener = RecordingListener()
        val checkout = startCheckout(backend(), listener)
        checkout.tapText("Credit / Debit Cards")
        checkout.tapText("4160 21XX XXXX 3421")
        val cvvSheet = sheet()
        val pay = cvvSheet.window!!.decorView.findViewById<View>(R.id.btnPay)

        assertFalse(pay.isEnabled)
        cvvSheet.input(R.id.etCvv, "12")
        assertFalse(pay.isEnabled)
        cvvSheet.input(R.id.etCvv, "12345")
        assertEquals("123", cvvSheet.window!!.decorView.findViewById<EditText>(R.id.etCvv).text.toString())
        assertTrue(pay.isEnabled)
        assertTrue(listener.calls.isEmpty())
    }

    // ---- manage and delete saved options ----

    /** The manage icon lists the saved options; one is deleted after "Yes, delete". */
    @Test
    fun manageDeletesASavedOptionAfterConfirming() {
        val checkout = startCheckout(backend())
        tap(checkout.findViewById(R.id.ivManageOption))
        idle()
        val listed = texts(checkout)
        assertTrue(listed.toString(), listed.containsAll(listOf("Manage saved payment options", "HDFC Bank Credit Card",
            "ananya@okhdfcbank", "HDFC Bank Net Banking", "PhonePe Wallet", "LazyPay")))
        assertFalse(listed.toString(), listed.any { it.contains("Sodexo") || it.contains("Masala Bazaar Wallet") })

        tap(checkout.rowOf("HDFC Bank Net Banking").findViewById(R.id.ivRightArrow))
        idle()
        val confirm = sheet()
        assertTrue(texts(confirm).toString(), texts(confirm).containsAll(listOf("Delete this saved option?", "HDFC Bank Net Banking")))
        confirm.tapText("Yes, delete")

        val after = texts(checkout)
        assertFalse(after.toString(), after.contains("HDFC Bank Net Banking"))
        assertTrue(after.toString(), after.containsAll(listOf("HDFC Bank Credit Card", "PhonePe Wallet")))
        assertTrue(shownSheets().isEmpty())
    }

    /** "No" closes the confirmation and keeps the option. */
    @Test
    fun manageKeepsTheOptionOnNo() {
        val checkout = startCheckout(backend())
        tap(checkout.findViewById(R.id.ivManageOption))
        idle()
        tap(checkout.rowOf("ananya@okhdfcbank").findViewById(R.id.ivRightArrow))
        idle()
        val confirm = sheet()
        assertTrue(texts(confirm).toString(), texts(confirm).containsAll(listOf("Google Pay (HDFC Bank)", "ananya@okhdfcbank")))
        confirm.tapText("No")

        assertTrue(shownSheets().isEmpty())
        assertTrue(texts(checkout).contains("ananya@okhdfcbank"))
    }

    // ---- Sodexo meal card ----

    /** The meal-card row lists the saved card with its balance; its sheet pays with it, the amount shown. */
    @Test
    fun mealCardPaysFromTheSavedSodexoCard() {
        val listener = RecordingListener()
        val checkout = startCheckout(paidBackend(), listener)
        checkout.tapText("Pluxee (Sodexo) Meal Card")
        assertTrue(texts(checkout).containsAll(listOf("Add new Sodexo card", "Pluxee (Sodexo) Meal Card XXXX8812", "Balance: ₹1850.00")))

        checkout.tapText("Pluxee (Sodexo) Meal Card XXXX8812")
        val foodCard = sheet()
        assertTrue(texts(foodCard).toString(), texts(foodCard).containsAll(listOf("FOOD CARD", "6375 13XX XXXX 8812", "1850.00")))
        // No fee is shown for a meal card, and none is charged.
        assertEquals("₹1,250", checkout.findViewById<android.widget.TextView>(R.id.tv_amount).text.toString())
        foodCard.press(R.id.btnPay)

        assertEquals(listener.calls.toString(), 1, listener.calls.size)
        val response = listener.calls[0]
        assertTrue(response, response.startsWith("success:"))
        assertTrue(response, response.contains("\"bankcode\":\"SODEXO\""))
        assertTrue(response, response.contains("\"cardnum\":\"637513XXXXXX8812\""))
        assertTrue(response, response.contains("\"net_amount_debit\":\"1250.00\""))
    }

    /** A meal card whose balance is below the amount is shown as low and can't be picked. */
    @Test
    fun mealCardWithTooLittleBalanceCannotBePicked() {
        val checkout = startCheckout(backend(params(amount = "2000.00")))
        checkout.tapText("Pluxee (Sodexo) Meal Card")
        assertTrue(texts(checkout).toString(), texts(checkout).contains("Low balance"))

        // A disabled row takes no touches (performClick would bypass that, so no tap here).
        val row = checkout.rowOf("Pluxee (Sodexo) Meal Card XXXX8812").findViewById<View>(R.id.clOtherOption)
        assertFalse(row.isEnabled)
    }

    /** Without a saved meal card, the row opens the card form, which pays with a new Sodexo card. */
    @Test
    fun mealCardWithoutASavedCardPaysWithANewOne() {
        val listener = RecordingListener()
        val checkout = startCheckout(paidBackend(rahulParams()), listener)
        checkout.tapText("Pluxee (Sodexo) Meal Card")
        checkout.type(R.id.et_add_card, "6375130000001205")
        checkout.type(R.id.etExpiry, "1235")
        checkout.type(R.id.etCvv, "123")
        assertTrue(checkout.findViewById<View>(R.id.btnPay).run { isShown && isEnabled })
        tap(checkout.findViewById(R.id.btnPay))
        idle()

        assertEquals(listener.calls.toString(), 1, listener.calls.size)
        val response = listener.calls[0]
        assertTrue(response, response.startsWith("success:"))
        assertTrue(response, response.contains("\"cardnum\":\"637513XXXXXX1205\"") && response.contains("\"mode\":\"CASH\""))
        assertTrue(response, response.contains("\"bankcode\":\"SODEXO\"") && response.contains("\"additional_charges\":\"0.00\""))
    }

    // ---- closed-loop (merchant) wallet ----

    /** A short wallet balance asks to recharge; the load sheet suggests the top-up, then pays. */
    @Test
    fun merchantWalletRechargesAndPays() {
        val listener = RecordingListener()
        val checkout = startCheckout(paidBackend(), listener)
        checkout.tapText("View all")
        assertTrue(texts(checkout).containsAll(listOf("Masala Bazaar Wallet", "Balance: ₹320.00", "Insufficient balance")))

        checkout.tapText("Masala Bazaar Wallet")
        checkout.tapText("Recharge and Pay")
        val load = sheet()
        assertTrue(texts(load).toString(), texts(load).containsAll(listOf("Masala Bazaar Wallet", "Balance: ₹320.00", "1000")))
        load.press(R.id.btnProceedToPay)

        assertEquals(listener.calls.toString(), 1, listener.calls.size)
        val response = listener.calls[0]
        assertTrue(response, response.startsWith("success:"))
        assertTrue(response, response.contains("\"bankcode\":\"MBZWALLET\""))
    }

    /** A top-up below the shortfall is refused until a quick-add chip makes it enough. */
    @Test
    fun merchantWalletTopUpMustCoverTheShortfall() {
        val listener = RecordingListener()
        val checkout = startCheckout(backend(), listener)
        checkout.tapText("View all")
        checkout.tapText("Masala Bazaar Wallet")
        checkout.tapText("Recharge and Pay")
        val load = sheet()
        val proceed = load.window!!.decorView.findViewById<View>(R.id.btnProceedToPay)

        load.input(R.id.etEnterAmount, "500")
        assertTrue(texts(load).toString(), texts(load).contains("Enter an amount more than ₹930.0"))
        assertFalse(proceed.isEnabled)
        load.tapText("+500")
        assertEquals("1000.0", load.window!!.decorView.findViewById<EditText>(R.id.etEnterAmount).text.toString())
        assertFalse(texts(load).toString(), texts(load).any { it.startsWith("Enter an amount") })
        assertTrue(proceed.isEnabled)
        assertTrue(listener.calls.isEmpty())
    }

    /** A wallet balance that covers the amount pays at once, without the load sheet. */
    @Test
    fun merchantWalletWithEnoughBalancePaysAtOnce() {
        val listener = RecordingListener()
        val checkout = startCheckout(paidBackend(rahulParams()), listener)
        checkout.tapText("View all")
        assertTrue(texts(checkout).toString(), texts(checkout).contains("Balance: ₹1800.00"))
        checkout.tapText("Masala Bazaar Wallet")
        checkout.tapText("Pay now")

        assertTrue(shownSheets().none { texts(it).contains("Proceed to pay") })
        assertEquals(listener.calls.toString(), 1, listener.calls.size)
        assertTrue(listener.calls[0], listener.calls[0].startsWith("success:") && listener.calls[0].contains("\"bankcode\":\"MBZWALLET\""))
    }

    // ---- open-loop wallet with MPIN ----

    /** After the vault login, the wallet shows its balance and pays once the MPIN is entered. */
    @Test
    fun openLoopWalletPaysWithItsMpin() {
        val listener = RecordingListener()
        val checkout = startCheckout(paidBackend(), listener)
        checkout.logInToVault()
        checkout.tapText("Wallets")
        checkout.tapText("PayZapp Wallet")
        val mpinSheet = sheet()
        assertTrue(texts(mpinSheet).toString(), texts(mpinSheet).containsAll(listOf("PayZapp Wallet", "₹2,500", "Enter MPIN")))
        // The balance loader is gone once the MPIN sheet is up.
        assertTrue(shownSheets().map { texts(it) }.toString(), shownSheets().none { texts(it).contains("Please wait...") })
        mpinSheet.type(R.id.etEnterMpin, "135790")
        mpinSheet.press(R.id.btnAction)

        assertEquals(listener.calls.toString(), 1, listener.calls.size)
        assertTrue(listener.calls[0], listener.calls[0].startsWith("success:") && listener.calls[0].contains("\"bankcode\":\"PAYZAPP\""))
    }

    /** A wallet without an MPIN asks for the SMS code and a new MPIN (twice), then pays with it. */
    @Test
    fun openLoopWalletWithoutMpinSetsOneWithTheOtp() {
        val listener = RecordingListener()
        val checkout = startCheckout(paidBackend(rahulParams(amount = "100.00")), listener)
        checkout.logInToVault()
        checkout.tapText("Wallets")
        checkout.tapText("PayZapp Wallet")
        val setup = sheet()
        assertTrue(texts(setup).toString(), texts(setup).containsAll(listOf("Set up MPIN for PayZapp Wallet", "₹150")))
        setup.type(R.id.etOtpField, lastCode())
        setup.type(R.id.etEnterMpin, "246810")
        setup.type(R.id.etReEnterMpin, "246811")
        assertFalse(setup.window!!.decorView.findViewById<View>(R.id.btnAction).isEnabled)
        setup.window!!.decorView.findViewById<EditText>(R.id.etReEnterMpin).setText("")
        setup.type(R.id.etReEnterMpin, "246810")
        setup.press(R.id.btnAction)
        assertTrue(shownSheets().any { texts(it).contains("MPIN is set for 9123456780") })

        idle(); idle()
        val mpinSheet = sheet()
        assertTrue(texts(mpinSheet).toString(), texts(mpinSheet).contains("Enter MPIN"))
        mpinSheet.type(R.id.etEnterMpin, "246810")
        mpinSheet.press(R.id.btnAction)
        assertEquals(listener.calls.toString(), 1, listener.calls.size)
        assertTrue(listener.calls[0], listener.calls[0].startsWith("success:") && listener.calls[0].contains("\"bankcode\":\"PAYZAPP\""))
    }

    /** A wrong MPIN is refused on the MPIN sheet, which stays for another try; the right one pays. */
    @Test
    fun openLoopWalletRefusesAWrongMpin() {
        val listener = RecordingListener()
        val checkout = startCheckout(paidBackend(), listener)
        checkout.logInToVault()
        checkout.tapText("Wallets")
        checkout.tapText("PayZapp Wallet")
        val mpinSheet = sheet()
        mpinSheet.type(R.id.etEnterMpin, "111111")
        mpinSheet.press(R.id.btnAction)

        assertTrue(mpinSheet.isShowing)
        assertTrue(texts(mpinSheet).toString(), texts(mpinSheet).contains("The MPIN is not correct"))
        assertTrue(listener.calls.toString(), listener.calls.isEmpty())
        mpinSheet.window!!.decorView.findViewById<EditText>(R.id.etEnterMpin).setText("")
        mpinSheet.type(R.id.etEnterMpin, "135790")
        mpinSheet.press(R.id.btnAction)
        assertEquals(listener.calls.toString(), 1, listener.calls.size)
        assertTrue(listener.calls[0], listener.calls[0].startsWith("success:") && listener.calls[0].contains("\"bankcode\":\"PAYZAPP\""))
    }

    /** A balance short of the amount offers a top-up of the difference instead of the MPIN. */
    @Test
    fun openLoopWalletShortOfBalanceOffersTopUp() {
        val listener = RecordingListener()
        val checkout = startCheckout(paidBackend(rahulParams()), listener)
        checkout.logInToVault()
        checkout.tapText("Wallets")
        checkout.tapText("PayZapp Wallet")

        val topUp = texts(sheet())
        assertTrue(topUp.toString(), topUp.containsAll(listOf("₹150", "Insufficient balance", "Add money to your wallet", "₹1,100")))
        assertTrue(listener.calls.isEmpty())
    }

    /**
     * A vault number the wallet doesn't know gets an error on the wallet's row, no MPIN sheet.
     */
    @Test
    fun openLoopWalletTellsAnUnregisteredNumber() {
        val listener = RecordingListener()
        val checkout = startCheckout(paidBackend(params(phone = "9000000001")), listener)
        checkout.logInToVault()
        checkout.tapText("Wallets")
        checkout.tapText("PayZapp Wallet")

        assertTrue(texts(checkout).toString(), texts(checkout).contains("This number is not registered with PayZapp Wallet"))
        assertTrue(shownSheets().none { texts(it).contains("Enter MPIN") })
        assertTrue(listener.calls.isEmpty())
    }
}
