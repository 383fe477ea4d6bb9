/*
 * Holds the shared LiveData state and offer and amount logic for the payment screens' view models.
 * setSelectedOffer is the hub: offer validation results, from onValidateOfferResponse or from
 * callbacks, are written into InternalConfig and turned into one-shot events for observers.
 * getPaymentAmount and getAmountForPaymentMode read selectedPaymentOption, selectedPaymentMode and
 * cardType, which callers must set first, to choose between free-trial amounts and the plain
 * amount from SdkUiInitializer.apiLayer. The companion checks read the same InternalConfig offer
 * state.
 */
package com.payu.ui.viewmodel

import android.app.Application
import android.os.Handler
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.OnValidateOfferListener
import com.payu.base.models.CardType
import com.payu.base.models.ErrorResponse
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption
import com.payu.base.models.SavedCardOption
import com.payu.base.models.SelectedOfferInfo
import com.payu.base.models.SodexoCardOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.managers.CFManager
import com.payu.ui.model.managers.OfferFilterManager
import com.payu.ui.model.models.FragmentModel
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils

/**
 * The getter is renamed because a Kotlin property named application would create a
 * getApplication() method that clashes with the one AndroidViewModel already declares.
 */
open class BaseViewModel(
    @get:JvmName("getBaseApplication") val application: Application
) : AndroidViewModel(application), OnValidateOfferListener {
    val offerApplied = MutableLiveData<Event<Boolean>>()
    val offerApplicable = MutableLiveData<Event<Boolean>>()
    val progressDialogVisible = MutableLiveData<Boolean>()
    val loading = MutableLiveData<Event<Boolean>>()
    var selectedPaymentOption : PaymentOption? = null
    val offerMessage = MutableLiveData<Pair<Event<Boolean>, String?>>()
    val offerCleared = MutableLiveData<Event<Boolean>>()
    val offerChanged = MutableLiveData<Event<Boolean>>()
    val dataCleared = MutableLiveData<FragmentModel>()
    val offerInfoLiveData = MutableLiveData<Boolean>()

    val paymentAmount = MutableLiveData<ErrorResponse>()
    val offerStatus = MutableLiveData<Boolean>()
    val paymentStatus = MutableLiveData<Boolean>()
    val emiStatus = MutableLiveData<Boolean>()
    val paymentState = MutableLiveData<Any?>()
    val paymentLoading = MutableLiveData<Boolean>()
    val paymentChanged = MutableLiveData<Any?>()

    var selectedPaymentMode: PaymentMode? = null
    var cardType: CardType? = null

    override fun onValidateOfferResponse(selectedOfferInfo: SelectedOfferInfo?) {
        setSelectedOffer(selectedOfferInfo)
    }

    /**
     * Show offer not applicable message
     * */
    fun showOfferNotApplicable() {
        // Clearing the user's choice means a later invalid setSelectedOffer call emits no failure
        // events, because those events depend on this field.
        InternalConfig.userSelectedOfferInfo = null
        offerMessage.value = Pair(first = Event(true), second = application.applicationContext?.getString(
            R.string.payu_offer_not_applicable_in_payment))
    }

    fun getVaultUserToken(): String? {
        var userToken: String? = null
        val storedCredentials = Utils.getGlobalVaultStoredUserToken(application.applicationContext)
        // A token is returned only when both parts of the stored pair are non-empty; for example a
        // pair whose second part is empty gives null.
        if (storedCredentials.first.isNullOrEmpty() || storedCredentials.second.isNullOrEmpty()) {
            userToken = null
        } else {
            userToken = storedCredentials.second
        }
        return userToken
    }

    fun setSelectedOffer(selectedOfferInfo: SelectedOfferInfo?) {
        if (InternalConfig.userSelectedOfferInfo != null) {
            // With no SKU the key is just offerKey plus an empty string; an offerKey "A" with
            // skuId "B" gives the key "AB".
            val sku = InternalConfig.userSelectedOfferInfo?.sku?.skuId ?: ""
            // update response of offer in offerMap
            if (selectedOfferInfo?.offerMap?.get(InternalConfig.userSelectedOfferInfo?.offerKey + sku) != null) {
                selectedOfferInfo.offerMap?.put(InternalConfig.userSelectedOfferInfo?.offerKey + sku, InternalConfig.userSelectedOfferInfo)
            }
        }
        InternalConfig.selectedOfferInfo = selectedOfferInfo
        if (selectedOfferInfo?.isValid == true) { // valid offer
            offerApplied.value = Event(true)
            offerApplicable.value = Event(true)
            offerChanged.value = Event(true)
        } else { // offer not applicable
            // An invalid response emits failure events only when the user had picked an offer;
            // otherwise no offer event fires at all.
            if (InternalConfig.userSelectedOfferInfo != null) {
                offerApplicable.value = Event(false)
                offerMessage.value = Pair(first = Event(true),
                    second = InternalConfig.selectedOfferInfo?.failureReason)
                offerApplied.value = Event(false)
                offerChanged.value = Event(false);
            }
        }
        // Loading is cleared one second later whatever the outcome; Handler() binds to the calling
        // thread's Looper, so this must run on a thread that has one.
        Handler().postDelayed({ loading.value = Event(false) }, 1000)
    }

    /**
     * Updates the state of payment for the given payment option.
     * */
    fun updatePaymentState(paymentOption: PaymentOption) {
        paymentLoading.value = true
        paymentChanged.value = true
        // Saved and Sodexo cards carry their charge in cardBinInfo, while other options hold it
        // directly.
        val additionalCharge: Double? = when (paymentOption) {
            is SavedCardOption, is SodexoCardOption -> {
                paymentOption.cardBinInfo?.additionalCharge
            }
            else -> {
                paymentOption.additionalCharge
            }
        }

        // When apiLayer is null nothing is sent, yet the loading and changed flags above are
        // already set.
        SdkUiInitializer.apiLayer?.updatePaymentState(
            paymentModel = Utils.getPaymentModel(paymentOption, paymentFlowState = null),
            toolbarInfo = ViewUtils.getToolbar(context = application,
                additionalCharge = additionalCharge)
        )
    }

    override fun onCleared() {
        super.onCleared()
        dataCleared.value = null
    }

    /**
     * The key is "enach" for e-mandate flows, else the selected option's payment type name.
     */
    fun getPaymentAmount(isEnach: Boolean = false): Double? {
        val amountKey: String? = if (isEnach) {
            "enach"
        } else {
            selectedPaymentOption?.paymentType?.name
        }
        // free trial amounts apply only to SI payments with a free trial
        val amount: Double? = if (SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams != null
            && SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams?.isFreeTrial == true) {
            getAmountForPaymentMode(amountKey)
        } else {
            SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull()
        }
        return amount
    }

    /**
     * Resolves the key as amountKey, then the mode's type name; "card" in any case is swapped for
     * the card type name when known, so "CARD" with card type "CC" looks up "cc". A missing or
     * unparsable free-trial entry yields 0.0; only a null key falls back to the full amount.
     */
    fun getAmountForPaymentMode(amountKey:String?):Double{
        var key = amountKey ?: selectedPaymentMode?.type?.name
        if(key?.lowercase() == "CARD".lowercase()){
            if(cardType?.name != null){
                key = cardType?.name
            }
        }

        return key?.let {
            if (InternalConfig.freeTrialAmounts != null) {
                InternalConfig.freeTrialAmounts?.get(it.lowercase())?.toDoubleOrNull() ?: 0.0
            } else {
                0.0
            }
        } ?: (SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull() ?: 0.0)
    }

    companion object{

        fun  isOfferAvailable(): Boolean{
            // Offers count as available only when enabled and either an offer exists for the
            // current payment type or the user already chose one.
            return (OfferFilterManager.isAtleastOneOfferPresentForTheCurrentPaymentType() || InternalConfig.userSelectedOfferInfo != null) && InternalConfig.isOfferEnabled
        }

        fun isOfferApplicable(emiBankCode: String?): Boolean {
            // An EMI bank code lets the offer path stay open even with no offer available, if
            // there is a user offer, a merchant additional charge or live pricing for that bank's
            // mode.
            return isOfferAvailable() || (emiBankCode != null && (InternalConfig.userSelectedOfferInfo != null
                    || Utils.isAdditionalChargePassedByMerchant()
                    || Utils.isPricingLiveModeEnabled(CFManager.getPaymentModeNameForCF(emiBankCode))))
        }
    }
}
