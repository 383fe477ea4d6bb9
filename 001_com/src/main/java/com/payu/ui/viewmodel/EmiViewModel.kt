/*
 * Filters the EMI options passed in under "emiList" down to the eligible ones, publishes them and
 * fills the inherited card-entry state from the first option. This runs from init, so the LiveData
 * fields must stay declared above the init block or they would still be null when it runs.
 * makePayment does nothing until a caller sets selectedEmiOption. Once it is set, the entered card
 * fields are copied onto that option and it is submitted through SdkUiInitializer.apiLayer in the
 * FULL_CARD_DETAILS state.
 */
package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.payu.base.models.EMIOption
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.PayuUiHelper

internal open class EmiViewModel(application: Application,
                                 mParam: Map<String, Any>) : PaymentViewModel(application) {

    /**
     * The map must hold a list under "emiList". A missing key makes this cast to a non-null type
     * throw while the view model is being built.
     */
    var emiOptions: ArrayList<PaymentOption> = mParam["emiList"] as ArrayList<PaymentOption>

    var selectedEmiOption: EMIOption? = null

    @JvmField
    val resultCode = MutableLiveData<Int>()

    @JvmField
    val isValid = MutableLiveData<Boolean>()

    @JvmField
    val bankNameText = MutableLiveData<String>()

    @JvmField
    val title = MutableLiveData<String?>()

    @JvmField
    val isProgressVisible = MutableLiveData<Boolean>()

    @JvmField
    val isNoEmiVisible = MutableLiveData<Boolean>()

    @JvmField
    val isEmptyVisible = MutableLiveData<Boolean>()

    @JvmField
    val emiOptionsLive = MutableLiveData<ArrayList<PaymentOption>>()

    init {
        loadEligibleEmis()
    }

    fun loadEligibleEmis() {
        var eligibleEmis: ArrayList<PaymentOption>? = null
        if (emiOptions.isNotEmpty()) {
            eligibleEmis = ArrayList()
            for (emiOption in emiOptions) {
                val eligibleEmi = emiOption as? EMIOption
                if (eligibleEmi != null && eligibleEmi.isEligible) {
                    eligibleEmis.add(eligibleEmi)
                }
            }
        }
        // The list is replaced only when at least one option is eligible. For example, 3 options
        // with 1 eligible leave emiOptions holding just that one. With 0 eligible, the original
        // list stays and emiOptionsLive is never set.
        if (eligibleEmis != null && eligibleEmis.isNotEmpty()) {
            emiOptions = eligibleEmis
            emiOptionsLive.value = eligibleEmis
        }
        isCardDetailsVisible.value = true
        isProgressVisible.value = false
        // If the first remaining entry is not an EMIOption, the BINs, short name and label keep
        // their inherited values.
        val emiOption = emiOptions.firstOrNull() as? EMIOption
        if (emiOption != null) {
            supportedBins = emiOption.supportedBins
            bankShortName = emiOption.bankShortName
            cardNumberLabel.value = "${emiOption.bankName} ${application.getString(R.string.payu_card_number)}"
        }
    }

    override fun makePayment() {
        // The card option is refreshed first, so the values copied below are the latest ones.
        updateCardOption(cardOption)
        if (selectedEmiOption != null) {
            selectedEmiOption!!.cardNumber = cardOption.cardNumber
            selectedEmiOption!!.expiryMonth = cardOption.expiryMonth
            selectedEmiOption!!.expiryYear = cardOption.expiryYear
            selectedEmiOption!!.cvv = cardOption.cvv
            selectedEmiOption!!.cardBinInfo = cardOption.cardBinInfo
            selectedEmiOption!!.shouldSaveCard = cardOption.shouldSaveCard
            val paymentFlowState = PaymentFlowState()
            paymentFlowState.paymentState = PaymentState.FULL_CARD_DETAILS
            // When apiLayer is null, the safe call sends nothing and no error is raised.
            SdkUiInitializer.apiLayer?.makePayment(PaymentModel().apply {
                paymentOption = selectedEmiOption
                this.paymentFlowState = paymentFlowState
            }, PayuUiHelper.buildToolbar(application, selectedEmiOption!!.additionalCharge))
        }
    }
}
