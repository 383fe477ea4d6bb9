package com.payu.ui

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.BaseConfig
import com.payu.base.models.InternalConfig
import com.payu.base.models.PayUBeneficiaryDetail
import com.payu.base.models.PayUPaymentParams
import com.payu.base.models.UserAccountInfo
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
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The L1 screen's vault unlock, saved quick options, recommended tiles and TPV accounts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class L1JobsTest {

    /** The phone's key store (see [PhoneKeys]), for the vault's user token. */
    @Before
    fun installKeyStore() {
        PhoneKeys.install()
    }

    @After
    fun removeKeyStore() {
        PhoneKeys.remove()
    }

    private val unlockTile = "Unlock your saved options and more offers"

    /** The merchant turns on recommended options (and with them the fetch of saved options). */
    private fun reConfig(): BaseConfig = config().apply { enableREOptions = true }

    /** A payer whose merchant credential has no saved options; the phone number has some behind an OTP. */
    private fun guestParams(): PayUPaymentParams = params().apply { userCredential = "mbz_merchant:guest@example.com" }

    private fun screen(checkout: CheckoutActivity): View = checkout.window.decorView

    private fun sheet(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /** The one-time codes the backend sent so far (its log is the stand-in for the SMS). */
    private fun sentOtps(): List<String> = ShadowLog.getLogsForTag(LocalPaymentBackend.TAG)
        .mapNotNull { Regex("One-time code (\\d{6}) sent").find(it.msg)?.groupValues?.get(1) }

    private fun openVault(checkout: CheckoutActivity) {
        tap(find(screen(checkout), unlockTile)!!)
        idle()
    }

    private fun sendOtp(phone: String) {
        sheet().findViewById<EditText>(R.id.etPhoneNumberGv).setText(phone)
        press(find(sheet(), "Send OTP")!!)
    }

    private fun enterOtp(otp: String) {
        sheet().findViewById<EditText>(R.id.etOtpGv).setText(otp)
        press(find(sheet(), "Verify")!!)
    }

    /** Taps a button the payer can press: a disabled one takes no touch (performClick would). */
    private fun press(view: View) {
        assertTrue("${(view as? android.widget.TextView)?.text} is disabled", view.isEnabled)
        tap(view)
        idle()
    }

    private fun response(listener: RecordingListener, outcome: String): JSONObject {
        val call = listener.calls.single { it.startsWith("$outcome:") }
        return JSONObject(Regex("payuResponse=(\\{.*?\\}), merchantResponse").find(call)!!.groupValues[1])
    }

    /**
     * Vault unlock: the payer unlocks the saved options of their number (not the one of the payment
     * params) with the OTP the backend sent; the sheet closes.
     */
    @Test
    fun otpUnlocksTheSavedOptions() {
        val checkout = startCheckout(backend(guestParams().apply { phone = "9811122233" }, reConfig()))
        assertFalse(texts(checkout).contains("4160 21XX XXXX 3421"))

        openVault(checkout)
        sendOtp("9876543210")
        assertTrue(texts(sheet()).toString(), texts(sheet()).contains("Enter the OTP sent to 9876543210 to unlock your saved options"))
        enterOtp(sentOtps().single())

        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        val l1 = texts(checkout)
        assertTrue(l1.toString(), l1.containsAll(listOf("4160 21XX XXXX 3421", "6071 53XX XXXX 7712", "9876543210")))
        assertFalse(l1.toString(), l1.contains(unlockTile))
    }

    /** Vault unlock: log out from the vault settings locks the saved options again. */
    @Test
    fun logoutLocksTheSavedOptionsAgain() {
        val checkout = startCheckout(backend(guestParams(), reConfig()))
        openVault(checkout)
        sendOtp("9876543210")
        enterOtp(sentOtps().single())

        tap(find(screen(checkout), "9876543210")!!)
        idle()
        tap(find(sheet(), "Log out")!!)
        idle()

        val l1 = texts(checkout)
        assertFalse(l1.toString(), l1.contains("4160 21XX XXXX 3421"))
        assertTrue(l1.toString(), l1.contains(unlockTile))
    }

    /** Vault unlock: a short number can't be sent; wrong codes count down three attempts, then back to the number. */
    @Test
    fun badNumberAndWrongCodesAreRefused() {
        val checkout = startCheckout(backend(guestParams(), reConfig()))
        openVault(checkout)
        sheet().findViewById<EditText>(R.id.etPhoneNumberGv).setText("98765")
        assertFalse(find(sheet(), "Send OTP")!!.isEnabled)
        assertTrue(sentOtps().isEmpty())

        sendOtp("9876543210")
        val wrong = if (sentOtps().single() == "000000") "111111" else "000000"
        enterOtp(wrong)
        assertTrue(texts(sheet()).toString(), texts(sheet()).contains("Incorrect OTP. 2 attempts left"))
        enterOtp(wrong)
        assertTrue(texts(sheet()).toString(), texts(sheet()).contains("Incorrect OTP. 1 attempts left"))
        enterOtp(wrong)
        assertTrue(texts(sheet()).toString(), texts(sheet()).contains("Send OTP"))
        assertFalse(texts(checkout).contains("4160 21XX XXXX 3421"))
    }

    /** Vault unlock: each resend sends a new code (the newest one unlocks), the fourth is refused. */
    @Test
    fun resendStopsAfterThreeCodes() {
        val checkout = startCheckout(backend(guestParams(), reConfig()))
        openVault(checkout)
        sendOtp("9876543210")
        repeat(4) {
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
            press(find(sheet(), "Resend OTP")!!)
        }
        assertEquals(4, sentOtps().distinct().size)
        assertTrue(texts(sheet()).toString(), texts(sheet()).contains("You have reached the limit for resending the OTP"))

        enterOtp(sentOtps().last())
        assertTrue(texts(checkout).contains("4160 21XX XXXX 3421"))
    }

    /** Saved quick options: "View all" shows the saved net banking; tapping it shows the fee and "Pay now" pays it. */
    @Test
    fun payWithSavedNetBanking() {
        val listener = RecordingListener()
        val checkout = startCheckout(PaidBackend(params(), reConfig()), listener)
        assertNull(find(screen(checkout), "Pay using net banking"))

        tap(find(screen(checkout), "View all")!!)
        idle()
        tap(find(screen(checkout), "Pay using net banking")!!)
        idle()
        assertTrue(texts(checkout).toString(), texts(checkout).contains("₹1,264.16"))
        press(find(screen(checkout), "Pay now")!!)

        val paid = response(listener, "success")
        assertEquals("HDFB", paid.getString("bankcode"))
        assertEquals("1264.16", paid.getString("net_amount_debit"))
    }

    /** Saved quick options: a saved card is not paid from the row: it opens the CVV sheet. */
    @Test
    fun savedCardOptionAsksForTheCvv() {
        val listener = RecordingListener()
        val checkout = startCheckout(backend(params(), reConfig()), listener)
        tap(find(screen(checkout), "4160 21XX XXXX 3421")!!)
        idle()

        assertNotNull(sheet().findViewById<EditText>(R.id.etCvv))
        assertTrue(texts(sheet()).contains("4160 21XX XXXX 3421"))
        assertTrue(listener.calls.isEmpty())
    }

    /** Saved quick options: the saved LazyPay is checked for eligibility; above its limit it can't be paid. */
    @Test
    fun ineligibleSavedPayLaterCannotBePaid() {
        val checkout = startCheckout(backend(params(amount = "12000.00"), reConfig()))
        tap(find(screen(checkout), "View all")!!)
        idle()
        assertTrue(texts(checkout).containsAll(listOf("LazyPay", "Not eligible")))

        tap(find(screen(checkout), "LazyPay")!!)
        idle()
        assertFalse(find(screen(checkout), "Pay now")!!.isEnabled)
    }

    /** Recommended tiles: a recommended wallet tile opens its proceed sheet, which pays with that wallet. */
    @Test
    fun walletTilePays() {
        val listener = RecordingListener()
        val checkout = startCheckout(PaidBackend(params(), reConfig()), listener)
        tap(find(screen(checkout), "Pay with your Amazon Pay balance")!!)
        idle()
        assertTrue(texts(sheet()).containsAll(listOf("Amazon Pay", "Proceed")))
        press(find(sheet(), "Proceed")!!)

        assertEquals("AMZPAY", response(listener, "success").getString("bankcode"))
    }

    private fun openPayLaterTile(checkout: CheckoutActivity) {
        val tiles = checkout.findViewById<RecyclerView>(R.id.rvrecommendedoptions)
        tiles.scrollToPosition(tiles.adapter!!.itemCount - 1)
        idle()
        tap(find(tiles, "LazyPay")!!)
        idle()
    }

    /** Recommended tiles: the Pay Later tile verifies the payer's number, then pays with LazyPay for that number. */
    @Test
    fun payLaterTileVerifiesTheNumberAndPays() {
        val listener = RecordingListener()
        val checkout = startCheckout(PaidBackend(params(), reConfig()), listener)
        openPayLaterTile(checkout)
        assertEquals("9876543210", sheet().findViewById<EditText>(R.id.etPhoneAndUPI).text.toString())
        press(find(sheet(), "Verify")!!)
        press(find(sheet(), "Proceed")!!)

        val paid = response(listener, "success")
        assertEquals("LAZYPAY", paid.getString("bankcode"))
        assertEquals("9876543210", paid.getString("payer_phone"))
    }

    /** Recommended tiles: the Pay Later tile checks the payer's number first; above the limit it is refused. */
    @Test
    fun payLaterTileChecksTheNumber() {
        val listener = RecordingListener()
        val checkout = startCheckout(backend(params(amount = "12000.00"), reConfig()), listener)
        openPayLaterTile(checkout)
        assertEquals("9876543210", sheet().findViewById<EditText>(R.id.etPhoneAndUPI).text.toString())
        press(find(sheet(), "Verify")!!)

        assertTrue(texts(sheet()).toString(), texts(sheet()).contains("This mobile number is not eligible for this payment option"))
        assertTrue(listener.calls.isEmpty())
    }

    /** The server has a bank account registered for this payer (third-party verification). */
    private class TpvBackend(params: PayUPaymentParams, config: BaseConfig) :
        LocalPaymentBackend(RuntimeEnvironment.getApplication(), params, config) {
        override fun fetchConfig() {
            super.fetchConfig()
            InternalConfig.userAccountInfoList = listOf(UserAccountInfo().apply {
                bankName = "HDFC Bank"
                accountDetails = PayUBeneficiaryDetail().apply {
                    beneficiaryName = "Ananya Rao"
                    beneficiaryAccountNumber = "50100234567812"
                    beneficiaryIfsc = "HDFC0000240"
                }
            })
        }
    }

    /** TPV accounts: L1 says the payer can pay only from the registered account, and net banking offers that account. */
    @Test
    fun tpvAccountShownOnL1() {
        val checkout = startCheckout(TpvBackend(params(), config()))
        val l1 = texts(checkout)
        assertTrue(l1.toString(), l1.contains("You can pay only from your bank account registered with the merchant"))
        assertTrue(l1.toString(), l1.contains("Pay using HDFC Bank (A/c XXXX7812)"))

        tap(find(screen(checkout), "Net Banking")!!)
        idle()
        assertFalse(texts(checkout).toString(), texts(checkout).contains("ICICI Bank"))
        tap(find(screen(checkout), "HDFC Bank")!!)
        idle()
        assertTrue(texts(checkout).toString(), texts(checkout).contains("Pay only from your account ending with 7812"))
    }
}
