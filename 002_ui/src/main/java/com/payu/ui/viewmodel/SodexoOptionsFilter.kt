/*
 * Keeps only the SODEXO entries of a quick options response and publishes them as the saved-cards
 * view model's card data. A null or empty list publishes nothing. A non-empty list with no SODEXO
 * entry publishes an empty list, which clears the shown cards.
 */
package com.payu.ui.viewmodel

import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentType
import com.payu.base.models.QuickOptionsModel

class SodexoOptionsFilter(private val viewModel: SavedCardsViewModel): (QuickOptionsModel?) -> Unit {

    override fun invoke(quickOptionsModel: QuickOptionsModel?) {
        var paymentModes: ArrayList<PaymentMode>? = null


        if (!quickOptionsModel?.quickOptionsList.isNullOrEmpty()) {

            paymentModes = quickOptionsModel?.quickOptionsList?.filterTo(java.util.ArrayList()){
                it.type == PaymentType.SODEXO

            }
        }

        // Publish the SODEXO options whenever the quick options list was not empty
        if (paymentModes != null){
            viewModel.savedCardsData.value = paymentModes
        }
    }

}
