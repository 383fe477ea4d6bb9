package com.payu.ui

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.BaseConfig
import com.payu.base.models.PayUPaymentParams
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
import com.payu.stubs.backend.LocalPaymentBackend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class L1JobsTest {

    private val unlockTile = "Unlock your saved options and more offers"

    /** The merchant turns on recommended options (and with them the saved options' fetch). */
    private fun reConfig(): BaseConfig = config().apply { enableREOptions = true }

    /** A payer whose merchant credential has no saved options; the phone has some behind an OTP. */
    private fun guestParams(): PayUPaymentParams = params().apply { userCredential = "mbz_merchant:guest@example.com" }

    private fun sheet(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /** The one-time code the backend last sent (its log is the stand-in for the SMS). */
    private fun lastOtp(): String? = ShadowLog.getLogsForTag(LocalPaymentBackend.TAG)
        .mapNotNull { Regex("One-time code (\\d{6}) sent").find(it.msg)?.groupValues?.get(1) }.lastOrNull()

    private fun sendOtp(phone: String) {
        sheet().findViewById<EditText>(R.id.etPhoneNumberGv).setText(phone)
        tap(find(sheet(), "Send OTP")!!)
        idle()
    }

    private fun enterOtp(otp: String) {
        sheet().findViewById<EditText>(R.id.etOtpGv).setText(otp)
        tap(find(sheet(), "Verify")!!)
        idle()
    }

    @Test
    fun job8_otpUnlocksSavedOptions() {
        val checkout = startCheckout(backend(guestParams(), reConfig()))
        println("J8 before: " + texts(checkout))
        tap(find(checkout.window.decorView, unlockTile)!!)
        idle()
        sendOtp("9876543210")
        println("J8 otp sheet: " + texts(sheet()))
        enterOtp(lastOtp()!!)
        println("J8 after: " + texts(checkout))
        println("J8 dialogs: " + ShadowDialog.getShownDialogs().map { it.isShowing to texts(it) })
        println("J8 token: " + com.payu.ui.model.utils.Utils.getGlobalVaultStoredUserToken(checkout))
        println("J8 logs: " + ShadowLog.getLogs().filter { it.tag != "PayUAnalytics" }.map { it.tag + ":" + it.msg }.takeLast(40))
    }

    @Test
    fun job8_wrongOtpAndBadPhone() {
        val checkout = startCheckout(backend(guestParams(), reConfig()))
        tap(find(checkout.window.decorView, unlockTile)!!)
        idle()
        sendOtp("98765")
        println("J8b bad phone: " + texts(sheet()) + " log=" + lastOtp())
        sendOtp("9876543210")
        val wrong = if (lastOtp() == "000000") "111111" else "000000"
        enterOtp(wrong)
        println("J8b wrong1: " + texts(sheet()))
        enterOtp(wrong)
        println("J8b wrong2: " + texts(sheet()))
        enterOtp(wrong)
        println("J8b wrong3: " + texts(sheet()))
        repeat(4) {
            sheet().findViewById<View>(R.id.tvResendOtpGv).performClick()
            idle()
            println("J8b resend$it: " + texts(sheet()) + " otp=" + lastOtp())
        }
    }

    @Test
    fun job9_payWithSavedNetBanking() {
        val listener = RecordingListener()
        val p = params()
        val checkout = startCheckout(PaidBackend(p, reConfig()), listener)
        tap(find(checkout.window.decorView, "View all")!!)
        idle()
        println("J9 all: " + texts(checkout))
        tap(find(checkout.window.decorView, "Pay using net banking")!!)
        idle()
        println("J9 selected: " + texts(checkout))
        tap(find(checkout.window.decorView, "Pay now")!!)
        idle()
        println("J9 calls: " + listener.calls)
    }

    @Test
    fun job9_cardAndBnpl() {
        val listener = RecordingListener()
        val checkout = startCheckout(backend(params(amount = "12000.00"), reConfig()), listener)
        tap(find(checkout.window.decorView, "View all")!!)
        idle()
        println("J9b all: " + texts(checkout))
        tap(find(checkout.window.decorView, "4160 21XX XXXX 3421")!!)
        idle()
        println("J9b card sheet: " + texts(sheet()))
    }

    @Test
    fun job10_tiles() {
        val listener = RecordingListener()
        val p = params()
        val checkout = startCheckout(PaidBackend(p, reConfig()), listener)
        tap(find(checkout.window.decorView, "Pay with your Amazon Pay balance")!!)
        idle()
        println("J10 sheet: " + texts(sheet()))
        tap(find(sheet(), "Proceed")!!)
        idle()
        println("J10 calls: " + listener.calls)
        val rv = checkout.findViewById<RecyclerView>(R.id.rvrecommendedoptions)
        rv.scrollToPosition(rv.adapter!!.itemCount - 1)
        idle()
        println("J10 scrolled: " + texts(rv))
        tap(find(rv, "LazyPay")!!)
        idle()
        println("J10 bnpl sheet: " + texts(sheet()))
    }
}
