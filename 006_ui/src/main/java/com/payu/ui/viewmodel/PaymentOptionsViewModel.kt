/*
 * Prepares a list screen of payment choices from a parameter map, showing either an offers list or
 * options presented as currencies, UPI apps, EMI groups, wallets or banks. The constructor picks
 * the path. A non-empty "offersList" wins; otherwise a "paymentState" of MCP shows all options as
 * currencies, and any other state dispatches on "paymentType". Each path publishes to LiveData
 * fields the view observes: title, visibility flags, options list and custom note. Later,
 * onCardNumberChanged feeds card input into cardBin, and showFailure switches the screen to a
 * retry state.
 */
package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.base.models.EMIOption
import com.payu.base.models.EmiType
import com.payu.base.models.PayUOfferDetails
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.CardSchemeUtils

/**
 * ViewModel responsible for managing and providing UI data related to payment options.
 */
class PaymentOptionsViewModel(application: Application, mParam: Map<String, Any?>) : AndroidViewModel(application) {
    val headerText = MutableLiveData<String?>()
    val progressVisible = MutableLiveData<Boolean>()
    val proceedEnabled = MutableLiveData<Boolean>()
    val resultVisible = MutableLiveData<Boolean>()
    val continueVisible = MutableLiveData<Boolean>()
    val isInputValid = MutableLiveData<Boolean?>()
    val isFormValid = MutableLiveData<Boolean?>()
    val statusCode = MutableLiveData<Int?>()
    val isErrorShown = MutableLiveData<Boolean>()
    /**
     * Holds the raw "allBanksList"; it stays null on the offers path.
     */
    var allPaymentOptions: java.util.ArrayList<PaymentOption>? = null
    val isEmiVisible = MutableLiveData<Boolean>()
    val isBanksVisible = MutableLiveData<Boolean>()
    val isRetryVisible = MutableLiveData<Boolean>()
    val cardBin = MutableLiveData<String?>()
    /**
     * Records that an empty bin has already been emitted, so that short inputs do not emit it
     * again.
     */
    var cardBinCleared = false
    val optionsTitle = MutableLiveData<String>()
    val isSaveCardVisible = MutableLiveData<Boolean?>()
    val upiAvailable = MutableLiveData<Boolean>()

    /**
     * List of payment options currently displayed to the user.
     */
    val paymentOptions = MutableLiveData<java.util.ArrayList<PaymentOption>>()

    /**
     * LiveData containing a list of [PayUOfferDetails] for available offers.
     */
    val offers = MutableLiveData<java.util.ArrayList<PayUOfferDetails>>()
    var paymentState: PaymentState? = null
    /**
     * Assigned only on the non-offers path.
     */
    lateinit var paymentType: PaymentType
    var customNote = MutableLiveData<String>()
    var offerList: java.util.ArrayList<PayUOfferDetails>? = null
    val app: Application = application

    init {
        offerList = mParam["offersList"] as? java.util.ArrayList<PayUOfferDetails>
        // A null or empty offers list falls through to the option-list path.
        if (offerList != null && offerList.orEmpty().isNotEmpty()) {
            optionsTitle.value = getApplication<Application>().getString(R.string.payu_available_offers)
            offers.value = offerList
            isEmiVisible.value = true
            isBanksVisible.value = true
        } else {
            paymentState = mParam["paymentState"] as? PaymentState
            // Without offers, the map must hold a PaymentType under "paymentType" and an ArrayList
            // under "allBanksList", or these casts throw.
            paymentType = mParam["paymentType"] as PaymentType
            @Suppress("UNCHECKED_CAST")
            allPaymentOptions = mParam["allBanksList"] as java.util.ArrayList<PaymentOption>
            if (paymentState === PaymentState.MCP) {
                showMcpOptions()
            } else {
                loadOptionsForType(paymentType)
            }
        }
    }

    /**
     * Unlike the type-based path, this enables proceed and continue and hides the bank section.
     */
    fun showMcpOptions() {
        isEmiVisible.value = true
        proceedEnabled.value = true
        isBanksVisible.value = false
        continueVisible.value = true
        paymentOptions.value = allPaymentOptions
        optionsTitle.value = getApplication<Application>().getString(R.string.payu_available_currencies)
    }

