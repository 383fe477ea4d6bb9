/*
 * Works as a one-argument callback that takes a QuickOptionsModel typed as Any? and posts only its
 * SODEXO payment modes to displayedCards, replacing the list shown before. A null model, or a null
 * or empty options list, leaves displayedCards unchanged.
 */
package com.payu.ui.viewmodel

import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentType
import com.payu.base.models.QuickOptionsModel

// Publishes only the Sodexo entries of the quick options to the saved cards list
class SodexoOptionsFilter(val viewModel: SavedCardsViewModel2) : Function1<Any?, Unit> {
    override fun invoke(option: Any?) {
        // A null option passes this cast, but any other type throws.
        val quickOptionsModel = option as QuickOptionsModel?
        val quickOptionsList = quickOptionsModel?.quickOptionsList
        val filteredList = quickOptionsModel?.quickOptionsList
        if (!quickOptionsList.isNullOrEmpty() && quickOptionsModel != null && filteredList != null) {
            val sodexoList = ArrayList<PaymentMode>()

            for (mode in filteredList) {
                if (mode.type == PaymentType.SODEXO) {
                    sodexoList.add(mode)
                }
            }

            viewModel.displayedCards.value = sodexoList
        }
    }
}
