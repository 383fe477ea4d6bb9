/*
 * Drives the payment-option list screen from the parameter map given at construction. The init
 * block picks one of three modes: an offer list (plain or SKU), a currency list for the MCP state,
 * or a list set up for the payment type. Each mode fills LiveData fields that the screen observes,
 * such as the title, search visibility, options, offers and note text. Later calls like
 * filterOffers, removeOffer and validateOffer change the shown options or post offer events
 * through fields inherited from BaseViewModel. allPaymentOptions, read once from the map, is the
 * source list that most per-type steps filter or show.
 */
package com.payu.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.payu.base.models.EMIOption
import com.payu.base.models.EmiType
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.base.models.UPIOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.managers.OfferFilterManager
import com.payu.ui.model.utils.Utils

class PaymentFlowViewModel(application: Application, mParam: Map<String, Any?>) : BaseViewModel(application) {

    val showSwitchCurrency = MutableLiveData<Boolean>()
    val progressVisible = MutableLiveData<Boolean>()
    val hideSearchView = MutableLiveData<Boolean>()
    val hideSearchSection = MutableLiveData<Boolean>()
    val titleText = MutableLiveData<String>()
    val isUpiAvailable = MutableLiveData<Boolean>()
    val isTezOmniAvailable = MutableLiveData<Boolean>()
    val showOfferViewInUpiCollect = MutableLiveData<Boolean>()
    val paymentOptions = MutableLiveData<ArrayList<PaymentOption>>()
    val offerInfoList = MutableLiveData<ArrayList<OfferInfo>>()

    var customNoteDetails = MutableLiveData<String>()

    var showOfferError = MutableLiveData<Boolean>()
    var allPaymentOptions: ArrayList<PaymentOption>? = null
    var offersList: ArrayList<OfferInfo>? = null

    val appContext = application
    var currentPaymentState: PaymentState? = null
    var paymentType: PaymentType? = null
    var isCardlessMode = false
    var isSkuOffer = false
    var topBanksVisible = MutableLiveData<Boolean>()
    val skuOffers = MutableLiveData<ArrayList<OfferInfo>>()

    val tag: String = PaymentFlowViewModel::class.java.simpleName
    val resetBankSelection = MutableLiveData<Boolean>()

    /**
     * Sets both the plain flag and the base loading event, so observers of either see the same
     * progress state.
     */
    override fun showProgressDialog(loading: Boolean) {
        progressVisible.value = loading
        this.loading.value = Event(loading)
    }

    init {
        Log.d(tag, "BankViewModel initiated")

        // A non-empty offersList switches the screen to offer mode, and the payment-state, type
        // and bank-list keys are then never read.
        offersList = mParam["offersList"] as? ArrayList<OfferInfo>

        // Starts false, and only the NB branch of setupForPaymentType can turn it on.
        topBanksVisible.value = false
        if (offersList.isNullOrEmpty()) {
            currentPaymentState = mParam["paymentState"] as? PaymentState
            paymentType = mParam["paymentType"] as? PaymentType
            allPaymentOptions = mParam["allBanksList"] as? ArrayList<PaymentOption>
            if (paymentType == PaymentType.NB){
                // With NB, allBanksList must be present in the map, or the non-null assertion
                // throws. The list is passed to Utils.filterBankList before any branch reads
                // allPaymentOptions.
                Utils.filterBankList(allPaymentOptions!!)
            }
            // The MCP state shows currencies whatever paymentType is, so setupForPaymentType is
            // skipped.
            if (currentPaymentState == PaymentState.MCP) {
                showCurrencies()
            } else {
                setupForPaymentType(paymentType)
            }
        } else {
            // A missing key defaults to false, but a present value that is not a Boolean throws
            // ClassCastException.
            isSkuOffer = (mParam["isSkuOffer"] ?: false) as Boolean
            if (!isSkuOffer) {
                titleText.value = appContext.getString(R.string.payu_available_offers)
                offerInfoList.value = offersList
                hideSearchView.value = true
                hideSearchSection.value = true
            } else {
                // SKU offers go to their own LiveData, and the title is cleared instead of set.
                skuOffers.value = offersList
                titleText.value = null
            }
        }
    }

