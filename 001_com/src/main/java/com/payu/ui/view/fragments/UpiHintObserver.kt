/*
 * Shows the net banking header as a UPI entry hint on true and hides the header on false.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer
import com.payu.ui.R

class UpiHintObserver(val fragment: NetBankingFragment) : Observer<Boolean> {
    override fun onChanged(isHintApplicable: Boolean) {
        if (isHintApplicable) {
            fragment.addNewCardHeader?.visibility = View.VISIBLE
            // The option text gets the pay-by-UPI-ID string, and the details text is filled but
            // kept GONE.
            fragment.savedOptionText?.text = fragment.context?.getString(R.string.payu_pay_by_upi_id)
            fragment.savedOptionDetails?.text = fragment.context?.getString(R.string.payu_or_phone_number)
            fragment.savedOptionDetails?.visibility = View.GONE
        } else
            fragment.addNewCardHeader?.visibility = View.GONE
    }
}
