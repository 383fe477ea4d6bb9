package com.payu.ui

import android.widget.EditText
import com.payu.ui.CheckoutTestSupport.RecordingListener
import com.payu.ui.CheckoutTestSupport.find
import com.payu.ui.CheckoutTestSupport.idle
import com.payu.ui.CheckoutTestSupport.startCheckout
import com.payu.ui.CheckoutTestSupport.tap
import com.payu.ui.CheckoutTestSupport.texts
import com.payu.ui.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class SavedJobsTest {
    private fun be() = CheckoutTestSupport.backend(config = CheckoutTestSupport.config().apply { enableREOptions = true })
    private fun dump(tag: String, a: android.app.Activity) {
        println("$tag SCREEN: " + texts(a))
        println("$tag DIALOGS: " + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { texts(it) })
    }

    @Test
    fun exploreCard() {
        val l = RecordingListener()
        val checkout = startCheckout(be(), l)
        tap(find(checkout.window.decorView, "Credit / Debit Cards")!!)
        idle()
        tap(find(checkout.window.decorView, "4160 21XX XXXX 3421")!!)
        idle()
        dump("CARD", checkout)
        val d = ShadowDialog.getLatestDialog()
        val cvv = d.window!!.decorView.findViewById<EditText>(R.id.etCvv)
        println("CVV field: $cvv")
        cvv?.setText("123")
        idle()
        dump("CARD2", checkout)
        tap(find(d.window!!.decorView, "Pay now") ?: d.window!!.decorView.findViewById(R.id.btnPay))
        idle()
        dump("CARD3", checkout)
        println("CALLS: ${l.calls}")
    }

    @Test
    fun exploreManage() {
        val checkout = startCheckout(be())
        val icon = checkout.findViewById<android.view.View>(R.id.ivManageOption)
        println("MANAGE ICON: $icon shown=${icon?.isShown}")
        tap(icon)
        idle()
        dump("MANAGE", checkout)
    }

    @Test
    fun exploreSodexo() {
        val l = RecordingListener()
        val checkout = startCheckout(be(), l)
        tap(find(checkout.window.decorView, "Pluxee (Sodexo) Meal Card")!!)
        idle()
        dump("SODEXO", checkout)
        println("CALLS: ${l.calls}")
    }

    @Test
    fun exploreWallets() {
        val l = RecordingListener()
        val checkout = startCheckout(be(), l)
        tap(find(checkout.window.decorView, "Wallets")!!)
        idle()
        dump("WALLETS", checkout)
        find(checkout.window.decorView, "PayZapp Wallet")?.let { tap(it) }
        idle()
        dump("OLW", checkout)
        println("CALLS: ${l.calls}")
    }
}
