/*
 * Switches the payment options screen between a locked saved-options row, the quick options list
 * and hiding both, depending on the observed saved payment modes state. An expanded state with
 * modes shows the unlock row with a lock icon and the user's phone. A state with modes that is not
 * expanded goes to showQuickOptions, and a null or empty state hides both layouts.
 */
package com.payu.ui.view.fragments

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.models.PaymentModesState

class SavedOptionsObserver(private val fragment: PaymentOptionsFragment) :
    Observer<PaymentModesState> {

    override fun onChanged(savedOptions: PaymentModesState?) {
        // The == true check treats a null modes list like an empty one.
        if (savedOptions != null && savedOptions.paymentModes?.isNotEmpty() == true) {
            if (savedOptions.expanded) {
                fragment.unlockSavedOptionsLayout?.visibility = View.VISIBLE
                fragment.viewAllButton?.visibility = View.GONE
                fragment.unlockSavedOptionsLayout?.setBackgroundColor(
                    ContextCompat.getColor(
                        fragment.context!!,
                        R.color.payu_color_ffffff
                    )
                )
                fragment.unlockSavedOptionsLayout?.findViewById<ImageView>(R.id.ivPaymentOptionIcon)
                    ?.setImageDrawable(fragment.context?.getDrawable(R.drawable.payu_lock))
                fragment.unlockSavedOptionsLayout
                    ?.findViewById<TextView>(R.id.tvPaymentOptionName)?.text =
                    fragment.context?.getString(R.string.payu_unlock_saved_options)


                // The phone may be null if the API layer or its params are unset, and it is passed
                // to the string format as it is.
                val phone = SdkUiInitializer.apiLayer?.payUPaymentParams?.phone
                fragment.unlockSavedOptionsLayout
                    ?.findViewById<TextView>(R.id.tvPaymentOptionDetails)?.text =
                    fragment.context?.getString(R.string.of_user, phone)


                fragment.unlockSavedOptionsLayout
                    ?.findViewById<TextView>(R.id.tvOfferText)?.visibility = View.GONE


            } else {
                fragment.showQuickOptions(savedOptions)
            }
        } else {
            fragment.quickOptionsLayout?.visibility = View.GONE
            fragment.unlockSavedOptionsLayout?.visibility = View.GONE
        }
    }
}
