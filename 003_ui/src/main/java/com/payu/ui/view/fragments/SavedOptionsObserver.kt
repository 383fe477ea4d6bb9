package com.payu.ui.view.fragments

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.models.PaymentModeList

/**
 * Switches the saved-options area between the unlock prompt and the list of saved modes.
 */
class SavedOptionsObserver(private val fragment: PaymentOptionsFragment) :
    Observer<PaymentModeList> {

    override fun onChanged(savedOptions: PaymentModeList?) {
        if (savedOptions != null && savedOptions.paymentModes?.isNotEmpty() == true) {
            // When isAvailable() is true, the saved modes are not listed; the row instead prompts
            // the user to unlock them and shows the phone from the payment params.
            if (savedOptions.isAvailable()) {
                fragment.unlockSavedLayout?.visibility = View.VISIBLE
                fragment.viewAllText?.visibility = View.GONE
                fragment.unlockSavedLayout?.setBackgroundColor(
                    ContextCompat.getColor(
                        fragment.context!!,
                        R.color.payu_color_ffffff
                    )
                )
                fragment.unlockSavedLayout?.findViewById<ImageView>(R.id.ivPaymentOptionIcon)
                    ?.setImageDrawable(fragment.context?.getDrawable(R.drawable.payu_lock))
                fragment.unlockSavedLayout
                    ?.findViewById<TextView>(R.id.tvPaymentOptionName)?.text =
                    fragment.context?.getString(R.string.payu_unlock_saved_options)


                val phone = SdkUiInitializer.apiLayer?.payUPaymentParams?.phone
                fragment.unlockSavedLayout
                    ?.findViewById<TextView>(R.id.tvPaymentOptionDetails)?.text =
                    fragment.context?.getString(R.string.of_user, phone)


                fragment.unlockSavedLayout
                    ?.findViewById<TextView>(R.id.tvOfferText)?.visibility = View.GONE


            } else {
                // Otherwise the modes are listed through the fragment's private showPaymentModes.
                PaymentOptionsFragment.handleOptions(fragment, savedOptions)
            }
        } else {
            // A null or empty list hides both the quick options and the unlock row.
            fragment.quickOptionsLayout?.visibility = View.GONE
            fragment.unlockSavedLayout?.visibility = View.GONE
        }
    }
}
