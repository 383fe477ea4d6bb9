/*
 * Fills the other-options list of the payment options fragment from the observed payment modes.
 * When the list is null, it hides that section and closes the host activity instead.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer
import com.payu.base.models.PaymentMode
import com.payu.ui.model.adapters.OtherOptionAdapter

class PaymentModesObserver(private val fragment: PaymentOptionsFragment) : Observer<ArrayList<PaymentMode>?> {
    override fun onChanged(otherOptions: ArrayList<PaymentMode>?) {
        if (otherOptions == null){
            fragment.otherOptionsLayout?.visibility = View.GONE

            // Finishing is skipped when the fragment is detached or the activity is already
            // finishing or destroyed.
            if (fragment.activity != null && !fragment.requireActivity().isFinishing && !fragment.requireActivity().isDestroyed) {
                fragment.requireActivity().finish()
            }

        } else {
            fragment.checkoutOptionsLayout?.visibility = View.VISIBLE
            fragment.otherOptionsRecycler?.adapter = OtherOptionAdapter(fragment.viewModel!!, otherOptions)
        }
    }
}