    /**
     * Both sections start hidden, and only the EMI branch can turn the EMI one back on. The title
     * set here is a default that the EMI branch may override.
     */
    fun loadOptionsForType(type: PaymentType) {
        isEmiVisible.value = false
        isBanksVisible.value = false
        optionsTitle.value = when (type) {
            PaymentType.WALLET -> getApplication<Application>().getString(R.string.payu_all_wallets)
            PaymentType.UPI -> getApplication<Application>().getString(R.string.payu_upi_apps)
            else -> getApplication<Application>().getString(R.string.payu_all_banks)
        }
        when (type) {
            PaymentType.UPI -> {
                // The !! requires that the constructor has already supplied allBanksList.
                val upi: java.util.ArrayList<PaymentOption> = allPaymentOptions!!
                upiAvailable.value = CardSchemeUtils.isUpiAvailable(upi, PaymentType.UPI)
                paymentOptions.value = CardSchemeUtils.filterUpiOptions(upi)
                // The UPI note comes from CardSchemeUtils, while the other branches pick their
                // notes with inline loops.
                customNote.value = CardSchemeUtils.upiCustomNote(
                    PaymentType.UPI,
                    SdkUiInitializer.getApiLayer()?.config?.customNoteDetails
                )
            }

            PaymentType.EMI -> {
                val list: java.util.ArrayList<PaymentOption> = ArrayList()
                val banks: java.util.ArrayList<PaymentOption> = ArrayList()
                val uniqueBanks: MutableSet<String?> = HashSet()
                // Keeps the first option for each bankName, because HashSet.add returns false on
                // repeats; a null name also counts once. Example: names [A, B, A, null, null] give
                // [A, B, null].
                for (bank in allPaymentOptions!!) {
                    if (uniqueBanks.add(bank.bankName)) {
                        banks.add(bank)
                    }
                }
                list.addAll(banks)
                paymentOptions.value = list
                // If the first entry carries one of these three grouping labels, the list is
                // treated as EMI categories and gets the EMI title. An empty list takes neither
                // branch, so the default title and a false EMI flag remain.
                if (list.isNotEmpty() && (list[0].bankName == "Credit Card" || list[0].bankName == "Debit Card" || list[0].bankName == "Cardless EMI")) {
                    optionsTitle.value = getApplication<Application>().getString(R.string.payu_emi_options)
                    isEmiVisible.value = true
                } else if (list.isNotEmpty()) {
                    // Assumes the first entry is an EMIOption.
                    val option = list[0] as EMIOption
                    // Cardless entries get their own title; other EMI types keep the all-banks
                    // title.
                    if (option.emiType == EmiType.CARD_LESS) {
                        optionsTitle.value = getApplication<Application>().getString(R.string.payu_cardless_emi_options)
                    }
                    isEmiVisible.value = false
                }
                // Last custom note whose categories include EMI; null when no notes are configured
                val customNoteDetails = SdkUiInitializer.getApiLayer()?.config?.customNoteDetails
                var note: String? = null
                // Null notes give "", and an empty list gives null. Otherwise the note is the last
                // EMI-tagged note, or "" if no note is tagged.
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

            PaymentType.WALLET -> {
                // Wallets are shown unfiltered, unlike UPI and EMI options.
                paymentOptions.value = allPaymentOptions
                // Last custom note whose categories include WALLET; null when no notes are configured
                val customNoteDetails = SdkUiInitializer.getApiLayer()?.config?.customNoteDetails
                var note: String? = null
                // A null notes list gives an empty string, and an empty list leaves null.
                // Otherwise the last WALLET-tagged note wins, or empty if none is tagged.
                if (customNoteDetails == null || customNoteDetails.isNotEmpty()) {
                    note = ""
                    if (customNoteDetails != null) {
                        for (item in customNoteDetails) {
                            if (item.custom_note_category?.contains(PaymentType.WALLET) == true) {
                                note = item.custom_note
                            }
                        }
                    }
                }
                customNote.value = note
            }

            else -> {
                // Any type other than UPI, EMI or WALLET lands here and uses the NB category for
                // its note.
                paymentOptions.value = allPaymentOptions
                // Last custom note whose categories include NB; null when no notes are configured
                val customNoteDetails = SdkUiInitializer.getApiLayer()?.config?.customNoteDetails
                var note: String? = null
                if (customNoteDetails == null || customNoteDetails.isNotEmpty()) {
                    note = ""
                    if (customNoteDetails != null) {
                        for (item in customNoteDetails) {
                            if (item.custom_note_category?.contains(PaymentType.NB) == true) {
                                note = item.custom_note
                            }
                        }
                    }
                }
                customNote.value = note
            }
        }
    }

    /**
     * Together these switch the screen to the failure result with progress and the retry action
     * visible.
     */
    fun showFailure() {
        resultVisible.value = true
        statusCode.value = -2
        progressVisible.value = true
        isRetryVisible.value = true
    }

    fun onCardNumberChanged(cardNumber: String?) {
        // Any non-empty input counts as valid here, even one or two characters.
        isInputValid.value = cardNumber != null && cardNumber.isNotEmpty()
        // Once the input reaches three characters, the whole input is published, not a prefix.
        // Example: typing "4", "45", "451" emits "" once, then "451", and each longer input emits
        // again.
        if (cardNumber != null && cardNumber.isNotEmpty() && cardNumber.length > 2) {
            cardBinCleared = false
            cardBin.value = (cardNumber)
        } else {
            // Deleting back below three characters emits one empty value, then stays quiet until a
            // bin is sent again.
            if (!cardBinCleared) {
                cardBinCleared = true
                cardBin.value = ("")
            }
        }
    }

}
