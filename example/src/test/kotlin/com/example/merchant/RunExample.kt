package com.example.merchant

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.payu.ui.view.activities.CheckoutActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Starts the merchant app as a user would (Robolectric is the Android device here), taps its Pay
 * button and prints what each screen shows. The README's start command runs this.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class RunExample {

    @Test
    fun startCheckout() {
        val merchant = Robolectric.buildActivity(MerchantActivity::class.java).setup().get()
        printScreen("Merchant app", merchant)
        tap(findText(merchant.window.decorView, "Pay ₹${MerchantActivity.AMOUNT}")!!)
        idle()

        // Quick pay first shows the saved options over the merchant's screen; "Other options"
        // (or no saved option) leads to the full checkout.
        val sheet = ShadowDialog.getLatestDialog()
        if (sheet != null && sheet.isShowing) {
            printScreen("Quick pay sheet", sheet)
            findText(sheet.window!!.decorView, "Other options")?.let { tap(it); idle() }
        }
        val started = shadowOf(merchant).nextStartedActivity
        if (started?.component?.className == CheckoutActivity::class.java.name) {
            val checkout = Robolectric.buildActivity(CheckoutActivity::class.java, started).setup().get()
            idle()
            printScreen("Checkout", checkout)
            assertTrue(visibleTexts(checkout.window.decorView).isNotEmpty())
        }
    }

    private fun idle() {
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) }
    }

    private fun tap(view: View) {
        var clickable: View? = view
        while (clickable != null && !clickable.isClickable) clickable = clickable.parent as? View
        (clickable ?: view).performClick()
    }

    private fun printScreen(title: String, screen: Any) {
        val root = when (screen) {
            is Activity -> screen.window.decorView
            is Dialog -> screen.window!!.decorView
            else -> return
        }
        println("===== $title =====")
        visibleTexts(root).forEach { println("  $it") }
    }

    companion object {
        /** The texts a user sees: shown TextViews (buttons too), top to bottom as laid out. */
        fun visibleTexts(view: View): List<String> {
            val texts = ArrayList<String>()
            if (!view.isShown) return texts
            if (view is TextView && view.text.isNotBlank()) {
                texts.add(if (view is Button) "[${view.text}]" else view.text.toString())
            }
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) texts.addAll(visibleTexts(view.getChildAt(i)))
            }
            return texts
        }

        fun findText(view: View, text: String): View? {
            if (view is TextView && view.text.toString().trim().equals(text, ignoreCase = true) && view.isShown) return view
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) findText(view.getChildAt(i), text)?.let { return it }
            }
            return null
        }
    }
}
