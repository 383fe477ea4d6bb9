/*
 * Shows a one-screen order with a Pay button. Tapping it builds the payment params and the
 * checkout config, then starts the SDK checkout with this activity as the listener. Every callback
 * the checkout makes ends in report, including hash requests and web view setup. report logs the
 * line, prints it and shows it in resultText.
 */
package com.example.merchant

import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.payu.base.models.BaseConfig
import com.payu.base.models.ErrorResponse
import com.payu.base.models.PayUPaymentParams
import com.payu.stubs.backend.LocalPaymentBackend
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.listeners.PayUCheckoutProListener
import com.payu.ui.model.listeners.PayUHashGenerationListener
import java.security.MessageDigest

/**
 * The merchant's side of a checkout: builds the payment params and the look of the checkout,
 * hands them with the payment backend (here the stand-in from stubs/) to
 * SdkUiInitializer.startPayment, and hears the result through PayUCheckoutProListener.
 */
class MerchantActivity : AppCompatActivity(), PayUCheckoutProListener {

    /**
     * Assigned in onCreate before the Pay button can be tapped, because report writes every
     * callback line here.
     */
    lateinit var resultText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val payButton = Button(this).apply { text = "Pay ₹$AMOUNT" }
        resultText = TextView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(this@MerchantActivity).apply { text = "Order $TXN_ID: 2 thalis, 1 lassi" })
            addView(payButton)
            addView(resultText)
        })
        payButton.setOnClickListener { startPayment() }
    }

    fun startPayment() {
        // The user credential joins KEY and the payer's email with a colon.
        val params = PayUPaymentParams.Builder()
            .setKey(KEY)
            .setTransactionId(TXN_ID)
            .setAmount(AMOUNT)
            .setEmail("ananya.rao@example.com")
            .setPhone("9876543210")
            .setUserCredential("$KEY:ananya.rao@example.com")
            .setIsProduction(false)
            .build()
        // How the checkout looks: colours given as hex strings, an exit confirmation on the
        // checkout screen, and saved cards enabled.
        val config = BaseConfig().apply {
            merchantName = "Masala Bazaar"
            primaryColor = "#B23A48"
            primaryColorDark = "#7A1F2B"
            baseTextColor = "#FFFFFF"
            showExitConfirmationOnCheckoutScreen = true
            enableSavedCard = true
        }
        // this serves both as the activity that hosts the checkout and as the listener that hears
        // its results.
        SdkUiInitializer.startPayment(this, LocalPaymentBackend(this, params, config), this)
    }

    override fun onPaymentSuccess(response: Any) = report("onPaymentSuccess: $response")

    override fun onPaymentFailure(response: Any) = report("onPaymentFailure: $response")

    override fun onPaymentCancel(isTxnInitiated: Boolean) = report("onPaymentCancel: isTxnInitiated=$isTxnInitiated")

    override fun onError(errorResponse: ErrorResponse) =
        report("onError: ${errorResponse.errorCode} ${errorResponse.errorMessage}")

    /**
     * A merchant computes hashes on its own server with the salt that only it knows; the demo
     * does it here: sha512 of the hash string followed by the salt.
     */
    override fun generateHash(map: HashMap<String, String>, hashGenerationListener: PayUHashGenerationListener) {
        // If either key is missing, the request is dropped and onHashGenerated is never called for
        // it.
        val hashName = map["hashName"] ?: return
        val hashString = map["hashString"] ?: return
        report("generateHash: $hashName")
        // For example, hashString "a|b" is hashed as "a|b" followed by SALT. The 64 digest bytes
        // become 128 lowercase hex characters, two per byte (0x0a gives "0a").
        val digest = MessageDigest.getInstance("SHA-512").digest((hashString + SALT).toByteArray())
        hashGenerationListener.onHashGenerated(hashMapOf(hashName to digest.joinToString("") { "%02x".format(it) }))
    }

    override fun setWebViewProperties(webView: WebView?, bank: Any?) = report("setWebViewProperties: $bank")

    /**
     * Only the latest line stays in resultText, while every line goes to the log and to standard
     * output.
     */
    private fun report(line: String) {
        Log.i("Merchant", line)
        println("[merchant] $line")
        resultText.text = line
    }

    /**
     * AMOUNT is sent as a two-decimal string and also labels the Pay button, which RunExample
     * finds by that text.
     */
    companion object {
        const val KEY = "mbz_merchant"
        const val SALT = "demo-salt-not-secret"
        const val TXN_ID = "MB1001"
        const val AMOUNT = "1250.00"
    }
}