    fun showCurrencies() {
        // The search box is hidden but the section stays visible, and allPaymentOptions is shown
        // unfiltered as the currency list.
        hideSearchView.value = true
        hideSearchSection.value = false
        showSwitchCurrency.value = true
        paymentOptions.value = allPaymentOptions
        titleText.value = appContext.getString(R.string.payu_available_currencies)
    }

    /**
     * Walks three levels (category, interval, option) and only ever sets flags to true, mutating
     * the list in place and returning the same instance. A leaf whose bankCode is in noCostEmi
     * marks itself, its interval and its category; an offer bank marks only the interval and
     * category. Every node must be an EMIOption and otherParams a HashMap, or the casts throw.
     * Example: a category with intervals 3m and 6m, where only 6m holds a no-cost bank, flags the
     * category and 6m but leaves 3m unflagged.
     */
    fun markNoCostEmiOptions(allEmiOptions: ArrayList<PaymentOption>): ArrayList<PaymentOption> {
        allEmiOptions.forEach { category ->
            category.optionList?.forEach { emiInterval ->
                emiInterval.optionList?.forEach { paymentOption ->
                    val code = (paymentOption.otherParams as HashMap<String, String>)["bankCode"]
                    // Comparing with true treats a null config list as no match.
                    if (InternalConfig.noCostEmi?.contains(code) == true) {
                        (category as EMIOption).noCostEmi = true
                        (emiInterval as EMIOption).noCostEmi = true
                        (paymentOption as EMIOption).noCostEmi = true
                    }
                    if (InternalConfig.offerBankListEmi?.contains(code) == true) {
                        (category as EMIOption).offerAvailable = true
                        (emiInterval as EMIOption).offerAvailable = true
                    }
                }
            }
        }
        return allEmiOptions
    }

    fun setupForPaymentType(paymentType: PaymentType?) {
        // Both search parts are reset to visible first, so the branches below only need to hide
        // them.
        hideSearchView.value = false
        hideSearchSection.value = false
        when (paymentType) {
            PaymentType.UPI -> titleText.value = appContext.getString(R.string.payu_upi_apps)
            PaymentType.WALLET -> titleText.value = appContext.getString(R.string.payu_all_wallets)
            PaymentType.BNPL -> titleText.value = appContext.getString(R.string.payu_pay_later_options)
            else -> {
                titleText.value = appContext.getString(R.string.payu_all_banks)
            }
        }
        when (paymentType) {
            PaymentType.UPI -> {
                isUpiAvailable.value = Utils.isPaymentTypeAvailable(allPaymentOptions!!, PaymentType.UPI)
                isTezOmniAvailable.value = Utils.isPaymentOptionAvailable(allPaymentOptions!!, "TEZOMNI")
                // UPI shows only the intent apps taken from the full list, with availability flags
                // for UPI and the TEZOMNI option.
                paymentOptions.value = Utils.getIntentAppsList(allPaymentOptions!!)

                customNoteDetails.value = Utils.getCustomeNoteDetails(PaymentType.UPI,SdkUiInitializer.apiLayer?.config?.customNoteDetails)
            }
            PaymentType.EMI -> {
                // Create a temp list and filter the duplicates by bank name
                val tempList = arrayListOf<PaymentOption>()
                // distinctBy keeps the first option per bankName in list order, e.g. [HDFC 3m,
                // HDFC 6m, ICICI 3m] becomes [HDFC 3m, ICICI 3m].
                tempList.addAll(allPaymentOptions!!.distinctBy { it.bankName })
                paymentOptions.value = tempList

                // The mode is decided by the first entry only. Card-category names hide search and
                // turn cardless mode off.
                if(tempList.isNotEmpty() && (tempList[0].bankName == "Credit Card" || tempList[0].bankName == "Debit Card" || tempList[0].bankName == "Cardless EMI")) {
                    titleText.value = appContext.getString(R.string.payu_emi_options)
                    hideSearchView.value = true
                    isCardlessMode = false
                } else if(tempList.isNotEmpty() && (tempList[0] as EMIOption).emiType == EmiType.CARD_LESS){
                    titleText.value = appContext.getString(R.string.payu_cardless_emi_options)
                    hideSearchView.value = false
                    isCardlessMode = true
                } else {
                    hideSearchView.value = false
                    isCardlessMode = true
                }

                customNoteDetails.value = Utils.getCustomeNoteDetails(PaymentType.EMI,SdkUiInitializer.apiLayer?.config?.customNoteDetails)
            }
            PaymentType.NB -> {
                if (allPaymentOptions != null){
                    // topBanks will be visible only if the list is not empty
                    topBanksVisible.value = !Utils.getTopBankList().isNullOrEmpty()
                    hideSearchSection.value = Utils.getOtherBanksList().isNullOrEmpty()
                }
                updateCustomNote()
            }
            else -> {
                updateCustomNote()
            }
        }
    }

