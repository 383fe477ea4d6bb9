package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import com.payu.base.models.PaymentType
import com.payu.ui.SdkUiInitializer
import com.payu.ui.R
import com.payu.ui.model.utils.ConnectivityHelper

class CustomNoteObserver(val fragment: OptionsFragment) : Observer<Boolean> {
    override fun onChanged(fetched: Boolean) {
        if (fetched) {
            // A null selectedTypeId throws at the saved-id assignment below.
            val selectedOptionType = fragment.paymentViewModel?.selectedTypeId
            fragment.selectedIndex = selectedOptionType
            if (fragment.isSavedOption || fragment.isSavedCard) {
                ConnectivityHelper.savedOptionId = selectedOptionType!!
            } else {
                ConnectivityHelper.savedCardId = selectedOptionType!!
            }
            // Stops the layout listener once data is fetched, so later layout passes no longer
            // trigger it.
            fragment.rootLayout?.let { fragment.rootLayout?.viewTreeObserver?.let { viewTreeObserver -> viewTreeObserver.removeOnGlobalLayoutListener(fragment.layoutListener) } }
            fragment.paymentViewModel?.apply {
                if (fragment.isSavedOption) {
                    titleLive.value = appContext.getString(R.string.payu_saved_option)
                } else {
                    titleLive.value = appContext.getString(R.string.payu_saved_card)
                }
                val customNoteDetails = SdkUiInitializer.apiLayer?.config?.customNoteDetails
                // An empty note list gives null; a null list or no card match gives an empty
                // string; with several card matches the last one wins.
                customNoteLive.value = (
                        if (customNoteDetails?.isEmpty() == true) null
                        else run{
                            var customNote: String? = ""
                            customNoteDetails?.forEach { customNoteDetail ->
                                if (customNoteDetail.custom_note_category?.contains(PaymentType.CARD) == true) {
                                    customNote = customNoteDetail.custom_note
                                }
                            }
                            customNote
                        })
            }
            fragment.paymentViewModel?.setSelectedType(fragment.selectedIndex!!)
        }
    }
}
