/*
 * Routes a QuickOptionsModel result into CheckoutViewModel2's saved-mode fields. A null or empty
 * list sets paymentModes to null. Otherwise the list is filtered through filterSavedModesForOffer
 * into paymentModes and stored in savedModes.
 */
package com.payu.ui.viewmodel

import com.payu.base.models.PaymentMode
import com.payu.base.models.QuickOptionsModel
import com.payu.ui.model.utils.Utils

class QuickOptionsListHandler(private val viewModel: CheckoutViewModel2) : Function1<QuickOptionsModel?, Unit> {
    override operator fun invoke(quickOptionsModel: QuickOptionsModel?) {
        val sodexoModes: List<PaymentMode>?
        val allModes = quickOptionsModel?.quickOptionsList
        if (allModes != null) {
            if (allModes.size != 0) {
                val hasOnlySodexoModes: Boolean = viewModel.hasOnlyClosedLoopModes(allModes)
                // When every mode is closed-loop, the full list is also kept as initialSavedModes.
                if (hasOnlySodexoModes) {
                    viewModel.savedModes = allModes
                    val nonSodexoPaymentOptionResponseList: ArrayList<PaymentMode>? =
                        viewModel.filterSavedModesForOffer(allModes)
                    viewModel.paymentModes.value = nonSodexoPaymentOptionResponseList
                    viewModel.initialSavedModes = allModes
                } else {
                    // Otherwise the list is copied into a fresh QuickOptionsModel. The Sodexo
                    // options that Utils extracts from it go to savedCardsLiveData only when at
                    // least one exists, and initialSavedModes is left unchanged.
                    val translationResponse = QuickOptionsModel()
                    translationResponse.setQuickOptionsList(allModes)
                    val nonSodexoPaymentOptionResponseList: ArrayList<PaymentMode>? =
                        viewModel.filterSavedModesForOffer(translationResponse.getQuickOptionsList()
                        )
                    viewModel.paymentModes.value = nonSodexoPaymentOptionResponseList
                    viewModel.savedModes = translationResponse.getQuickOptionsList()!!
                    sodexoModes = translationResponse.getQuickOptionsList()?.let { Utils.getSodexoPaymentOptionList(it) }
                    if (sodexoModes != null && !sodexoModes.isEmpty()) {
                        viewModel.savedCardsLiveData.value = sodexoModes
                    }
                }
                return
            }
        }
        viewModel.paymentModes.value = null
    }
}
