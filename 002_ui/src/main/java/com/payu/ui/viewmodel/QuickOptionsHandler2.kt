/*
 * Publishes the saved quick payment options from a QuickOptionsModel result onto
 * CheckoutViewModel2. An empty or missing list sets paymentModes to null. Otherwise the list goes
 * into savedModes, and paymentModes receives it after filterSavedModesForOffer;
 * hasOnlyClosedLoopModes chooses between two branches.
 */
package com.payu.ui.viewmodel

import com.payu.base.models.QuickOptionsModel
import com.payu.ui.model.utils.Utils

class QuickOptionsHandler2(
    private val viewModel: CheckoutViewModel2,
) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        val quickOptionsModel = result as QuickOptionsModel?
        val quickOptionsList = quickOptionsModel?.quickOptionsList
        if (quickOptionsList.isNullOrEmpty()) {
            viewModel.paymentModes.value = null
        } else {
            if (viewModel.hasOnlyClosedLoopModes(quickOptionsList)) {
                viewModel.savedModes = quickOptionsList
                viewModel.paymentModes.value =viewModel.filterSavedModesForOffer( quickOptionsList)
                // Only this branch records initialSavedModes.
                viewModel.initialSavedModes = quickOptionsList
            } else {
                val finalOptionsModel = QuickOptionsModel().also { it.quickOptionsList = quickOptionsList }
                viewModel.paymentModes.value = viewModel.filterSavedModesForOffer(finalOptionsModel.quickOptionsList)
                viewModel.savedModes = finalOptionsModel.quickOptionsList!!
                // Sodexo entries pulled from the list replace savedCardsLiveData only when at
                // least one is found, so an empty result keeps the previous value.
                val sodexoList = finalOptionsModel.quickOptionsList?.let { Utils.getSodexoPaymentOptionList(it) }
                if (!sodexoList.isNullOrEmpty()) {
                    viewModel.savedCardsLiveData.value = sodexoList
                }
            }
        }
    }
}
