package com.payu.ui.view.fragments

import com.payu.base.models.PaymentOption
import com.payu.base.models.SavedCardOption
import com.payu.base.models.SodexoCardOption
import com.payu.ui.model.utils.MultipleClickHandler

/**
 * Applies a load amount chosen for a Sodexo card and passes the option on to the view model.
 */
internal class SodexoLoadAmountListener(
    private val option: SodexoCardOption?,
    private val fragment: PaymentOptionFragment,
) : (Number) -> Unit {

    override fun invoke(amount: Number) {
        val value = amount.toDouble()
        // Repeated rapid clicks are ignored, and so is a null option.
        if (MultipleClickHandler.isSafeOnClickListener() && option != null) {
            // Stored as a Double string, so 500 becomes "500.0".
            option.loadAmount = value.toString()
            val vm = fragment.viewModel
            if (vm != null) {
                val paymentOption: PaymentOption = option
                // Clears the saved-card flag only when this option is also a SavedCardOption.
                if (paymentOption is SavedCardOption) vm.isCardOption = false
                vm.updatePaymentState(option)
            }
        }
    }
}
