package com.payu.ui.view.fragments

import com.payu.base.models.EMIOption

class EmiSelectionCallback(private val owner: AddCardFragment) : Function3<EMIOption?, String, String, Unit> {
    override fun invoke(emiOption: EMIOption?, tenureText: String, totalAmountText: String) {
        val cardViewModel = owner.viewModel
        // The card view model receives the choice first, then the checkout amounts are recomputed.
        if (cardViewModel != null) {
            cardViewModel.selectEmiOption(emiOption, tenureText, totalAmountText)
        }
        owner.sharedViewModel?.let {
            val cardBinInfo = emiOption?.cardBinInfo
            // A null option or missing values give zero GST values and a null additional charge,
            // on the EMI amount (the order less the tenure's instant discounts).
            val flat = cardBinInfo?.gstFlatValue ?: 0.0
            val percent = emiOption?.gstPercentageValue ?: 0.0
            val dueAmount = emiOption?.additionalCharge
            it.updateAmounts(
                amount = cardViewModel?.emiAmountValue?.value,
                cfFromRes = dueAmount,
                taxValFlat = flat,
                taxValPer = percent
            )
        }
    }
}
