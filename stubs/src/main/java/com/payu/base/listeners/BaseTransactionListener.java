// Stand-in for the base SDK's BaseTransactionListener (outside package, not available here); written from the library's calls.
package com.payu.base.listeners;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.payu.base.models.PaymentModel;

import java.util.HashMap;

/** Callbacks of a payment in progress. Every method has an empty default body: implementers override only what they use. */
public interface BaseTransactionListener extends BaseApiListener {
    default void onPaymentSuccess(Object response) {
    }

    default void onPaymentFailure(Object response) {
    }

    default void onPaymentCancel() {
    }

    default void loadNextState(PaymentModel paymentModel) {
    }

    default void loadNextState(Fragment fragment) {
    }

    default void setWebViewProperties(WebView webView, Object bank) {
    }

    default void showLoaderScreen(boolean show) {
    }

    default void loadRetryPaymentOption() {
    }

    /** Asks for the hashes named in map; the answer goes to hashGenerationListener.onHashGenerated. */
    default void generateHash(HashMap<String, String> map, HashGenerationListener hashGenerationListener) {
    }
}
