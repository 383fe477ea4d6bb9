/*
 * Shared base for payment view models. It holds the LiveData that screens observe and the user's
 * current option, mode and card type. Offer validation results arrive through
 * onValidateOfferResponse, are merged with the user's chosen offer in InternalConfig and published
 * on the offer streams, and the loader is hidden a second later. Amount helpers return a per-mode
 * free-trial amount when the SI params ask for a free trial, and the merchant amount otherwise.
 */
package com.payu.ui.viewmodel

import android.app.Application
import android.os.Handler
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.OnValidateOfferListener
import com.payu.base.models.CardType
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
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import java.util.Locale

open class BasePaymentViewModel(application: Application) : AndroidViewModel(application),
    OnValidateOfferListener {

    @JvmField
    val application = application

    val cardProcessing = MutableLiveData<Boolean>()

    val amountState = MutableLiveData<Boolean>()

    val offerApplied = MutableLiveData<Event<Boolean>>()

    val offerResult = MutableLiveData<Event<Boolean>>()

    val progressState = MutableLiveData<Boolean>()

    val loaderState = MutableLiveData<Event<Boolean>>()

    var selectedPaymentOption: PaymentOption? = null

    val offerMessage = MutableLiveData<Pair<Event<Boolean>, String?>>()

    val pendingState = MutableLiveData<Event<Boolean>>()

    val offerChanged = MutableLiveData<Event<Boolean>>()

    val fragmentState = MutableLiveData<Any>()

    val transactionDone = MutableLiveData<Boolean>()

    val actionEvent = MutableLiveData<Event<Any>>()

    val messageState = MutableLiveData<Any>()

    val resultState = MutableLiveData<Any>()

    val statusState = MutableLiveData<Any>()

    val retryState = MutableLiveData<Any>()

    var selectedPaymentMode: PaymentMode? = null

    var selectedCardType: CardType? = null

    override fun onValidateOfferResponse(selectedOfferInfo: SelectedOfferInfo?) {
        applyOffer(selectedOfferInfo)
    }

    /**
     * Clears the user's offer choice globally and emits the not-applicable message, which is null
     * when there is no application context.
     */
    fun clearSelectedOffer() {
        InternalConfig.userSelectedOfferInfo = null
        val message = application.applicationContext?.getString(R.string.payu_offer_not_applicable_in_payment)
        offerMessage.value = Pair(Event(true), message)
    }

    /**
     * Returns the second element of the stored vault pair only when both elements are non-empty,
     * and null otherwise.
     */
    fun getStoredUserToken(): String? {
        val globalUserTokenPair =
            Utils.getGlobalVaultStoredUserToken(application.applicationContext)
        return if (!globalUserTokenPair.first.isNullOrEmpty() && !globalUserTokenPair.second.isNullOrEmpty()) {
            globalUserTokenPair.second
        } else {
            null
        }
    }

    /**
     * The validated result's entry for the user's chosen offer is replaced with the user's own
     * object only when that key already exists, so no entry is added. A valid result emits true on
     * applied, result and changed. An invalid or null result emits false plus the failure reason
     * only if the user chose an offer, and otherwise emits nothing.
     */
    fun applyOffer(selectedOfferInfo: SelectedOfferInfo?) {
        if (InternalConfig.userSelectedOfferInfo != null) {
            val skuId = InternalConfig.userSelectedOfferInfo?.sku?.skuId ?: ""
            // the offer map is keyed by offer key followed by the SKU id
            val newKey = InternalConfig.userSelectedOfferInfo?.offerKey + skuId
            if (selectedOfferInfo?.offerMap?.get(newKey) != null) {
                selectedOfferInfo.offerMap?.put(newKey, InternalConfig.userSelectedOfferInfo!!)
            }
        }
        InternalConfig.selectedOfferInfo = selectedOfferInfo
        if (selectedOfferInfo != null && selectedOfferInfo.isValid) {
            offerApplied.value = Event(true)
            offerResult.value = Event(true)
            offerChanged.value = Event(true)
        } else {
            if (InternalConfig.userSelectedOfferInfo != null) {
                offerResult.value = Event(false)
                offerMessage.value =
                    Pair(Event(true), InternalConfig.selectedOfferInfo?.failureReason)
                offerApplied.value = Event(false)
                offerChanged.value = Event(false)
            }
        }
        // Handler() uses the calling thread's looper, so this must run on a looper thread; the
        // loader hides 1000 ms later.
        Handler().postDelayed({ hideLoader() }, 1000)
    }

    private fun hideLoader() {
        loaderState.value = Event(false)
    }

    override fun onCleared() {
        super.onCleared()
        fragmentState.value = null
    }

    fun updatePaymentOption(paymentOption: PaymentOption) {
        cardProcessing.value = true
        amountState.value = true
        // Saved and Sodexo cards take the additional charge from their BIN info, and other options
        // take it from themselves; both flags above are set before the API layer update.
        val isSavedCardOrSodexo =
            paymentOption is SavedCardOption || paymentOption is SodexoCardOption
        SdkUiInitializer.apiLayer?.updatePaymentState(
            Utils.getPaymentModel(paymentOption, null),
            ViewUtils.getToolbar(
                application,
                if (isSavedCardOrSodexo) paymentOption.cardBinInfo?.additionalCharge

                else paymentOption.additionalCharge
            )
        )
    }

    /**
     * With free-trial SI params, eNACH forces mode "enach" and other cases use the selected
     * option's type name. Otherwise the merchant amount is parsed, giving null if it is absent or
     * not numeric.
     */
    fun getPaymentAmount(isEnach: Boolean): Double? {
        val paymentMode =
            if (isEnach) "enach" else selectedPaymentOption?.paymentType?.name
        return if (SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams != null && SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams?.isFreeTrial == true)
            getAmountForMode(paymentMode) else SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull()
    }

    /**
     * Falls back to the selected mode, and for card mode the card type name replaces it. A null
     * name gives the merchant amount, or 0.0. Otherwise the lowercase name keys freeTrialAmounts,
     * e.g. "UPI" reads "upi", and a missing or unparsable entry yields 0.0.
     */
    fun getAmountForMode(paymentMode: String?): Double {
        var paymentModeName = paymentMode ?: selectedPaymentMode?.type?.name
        if (paymentModeName?.lowercase() == "CARD".lowercase()) {
            selectedCardType?.name?.let { paymentModeName = it }
        }
        if (paymentModeName == null) return SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull() ?: 0.0
        return InternalConfig.freeTrialAmounts?.get(paymentModeName?.lowercase(Locale.ROOT))?.toDoubleOrNull() ?: 0.0
    }

    companion object {

        /**
         * True only when offers are enabled and either the current payment type has an offer or
         * the user already chose one.
         */
        @JvmStatic
        fun isOfferAvailable() =
            (OfferFilterManager.isAtleastOneOfferPresentForTheCurrentPaymentType() || InternalConfig.userSelectedOfferInfo != null)
                    && InternalConfig.isOfferEnabled

        /**
         * For a non-null type, this is also true when the user chose an offer, the merchant passed
         * an additional charge, or pricing live mode is on for the type's CF mode name.
         */
        @JvmStatic
        fun isOfferApplicable(paymentType: String?) = isOfferAvailable() ||
                (paymentType != null && (InternalConfig.userSelectedOfferInfo != null || Utils.isAdditionalChargePassedByMerchant() || Utils.isPricingLiveModeEnabled(
                    CFManager.getPaymentModeNameForCF(paymentType)
                )))
    }
}
