/*
 * Tests of SdkUiInitializer.startPayment under Robolectric, checking where the payment flow goes
 * for each kind of host activity. Each test builds a host, calls startPayment with a backend from
 * CheckoutTestSupport and a RecordingListener, calls idle(), and then reads what is on screen or
 * what the listener recorded. openCheckout takes the activity the host launched for a result,
 * checks that it is CheckoutActivity with request code 102, and builds it from that same intent so
 * it receives the extras startPayment set. The cases are a plain Activity, a FragmentActivity that
 * first shows a quick-pay sheet, and QR scan with and without a hash from the merchant.
 */
package com.payu.ui

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import com.payu.ui.CheckoutTestSupport.RecordingListener
import com.payu.ui.CheckoutTestSupport.backend
import com.payu.ui.CheckoutTestSupport.config
import com.payu.ui.CheckoutTestSupport.find
import com.payu.ui.CheckoutTestSupport.idle
import com.payu.ui.CheckoutTestSupport.tap
import com.payu.ui.CheckoutTestSupport.texts
import com.payu.ui.view.activities.CheckoutActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The three ways startPayment opens the checkout. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class StartPaymentTest {

    private fun openCheckout(host: Activity): CheckoutActivity {
        // Takes the next launch recorded on the host's shadow; it is null when nothing was
        // started, which the last test relies on.
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(CheckoutActivity::class.java.name, started.intent.component?.className)
        assertEquals(102, started.requestCode)
        // Passing the recorded intent rather than a fresh one gives the checkout the data
        // startPayment put into it.
        val checkout = Robolectric.buildActivity(CheckoutActivity::class.java, started.intent).setup().get()
        idle()
        return checkout
    }

    /** A plain activity goes straight to the checkout, which lists the backend's modes. */
    @Test
    fun checkoutShowsThePaymentOptions() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        SdkUiInitializer.startPayment(host, backend(), RecordingListener())

        val screen = texts(openCheckout(host))
        // contains needs an exact list entry, while any with it.contains also matches text inside
        // a longer entry, such as an amount shown as "1,250".
        assertTrue(screen.toString(), screen.contains("Net Banking"))
        assertTrue(screen.toString(), screen.contains("Wallets"))
        assertTrue(screen.toString(), screen.any { it.contains("1,250") })
        assertTrue(screen.toString(), screen.any { it.contains("Masala Bazaar") })
    }

    /** A FragmentActivity first gets the quick-pay sheet; "Other options" opens checkout. */
    @Test
    fun quickPaySheetLeadsToCheckout() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        SdkUiInitializer.startPayment(host, backend(), RecordingListener())
        idle()

        // The latest dialog is read after idle(), so it is the sheet startPayment has just shown.
        val sheet = ShadowDialog.getLatestDialog()
        val sheetTexts = texts(sheet)
        assertTrue(sheetTexts.toString(), sheetTexts.any { it.contains("XXXX 3421") })
        // find gives null when no view has that text, so the !! makes the test fail at this point.
        tap(find(sheet.window!!.decorView, "Other options")!!)
        idle()
        assertTrue(texts(openCheckout(host)).contains("Net Banking"))
    }

    /** With QR scan on, the scanner asks the merchant for its hash, then checkout opens. */
    @Test
    fun qrScanAsksForTheHashThenContinues() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val listener = RecordingListener()
        SdkUiInitializer.startPayment(host, backend(config = config(qrScan = true)), listener)
        idle()

        // Exactly one hash, "qr_scanner_hash", must have been requested before the checkout is
        // opened.
        assertEquals(listOf("qr_scanner_hash"), listener.hashes)
        assertTrue(texts(openCheckout(host)).contains("Net Banking"))
    }

    /** QR scan, failure: no hash from the merchant means the scan fails and the merchant hears it. */
    @Test
    fun qrScanWithoutHashReportsAnError() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A null hashValue makes the listener answer the hash request with no hash.
        val listener = RecordingListener().apply { hashValue = null }
        SdkUiInitializer.startPayment(host, backend(config = config(qrScan = true)), listener)
        idle()

        assertTrue(listener.calls.toString(), listener.calls.any { it.startsWith("error:") })
        // After the failed scan, no further activity may have been started.
        assertEquals(null, shadowOf(host).nextStartedActivityForResult)
    }
}
