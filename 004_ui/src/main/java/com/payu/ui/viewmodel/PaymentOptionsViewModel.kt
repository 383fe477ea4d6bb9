/*
 * Prepares the listing screen for one payment type, for an offers list or for a currency choice,
 * all driven by the params map. init picks one of three setups. A non-empty offers list shows the
 * offers. Otherwise a paymentState of MCP shows currencies, and any other state calls
 * loadOptionsFor with the paymentType param. loadOptionsFor sets the section title, the option
 * list and a custom note taken from the API layer config; for EMI it also chooses between a
 * category list and a cardless list. onSearchQueryChanged turns typed text into searchQuery
 * values, and searchCleared keeps repeated short edits from resending the empty query.
 */
package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.base.models.CustomNote
import com.payu.base.models.EMIOption
import com.payu.base.models.EmiType
import com.payu.base.models.OfferInfo
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.PaymentUtils

/**
 * ViewModel for the payment options screen (bank / wallet / UPI / EMI listing).
 *
 * Handles filtering by search query, switching between payment types, and
 * listing the offers passed in its parameters.
 */
class PaymentOptionsViewModel(
    private val application: Application,
    mParam: Map<String, Any?>,
) : AndroidViewModel(application) {

    // ── Observable state ────────────────────────────────────────────────

    val title = MutableLiveData<String>()
    val isOffersVisible = MutableLiveData<Boolean>()
    val isEmiVisible = MutableLiveData<Boolean>()
    val isProgressVisible = MutableLiveData<Boolean>()
    val isCurrencyVisible = MutableLiveData<Boolean>()
    val isClearVisible = MutableLiveData<Boolean>()
    val isAddCardVisible = MutableLiveData<Boolean>()
    val pageState = MutableLiveData<Int>()
    val isLoaderVisible = MutableLiveData<Boolean>()
    val isBankSectionVisible = MutableLiveData<Boolean>()
    val isNetBankingVisible = MutableLiveData<Boolean>()
    val isRetryVisible = MutableLiveData<Boolean>()
    val searchQuery = MutableLiveData<String>()
    val sectionTitle = MutableLiveData<String>()
    val isWalletVisible = MutableLiveData<Boolean>()
    val isUpiSupported = MutableLiveData<Boolean>()
    val isTezomniVisible = MutableLiveData<Boolean>()
    val isUpiVisible = MutableLiveData<Boolean>()
    val paymentOptions = MutableLiveData<ArrayList<PaymentOption>>()
    val offersList = MutableLiveData<ArrayList<OfferInfo>>()
    var customNote = MutableLiveData<String>()
    var isProgressShown = MutableLiveData<Boolean>()

    // ── Internal state ──────────────────────────────────────────────────

    var allOptions: ArrayList<PaymentOption>? = null
    /**
     * A null or empty list sends init down the options path instead of the offers path.
     */
    var offers: ArrayList<OfferInfo>?
    var searchCleared = false
    var paymentType: PaymentType? = null
    var paymentState: PaymentState? = null
    /**
     * Only the EMI branch of loadOptionsFor sets this. It is true unless the first option is a
     * card-category entry.
     */
    var isCardlessEmi = false

    init {
        offers = mParam["offersList"] as? ArrayList<OfferInfo>

        if (offers == null || offers!!.isEmpty()) {
            paymentState = mParam["paymentState"] as? PaymentState
            // In the options path both casts are non-null, so a missing paymentType or
            // allBanksList throws during construction.
            paymentType = mParam["paymentType"] as PaymentType
            allOptions = mParam["allBanksList"] as ArrayList<PaymentOption>

            if (paymentState == PaymentState.MCP) {
                setupMcp()
            } else {
                loadOptionsFor(paymentType!!)
            }
        } else {
            // Only offer state is set on this path; paymentType, paymentState and allOptions keep
            // their null defaults.
            sectionTitle.value = application.getString(R.string.payu_available_offers)
            offersList.value = offers
            isBankSectionVisible.value = true
            isNetBankingVisible.value = true
            isProgressShown.value = true
        }
    }

    // ── MCP ─────────────────────────────────────────────────────────────

    fun setupMcp() {
        // Shows allOptions unfiltered under the currencies title, with net banking hidden.
        isBankSectionVisible.value = true
        isEmiVisible.value = true
        isNetBankingVisible.value = false
        isCurrencyVisible.value = true
        paymentOptions.value = allOptions
        sectionTitle.value = application.getString(R.string.payu_available_currencies)
    }

    /**
     * Loads the option list and section title for the given [paymentType]
     * (Net Banking, UPI, Wallet, EMI).
     */
    fun loadOptionsFor(paymentType: PaymentType) {
        // Both flags are reset first. Only the EMI category branch below turns the bank section
        // back on.
        isBankSectionVisible.value = false
        isNetBankingVisible.value = false

        // NB, EMI and every other type get the all-banks title here. The EMI branch may replace
        // it.
        sectionTitle.value = when (paymentType) {
            PaymentType.UPI -> application.getString(R.string.payu_upi_apps)
            PaymentType.WALLET -> application.getString(R.string.payu_all_wallets)
            else -> application.getString(R.string.payu_all_banks)
        }

        when (paymentType) {
            PaymentType.UPI -> {
                // These two flags and the offer flag are computed separately from the full list.
                // The displayed list is then narrowed by getUpiIntentOptionList.
                isUpiSupported.value = PaymentUtils.hasPaymentType(allOptions!!, PaymentType.UPI)
                isTezomniVisible.value =
                    PaymentUtils.hasBankCode(allOptions!!, "TEZOMNI")
                isUpiVisible.value =
                    PaymentUtils.hasOfferInfo() &&
                            PaymentUtils.isOfferAvailableForBank("UPI", PaymentType.UPI)
                paymentOptions.value = PaymentUtils.getUpiIntentOptionList(allOptions!!)

                val apiLayer = SdkUiInitializer.getApiLayer()
                customNote.value = PaymentUtils.getCustomNoteForType(
                    PaymentType.UPI,
                    apiLayer?.getConfig()?.customNoteDetails,
                )
            }

            PaymentType.EMI -> {
                val options = ArrayList<PaymentOption>()
                // distinctBy keeps the first option for each bankName. For example, bank names [A,
                // A, B] become [A, B].
                options.addAll(allOptions!!.distinctBy { it.bankName })
                paymentOptions.value = options

                // Only the first option decides the layout: a card-category name means a category
                // list, anything else is treated as cardless. The else branch reads the first
                // option as an EMIOption; an empty list sets no title.
                if (
                    options.isNotEmpty()
                    && (
                        options[0].bankName.equals("Credit Card")
                        || options[0].bankName.equals("Debit Card")
                        || options[0].bankName.equals("Cardless EMI")
                    )
                ) {
                    sectionTitle.value = application.getString(R.string.payu_emi_options)
                    isBankSectionVisible.value = true
                    isCardlessEmi = false
                } else {
                    (options.firstOrNull() as EMIOption?)?.emiType?.let { emiType ->
                        if (emiType == EmiType.CARD_LESS) {
                            // Only CARD_LESS replaces the title. Other EMI types keep the
                            // all-banks title but are still marked cardless.
                            sectionTitle.value =
                                application.getString(R.string.payu_cardless_emi_options)
                        }
                    }
                    isBankSectionVisible.value = false
                    isCardlessEmi = true
                }

                val apiLayer = SdkUiInitializer.getApiLayer()
                val notes = apiLayer?.getConfig()?.customNoteDetails
                // Last note whose categories include this payment type; null for an empty note list
                var noteText: String? = null
                // Worked cases: a null notes list, such as when there is no API layer, gives "". A
                // non-empty list with no EMI note also gives "". EMI notes "a" then "b" give "b",
                // because later matches overwrite earlier ones.
                if (notes == null || notes.isNotEmpty()) {
                    noteText = ""
                    if (notes != null) {
                        for (note: CustomNote in notes) {
                            if (note.custom_note_category != null
                                && note.custom_note_category?.contains(PaymentType.EMI) == true
                            ) {
                                noteText = note.custom_note
                            }
                        }
                    }
                }
                customNote.value = noteText
            }

            // Shows the full list and repeats the EMI note lookup, matching the WALLET category
            // instead.
            PaymentType.WALLET -> {
                paymentOptions.value = allOptions
                val apiLayer = SdkUiInitializer.getApiLayer()
                val notes = apiLayer?.getConfig()?.customNoteDetails
                var noteText: String? = null
                if (notes == null || notes.isNotEmpty()) {
                    noteText = ""
                    if (notes != null) {
                        for (note: CustomNote in notes) {
                            // A note with a null category list is skipped. Any later matching note
                            // overwrites the text.
                            if (note.custom_note_category != null
                                && note.custom_note_category?.contains(PaymentType.WALLET) == true
                            ) {
                                noteText = note.custom_note
                            }
                        }
                    }
                }
                customNote.value = noteText
            }

            else -> {
                // Net banking and any other type show allOptions unfiltered and use the NB note
                // category. For example, a config holding only a WALLET note gives "" here.
                paymentOptions.value = allOptions
                val apiLayer = SdkUiInitializer.getApiLayer()
                val notes = apiLayer?.getConfig()?.customNoteDetails
                var noteText: String? = null
                if (notes == null || notes.isNotEmpty()) {
                    noteText = ""
                    if (notes != null) {
                        for (note: CustomNote in notes) {
                            if (note.custom_note_category != null
                                && note.custom_note_category?.contains(PaymentType.NB) == true
                            ) {
                                noteText = note.custom_note
                            }
                        }
                    }
                }
                customNote.value = noteText
            }
        }
    }

    /**
     * Shows the error/retry state.
     */
    fun showErrorState() {
        // Sets all four error values on every call; nothing in this class sets them back.
        isProgressVisible.value = true
        pageState.value = -2
        isOffersVisible.value = true
        isRetryVisible.value = true
    }

    /**
     * Handles search-text changes — emits a filter query once at least
     * three characters have been entered, and clears once the query is reset.
     */
    fun onSearchQueryChanged(text: String?) {
        // The clear button shows for any non-empty text, even below the search threshold.
        isClearVisible.value = text != null && text.length > 0

        // Text longer than 2 characters, such as "abc", is emitted and clearing is rearmed.
        // Shorter or null text emits "" only once until a real query arrives again. Because
        // searchCleared starts false, the first short input also emits "".
        if (text != null && text.length > 2) {
            searchCleared = false
            searchQuery.value = text
        } else if (!searchCleared) {
            searchCleared = true
            searchQuery.value = ""
        }
    }
}
