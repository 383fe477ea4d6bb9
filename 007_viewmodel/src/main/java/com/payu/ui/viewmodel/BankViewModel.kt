/*
 * Holds the state for a screen that lists either offers or the payment options of one payment
 * type, built once from the parameter map given at construction. The init block picks a mode from
 * that map and fills the LiveData fields the view observes. Later calls from the view switch type
 * filters, toggle loading and start offer validation for the selected option. allPaymentOptions is
 * the shared source list that loadOptionsForType, updateCustomNote and onPaymentTypeChanged each
 * read again, rather than the filtered list last published.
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

class BankViewModel(val application: Application, mParam: Map<String?, Any?>) :
    BaseViewModel(application) {

    val showCardsVisible = MutableLiveData<Boolean>()
    val loadingVisible = MutableLiveData<Boolean>()
    val showEmiOptions = MutableLiveData<Boolean>()
    val showOtherBanks = MutableLiveData<Boolean>()
    val headerText = MutableLiveData<String?>()
    val upiAvailable = MutableLiveData<Boolean>()
    val tezomniAvailable = MutableLiveData<Boolean>()
    val showOffersState = MutableLiveData<Boolean>()
    val paymentOptionsList = MutableLiveData<ArrayList<PaymentOption>>()
    val offerInfoList = MutableLiveData<ArrayList<OfferInfo>>()
    var customNoteDetails = MutableLiveData<String?>()
    var showNoOptionsError = MutableLiveData<Boolean>()
    var allPaymentOptions: ArrayList<PaymentOption>? = null
    var offerList: ArrayList<OfferInfo>? = null
    var paymentState: PaymentState? = null
    var paymentType: PaymentType? = null
    /**
     * Set only in the EMI branch of loadOptionsForType: true when the first distinct option is not
     * one of the three card-group names.
     */
    var isCardless = false
    var isSkuOffer = false

    var topBanksVisible = MutableLiveData<Boolean>()
    val skuOffersList = MutableLiveData<ArrayList<OfferInfo>?>()

    val tag = BankViewModel::class.java.simpleName

    init {
        Log.d(tag, "BankViewModel initiated")
        @Suppress("UNCHECKED_CAST")
        offerList = mParam["offersList"] as? ArrayList<OfferInfo>
        topBanksVisible.value = false
        // A non-empty offers list puts the screen in offers mode, so paymentState, paymentType and
        // allBanksList are never read and stay null.
        if (offerList.isNullOrEmpty()) {
            paymentState = mParam["paymentState"] as? PaymentState
            paymentType = mParam["paymentType"] as? PaymentType
            @Suppress("UNCHECKED_CAST")
            allPaymentOptions = mParam["allBanksList"] as? ArrayList<PaymentOption>
            if (paymentType == PaymentType.NB) {
                // For net banking, allBanksList must be present because it is force-unwrapped
                // here. The NB branch of loadOptionsForType later reads Utils.topBankList and
                // Utils.otherBanksList.
                Utils.filterBankList(allPaymentOptions!!)
            }
            // The MCP state shows the currency list through showCardsState instead of the per-type
            // setup.
            if (paymentState == PaymentState.MCP) {
                showCardsState()
            } else {
                loadOptionsForType(paymentType)
            }
        } else {
            // A missing key falls back to false, while a present non-Boolean value throws
            // ClassCastException.
            isSkuOffer = (mParam["isSkuOffer"] ?: false) as Boolean
            if (!isSkuOffer) {
                headerText.value = application.getString(R.string.payu_available_offers)
                offerInfoList.value = offerList
                showEmiOptions.value = true
                showOtherBanks.value = true
            } else {
                // SKU offers go to their own LiveData and the header is cleared, leaving
                // offerInfoList unset.
                skuOffersList.value = offerList
                headerText.value = null
            }
        }
    }

    /**
     * Publishes the whole source list under the currencies header, with EMI options shown and
     * other banks hidden.
     */
    override fun showCardsState() {
        showEmiOptions.value = true
        showOtherBanks.value = false
        showCardsVisible.value = true
        paymentOptionsList.value = allPaymentOptions
        headerText.value = application.getString(R.string.payu_available_currencies)
    }

    // Marks EMI options whose bank code is listed for no-cost EMI or for offers.
    fun applyNoCostEmiFlags(list: ArrayList<PaymentOption>): ArrayList<PaymentOption> {
        for (item: PaymentOption in list) {
            item.optionList?.let {
                for (item1 in it) {
                    // A group that has children is checked child by child, and one without
                    // children is checked on its own bankCode. Either way a match also marks the
                    // top-level item, so one matching child flags the whole group.
                    if (!item1.optionList.isNullOrEmpty()) {
                        item1.optionList?.forEach { child ->
                            val childOtherParams = child.otherParams as HashMap<String, String>
                            val childBankCode = childOtherParams["bankCode"]
                            if (InternalConfig.noCostEmi?.contains(childBankCode) == true) {
                                (item as EMIOption).isNoCostEmi = true
                                (item1 as EMIOption).isNoCostEmi = true
                                (child as EMIOption).isNoCostEmi = true
                            }
                            // The offer flag is set only on the top-level item and the group,
                            // never on the child, while a no-cost match marks all three.
                            if (InternalConfig.offerBankListEmi?.contains(childBankCode) == true) {
                                (item as EMIOption).isOfferAvailable = true
                                (item1 as EMIOption).isOfferAvailable = true
                            }
                        }
                    } else {
                        val aChild = item1.otherParams as HashMap<String, String>
                        val childBankCode = aChild["bankCode"]
                        if (InternalConfig.noCostEmi?.contains(childBankCode) == true) {
                            (item as EMIOption).isNoCostEmi = true
                            (item1 as EMIOption).isNoCostEmi = true
                        }
                        if (InternalConfig.offerBankListEmi?.contains(childBankCode) == true) {
                            (item as EMIOption).isOfferAvailable = true
                            (item1 as EMIOption).isOfferAvailable = true
                        }
                    }
                }
            }
        }
        return list
    }

    fun loadOptionsForType(type: PaymentType?) {
        showEmiOptions.value = false
        showOtherBanks.value = false
        // The header is chosen from the type first and the EMI branch may overwrite it below. EMI,
        // NB and null all fall to the all-banks title.
        headerText.value = when (type) {
            PaymentType.UPI -> application.getString(R.string.payu_upi_apps)
            PaymentType.WALLET -> application.getString(R.string.payu_all_wallets)
            PaymentType.BNPL -> application.getString(R.string.payu_pay_later_options)
            else -> application.getString(R.string.payu_all_banks)
        }
        when (type) {
            PaymentType.EMI -> {
                val optionDataArray: ArrayList<PaymentOption> = ArrayList<PaymentOption>()
                // Keeps the first option per bankName. For example, Credit Card, Credit Card,
                // Debit Card becomes Credit Card, Debit Card; because the first is Credit Card,
                // the EMI-options header is shown.
                allPaymentOptions!!.distinctBy { it.bankName }
                    .let { optionDataArray.addAll(it) }
                paymentOptionsList.value = optionDataArray
                if (optionDataArray.isNotEmpty() && (optionDataArray[0].bankName == "Credit Card"
                            || optionDataArray[0].bankName == "Debit Card"
                            || optionDataArray[0].bankName == "Cardless EMI")
                ) {
                    headerText.value = application.getString(R.string.payu_emi_options)
                    showEmiOptions.value = true
                    isCardless = false
                } else {
                    // Otherwise the list is treated as cardless. For example, HDFC, ICICI sets
                    // isCardless to true, and the cardless header appears only if the first
                    // option's emiType is CARD_LESS; if not, the all-banks title stays.
                    if (optionDataArray.isNotEmpty() && (optionDataArray[0] as EMIOption).emiType == EmiType.CARD_LESS) {
                        headerText.value = application.getString(R.string.payu_cardless_emi_options)
                    }
                    showEmiOptions.value = false
                    isCardless = true
                }
                customNoteDetails.value = Utils.getCustomeNoteDetails(
                    PaymentType.EMI,
                    SdkUiInitializer.getApiLayer()?.getConfig()?.customNoteDetails
                )

            }

            PaymentType.NB -> {
                if (allPaymentOptions != null) {
                    // Both flags come from lists held in Utils, not from allPaymentOptions;
                    // allPaymentOptions only decides whether they are updated.
                    topBanksVisible.value = !Utils.topBankList.isNullOrEmpty()
                    showOtherBanks.value = Utils.otherBanksList.isNullOrEmpty()
                }
                updateCustomNote()
            }

            PaymentType.UPI -> {
                // This path requires allPaymentOptions to be non-null. It publishes the
                // intent-apps list rather than the full list and tracks TEZOMNI availability on
                // its own.
                upiAvailable.value = Utils.isPaymentTypeAvailable(allPaymentOptions!!, PaymentType.UPI)
                tezomniAvailable.value = Utils.isPaymentOptionAvailable(allPaymentOptions!!, "TEZOMNI")
                paymentOptionsList.value = Utils.getIntentAppsList(allPaymentOptions!!)
                customNoteDetails.value = Utils.getCustomeNoteDetails(
                    PaymentType.UPI, SdkUiInitializer.getApiLayer()?.getConfig()?.customNoteDetails
                )
            }

            else -> updateCustomNote()
        }
    }

    override fun updateCustomNote() {
        // A null or empty source keeps the previously published list. The note is computed from
        // the paymentType field, not from the type passed to loadOptionsForType.
        if (!allPaymentOptions.isNullOrEmpty()) paymentOptionsList.value = allPaymentOptions
        customNoteDetails.value = Utils.getCustomeNoteDetails(
            paymentType, SdkUiInitializer.getApiLayer()?.getConfig()?.customNoteDetails
        )
    }

    /**
     * Each call filters again from the full allPaymentOptions rather than from the list currently
     * shown.
     */
    fun onPaymentTypeChanged(paymentType: PaymentType) {
        if (paymentType == PaymentType.UPI) {
            if (allPaymentOptions != null) {
                upiAvailable.value = Utils.isPaymentTypeAvailable(allPaymentOptions!!, PaymentType.UPI)
                tezomniAvailable.value =
                    Utils.isPaymentOptionAvailable(allPaymentOptions!!, "TEZOMNI")
                paymentOptionsList.value = Utils.getIntentAppsList(allPaymentOptions!!)
            }
        } else {
            val list = OfferFilterManager.filterPaymentOption(paymentType, allPaymentOptions)
            // An empty result clears the selection and raises showNoOptionsError, leaving the
            // previously published list in place.
            if (!list.isNullOrEmpty()) {
                paymentOptionsList.value = list
                // This reads the screen's own paymentType field, which the parameter of the same
                // name shadows.
                if (this.paymentType == PaymentType.NB)
                    showOtherBanks.value = Utils.otherBanksList.isEmpty()
            } else {
                resetSelection()
                showNoOptionsError.value = true
            }
        }
    }

    override fun onLoadingComplete(isComplete: Boolean) {
        // Both outputs carry the inverse of isComplete: one as plain LiveData, the other wrapped
        // in an Event.
        loadingVisible.value = !isComplete
        loadingEvent.value = Event(!isComplete)
    }

    /**
     * Sends offerResetEvent first, then asks the API layer to validate offers for the selected
     * option, with this view model as the callback. A missing selection, EMI selections and SI
     * transactions are skipped.
     */
    fun applyOffer() {
        offerResetEvent.value = Event(false)
        if (selectedOption != null && selectedOption?.paymentType != PaymentType.EMI && !Utils.isSiTxn) {
            progressLiveData.value = Event(true)
            @Suppress("UNCHECKED_CAST")
            val bankCode =
                Utils.getValueFromPaymentOption("bankCode", selectedOption?.otherParams as? HashMap<String, Any?>).toString()
            val category = Utils.getCategoryForOffer(selectedOption?.paymentType?.name)
            // upiOption is null for non-UPI selections. The INTENT check then compares null and is
            // false, so these selections use bankCode with the category derived from the payment
            // type name.
            val upiOption = selectedOption as? UPIOption
            val code: String
            val offerCategory: String?
            // Intent apps are validated against the UPI category with the app name as code
            if (upiOption?.category.equals("INTENT")) {
                code = upiOption?.appName!!
                offerCategory = "UPI"
            } else {
                code = bankCode
                offerCategory = category
            }
            // No validation call is made when getCategoryForOffer returns null for a non-intent
            // option.
            if (offerCategory != null)
                SdkUiInitializer.getApiLayer()
                    ?.validateOfferDetails(offerCategory, null, code, null, this)
        }
    }

}
