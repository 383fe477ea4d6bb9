package com.payu.ui

import com.payu.ui.CheckoutTestSupport.RecordingListener
import com.payu.ui.CheckoutTestSupport.backend
import com.payu.ui.CheckoutTestSupport.find
import com.payu.ui.CheckoutTestSupport.idle
import com.payu.ui.CheckoutTestSupport.startCheckout
import com.payu.ui.CheckoutTestSupport.tap
import com.payu.ui.CheckoutTestSupport.texts
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class CardJobsTest {
    @Test
    fun explore() {
        val listener = RecordingListener()
        val activity = startCheckout(backend(), listener)
        println("L1: " + texts(activity))
        tap(find(activity.window.decorView, "Credit / Debit Cards")!!)
        idle()
        println("L2: " + texts(activity))
        println("frags: " + activity.supportFragmentManager.fragments)
        val root = activity.window.decorView
        type(root.findViewById(R.id.et_add_card), "4160210000000003")
        println("num: " + texts(activity))
        type(root.findViewById(R.id.etExpiry), "1230")
        type(root.findViewById(R.id.etCvv), "123")
        type(root.findViewById(R.id.etNameOnCard), "ANANYA RAO")
        println("filled: " + texts(activity) + " pay enabled=" + root.findViewById<android.view.View>(R.id.btnPay).isEnabled)
        tap(find(root, "Pay now")!!)
        idle()
        println("after: " + texts(activity) + " calls=" + listener.calls)
    }

    @Test
    fun exploreIntl() {
        val listener = RecordingListener()
        val activity = startCheckout(backend(), listener)
        tap(find(activity.window.decorView, "Credit / Debit Cards")!!)
        idle()
        val root = activity.window.decorView
        type(root.findViewById(R.id.et_add_card), "4012000000000008")
        type(root.findViewById(R.id.etExpiry), "1230")
        type(root.findViewById(R.id.etCvv), "123")
        println("intl1: " + texts(activity) + " pay enabled=" + root.findViewById<android.view.View>(R.id.btnPay).isEnabled)
        type(root.findViewById(R.id.etNameOnCard), "JOHN SMITH")
        println("intl2: " + texts(activity) + " pay enabled=" + root.findViewById<android.view.View>(R.id.btnPay).isEnabled)
        root.findViewById<android.view.View>(R.id.btnPay).performClick()
        idle()
        println("intl3: " + texts(activity) + " calls=" + listener.calls + " frags=" + activity.supportFragmentManager.fragments)
    }

    @Test
    fun exploreEmi() {
        val listener = RecordingListener()
        val activity = startCheckout(backend(params = CheckoutTestSupport.params(amount = "12000.00")), listener)
        tap(find(activity.window.decorView, "EMI")!!)
        idle()
        println("emi1: " + texts(activity) + " frags=" + activity.supportFragmentManager.fragments)
        tap(find(activity.window.decorView, "Credit Card")!!)
        idle()
        println("emi2: " + texts(activity) + " frags=" + activity.supportFragmentManager.fragments)
        tap(find(activity.window.decorView, "HDFC Bank")!!)
        idle()
        println("emi3: " + texts(activity) + " frags=" + activity.supportFragmentManager.fragments)
        val proceed = find(activity.window.decorView, "Proceed")
        println("proceed=" + proceed + " enabled=" + proceed?.isEnabled)
        proceed?.let { tap(it) }
        idle()
        println("emi4: " + texts(activity) + " frags=" + activity.supportFragmentManager.fragments + " calls=" + listener.calls)
        println("dialog: " + org.robolectric.shadows.ShadowDialog.getLatestDialog()?.let { texts(it) })
    }

    private fun type(field: android.widget.EditText, text: String) {
        field.requestFocus()
        for (c in text) { field.append(c.toString()); idle() }
    }
}