    /**
     * Keeps the previously shown options when allPaymentOptions is null or empty. The note uses
     * the paymentType field, not a parameter.
     */
    fun updateCustomNote() {
        if (!allPaymentOptions.isNullOrEmpty()) {
            paymentOptions.value = allPaymentOptions
        }
        customNoteDetails.value = Utils.getCustomeNoteDetails(paymentType,SdkUiInitializer.apiLayer?.config?.customNoteDetails)
    }

    fun filterOffers(paymentType: PaymentType) {
        // UPI rebuilds the same intent-app lists as setupForPaymentType without any offer
        // filtering, and does nothing if allPaymentOptions is null.
        if (paymentType == PaymentType.UPI) {
            allPaymentOptions?.let {
                isUpiAvailable.value = Utils.isPaymentTypeAvailable(it, PaymentType.UPI)
                isTezOmniAvailable.value = Utils.isPaymentOptionAvailable(it, "TEZOMNI")
                paymentOptions.value = Utils.getIntentAppsList(it)
            }
        } else {
            val filterOffers = OfferFilterManager.filterPaymentOption(paymentType, allPaymentOptions)
            // A null or empty filter result leaves the shown options unchanged and reports the
            // offer as not applicable instead.
            if (!filterOffers.isNullOrEmpty()) {
                paymentOptions.value = filterOffers
                // Compares the screen's own paymentType field, not the type passed in.
                if (this.paymentType == PaymentType.NB) {
                    hideSearchSection.value = Utils.getOtherBanksList().isEmpty()
                }
            } else {
                showOfferNotApplicable()
                showOfferError.value = true
            }
        }
    }

    /**
     * Clears the bank selection and posts the inverse of isAutoApply as the offer change, so a
     * removed manual offer lets the screen reapply a user-selected one.
     */
    fun removeOffer(isAutoApply: Boolean) {
        resetBankSelection.value = true
        offerChanged.value = Event(!isAutoApply)
    }

    /**
     * Function used to revalidate the offers
     * */
    fun validateOffer() {
        // The cleared event is posted before any check, so it fires even when no revalidation
        // follows.
        offerCleared.value = Event(false)
        // Skipped when nothing is selected, for EMI, and for SI transactions.
        if (selectedPaymentOption != null && selectedPaymentOption?.paymentType != PaymentType.EMI && !Utils.isSiTxn()) {
            loading.value = Event(true)
            val bankCode = Utils.getValueFromPaymentOption("bankCode", selectedPaymentOption?.otherParams as? HashMap<String, String>).toString()
            var category = Utils.getCategoryForOffer(selectedPaymentOption?.paymentType?.name)
            //Values to be passed for UPI Intent apps.
            var identifier: String? = bankCode
            // UPI intent apps are validated under the UPI category with the app name as
            // identifier, in place of the bank code.
            if ((selectedPaymentOption as? UPIOption)?.category.equals("INTENT")) {
                category = "UPI"
                identifier = (selectedPaymentOption as UPIOption?)?.appName!!
            }
            if (category != null) {
                // This view model is passed as the callback that receives the validation result.
                SdkUiInitializer.apiLayer?.validateOfferDetails(category,null , identifier, null, this@PaymentFlowViewModel)
            }
        }
    }

}
