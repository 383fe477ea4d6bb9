/*
 * Narrows the list passed in under "emiList" to eligible EMIOption entries, then sets up card
 * entry from the first entry: supported bins, brand label, a bank-specific card-number label and
 * an EMI custom note. The constructor runs filterEligibleEmi once, so the map must already hold
 * the list. At payment time, payWithCard copies the entered card fields onto selectedEmi and
 * passes it to the API layer with a full-card-details flow state. selectedEmi must be set
 * beforehand, or no payment is made.
 */
package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.payu.base.models.EMIOption
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.ConnectivityHelper

/**
 * ViewModel responsible for managing EMI-related payment logic, including
 * EMI eligibility filtering, card detail validation, and processing EMI-based payments.
 */
open class EmiViewModel(application: Application, mParam: Map<String?, Any?>) : CardViewModel(application) {
    val statusCode = MutableLiveData<Int>()
    val isSubmitEnabled = MutableLiveData<Boolean>()
    val bankName = MutableLiveData<String>()
    val cardHint = MutableLiveData<String>()
    val isEmiLoading = MutableLiveData<Boolean>()
    val isCardEditable = MutableLiveData<Boolean>()
    val isSaveVisible = MutableLiveData<Boolean>()
    @JvmField
    val filteredOptions = MutableLiveData<java.util.ArrayList<PaymentOption>>()
    /**
     * Replaced by the eligible subset only when that subset is non-empty; otherwise it keeps the
     * list as passed in.
     */
    lateinit var emiOptions: java.util.ArrayList<PaymentOption>
    /**
     * Must be set before payWithCard runs; while it is null, paying does nothing.
     */
    var selectedEmi: EMIOption? = null

    init {
        // The cast throws if "emiList" is missing or is not an ArrayList, so the map must carry
        // it.
        emiOptions = mParam["emiList"] as java.util.ArrayList<PaymentOption>
        filterEligibleEmi()
    }

    fun filterEligibleEmi() {
        // Example: [eligible EMIOption, ineligible EMIOption, non-EMI option] yields a one-entry
        // list. An empty input skips filtering.
        val eligible: java.util.ArrayList<PaymentOption>? = if (emiOptions.isNotEmpty()) {
            emiOptions
                .filter { it is EMIOption && it.isEligible }
                .toCollection(java.util.ArrayList())
        } else {
            null
        }
        // If nothing is eligible, emiOptions and filteredOptions both stay as they were, so
        // observers of filteredOptions get no update.
        if (eligible != null && eligible.isNotEmpty()) {
            emiOptions = eligible
            filteredOptions.value = emiOptions
        }
        cardFieldsLocked.value = true
        isEmiLoading.value = false

        // Take the supported bins and bank names from the first EMI option.
        val current = emiOptions.firstOrNull() as? EMIOption
        // When emiOptions is empty, nothing is looked up. If the first entry is
        // not an EMIOption, the bins and labels are left unchanged.
        if (current != null) {
            supportedEmiBins = current.supportedBins
            cardBrandLabel = current.bankShortName
            // Example: a bankName of "Some Bank" gives "Some Bank " followed by the localized
            // card-number string.
            cardNumberLabel.value = current.bankName + ' ' + application.getString(R.string.payu_card_number)
        }
        // Last custom note whose categories include EMI; null when no notes are configured
        val customNoteDetails = SdkUiInitializer.getApiLayer()?.config?.customNoteDetails
        var note: String? = null
        // A null notes list gives an empty string, and an empty list leaves the note null.
        // Otherwise the note is the custom_note of the last EMI-tagged item, or empty if none is
        // tagged. Example: notes tagged [EMI, NB, EMI] pick the third.
        if (customNoteDetails == null || customNoteDetails.isNotEmpty()) {
            note = ""
            if (customNoteDetails != null) {
                for (item in customNoteDetails) {
                    if (item.custom_note_category?.contains(PaymentType.EMI) == true) {
                        note = item.custom_note
                    }
                }
            }
        }
        customNote.value = note
    }

    override fun payWithCard() {
        // Fills cardOption first, so the fields copied below reflect the latest input.
        populateCardOption(cardOption)
        selectedEmi?.let { emi ->
            emi.cardNumber = cardOption.cardNumber
            emi.expiryMonth = cardOption.expiryMonth
            emi.expiryYear = cardOption.expiryYear
            emi.cvv = cardOption.cvv
            emi.cardBinInfo = cardOption.cardBinInfo
            emi.shouldSaveCard = cardOption.shouldSaveCard

            // The FULL_CARD_DETAILS state travels with the option inside the PaymentModel handed
            // to makePayment.
            val flow = PaymentFlowState().apply {
                paymentState = PaymentState.FULL_CARD_DETAILS
            }
            // Without an API layer the payment is skipped with no error. The charge comes from the
            // selected option's additionalCharge.
            SdkUiInitializer.getApiLayer()?.let { api ->
                api.makePayment(
                    com.payu.base.models.PaymentModel().apply {
                        paymentOption = emi
                        paymentFlowState = flow
                    },
                    ConnectivityHelper
                        .calculateCharge(application, emi.additionalCharge, null)
                )
            }
        }
    }
}
