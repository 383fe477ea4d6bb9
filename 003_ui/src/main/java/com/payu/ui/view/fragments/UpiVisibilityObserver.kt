package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer
import com.payu.ui.R

// Updates the visibility according to UPI cofiguration
class UpiVisibilityObserver(private val fragment: NetBankingFragment) : Observer<Boolean> {

    // onChanged function is called whenever UPI configuration changes
    override fun onChanged(upiConfigured: Boolean) {

        // Updation of views if upi is configured
        if (upiConfigured) {
            NetBankingFragment.getAddNewCardHeader(fragment)?.visibility = View.VISIBLE
            fragment.savedOptionLabel?.text = fragment.context?.getString(R.string.payu_pay_by_upi_id)
            // The details text is filled and then hidden in the same update.
            NetBankingFragment.getSavedOptionDetails(fragment)?.text = fragment.context?.getString(R.string.payu_or_phone_number)
            NetBankingFragment.getSavedOptionDetails(fragment)?.visibility = View.GONE
        } else {
            // When UPI is off, only the header is hidden; the label and details keep their
            // previous text.
            NetBankingFragment.getAddNewCardHeader(fragment)?.visibility = View.GONE
        }
    }
}
