/*
 * Renders the saved-options area of a QuickOptionsFragment from a PaymentOptionsState. A locked
 * state with options turns the unlock row into a lock prompt naming the payer's phone and hides
 * view-all. An unlocked state is handed to populateQuickOptions. A null state, or a null or empty
 * options list, hides both the quick options and the unlock layouts.
 */
package com.payu.ui.view.fragments

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.models.PaymentOptionsState

internal class LockedOptionObserver(private val fragment: QuickOptionsFragment) : Observer<PaymentOptionsState> {
    override fun onChanged(optionsState: PaymentOptionsState?) {
        val savedOptions = optionsState?.options
        // Both branches below need a non-null state with at least one option; anything else falls
        // through to hiding.
        if (optionsState != null && savedOptions != null && savedOptions.isNotEmpty()) {
            if (optionsState.locked) {
                fragment.unlockSavedOptionsLayout?.visibility = View.VISIBLE
                fragment.viewAllText?.visibility = View.GONE
                // context!! throws if the fragment is detached when a locked state arrives.
                fragment.unlockSavedOptionsLayout?.setBackgroundColor(ContextCompat.getColor(fragment.context!!, R.color.payu_color_ffffff))
                fragment.unlockSavedOptionsLayout?.findViewById<ImageView>(R.id.ivPaymentOptionIcon)?.apply {
                    setImageDrawable(fragment.context?.getDrawable(R.drawable.payu_lock))
                }
                fragment.unlockSavedOptionsLayout?.findViewById<TextView>(R.id.tvPaymentOptionName)?.apply {
                    text = fragment.context?.getString(R.string.payu_unlock_saved_options)
                }
                fragment.unlockSavedOptionsLayout?.findViewById<TextView>(R.id.tvPaymentOptionDetails)?.apply {
                    // A missing phone in the payment params is passed to the format arguments as
                    // null.
                    text = fragment.context?.getString(R.string.of_user, SdkUiInitializer.getApiLayer()?.payUPaymentParams?.phone)
                }
                // The row's offer text is hidden because the lock prompt carries no offer.
                fragment.unlockSavedOptionsLayout?.findViewById<TextView>(R.id.tvOfferText)?.visibility = View.GONE
            } else fragment.populateQuickOptions(optionsState)
        } else {
            fragment.quickOptionsLayout?.visibility = View.GONE
            fragment.unlockSavedOptionsLayout?.visibility = View.GONE
        }
    }
}
