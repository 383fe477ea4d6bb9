/*
 * Toggles a NetBankingFragment's add-new-card header from a Boolean flag. When active, the header
 * becomes a currency-choice prompt showing the payment amount plus the fragment's additional
 * charge; when inactive, it is hidden with GONE.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.PaymentUtils

internal class CurrencyConversionObserver(private val fragment: NetBankingFragment) : Observer<Boolean> {
    override fun onChanged(isActive: Boolean) {
        if (isActive) {
            // A missing or non-numeric amount gives null, which carries through to
            // formatAmountDigits as a null string; for example "100.50" plus a charge of 2.0
            // yields "102.5".
            val amount = SdkUiInitializer.getApiLayer()?.payUPaymentParams?.amount?.toDoubleOrNull()
            val calculated = amount?.plus(fragment.additionalCharge)
            fragment.addNewCardHeader?.visibility = View.VISIBLE
            fragment.savedOptionText?.text = fragment.context?.getString(R.string.payu_choose_currency_to_pay)
            fragment.savedOptionDetails?.text = fragment.context?.getString(R.string.payu_equivalent_to_amount, PaymentUtils.formatAmountDigits(calculated?.toString()))
            fragment.savedOptionDetails?.visibility = View.VISIBLE

            fragment.addIcon?.setImageResource(R.drawable.payu_all_currencies)
            fragment.rightArrow?.visibility = View.GONE
        } else fragment.addNewCardHeader?.visibility = View.GONE
    }
}
