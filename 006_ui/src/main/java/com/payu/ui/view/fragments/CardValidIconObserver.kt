package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

/**
 * Shows or hides the `cardValidIcon` of the hosting [PaymentFormFragment].
 *
 * @property paymentFormFragment A reference to the [PaymentFormFragment] hosting this observer.
 */
class CardValidIconObserver(val paymentFormFragment: WalletFragment) : Observer<Boolean> {
    /**
     * Called when the observed value changes.
     * If `receiver` is `true`, the icon is made visible; if it is `false`, it is made GONE.
     *
     * @param receiver The new value.
     */
    override fun onChanged(receiver: Boolean?) {
        // Expects a non-null value, since the cast fails on null. A missing icon view is skipped.
        paymentFormFragment.verifiedImage?.visibility = if (receiver as Boolean) View.VISIBLE else View.GONE
    }
}
