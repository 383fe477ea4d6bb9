/*
 * Runs the EMI card-checkout step on top of CardViewModel. At construction it reads the EMI list
 * from params, narrows it to the eligible options, and fills the title, tenure note and bank-code
 * state from the first option. proceedPayment copies the entered card fields onto selectedEmi and
 * asks the API layer to move to the card tenure eligibility state, then records analytics.
 * selectedEmi must be set before proceedPayment for the payment state to change. Without it, only
 * the tracking calls run.
 */
package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.payu.base.models.EMIOption
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.AnalyticsTracker
import com.payu.ui.model.utils.CtaTracker
import com.payu.ui.model.utils.PaymentUtils
import com.payu.ui.model.utils.SnackbarHelper

open class BaseCheckoutViewModel(
    application: Application,
    mParam: Map<String, Any?>,
) : CardViewModel(application, mParam) {

    var emiOptions: ArrayList<PaymentOption>
    val emiOptionsLive = MutableLiveData<ArrayList<PaymentOption>>()

    val emiStep = MutableLiveData<Int>()
    val isCardValid = MutableLiveData<Boolean>()

    val bankCodeText = MutableLiveData<String?>()
    val bankNameText = MutableLiveData<String?>()

    val isSaveCard = MutableLiveData<Boolean>()
    val isCvvValid = MutableLiveData<Boolean>()
    val isExpiryValid = MutableLiveData<Boolean>()


    /**
     * EMI option to pay with.
     */
    var selectedEmi: EMIOption? = null

    init {
        // This is a non-null cast, so a missing "emiList" key throws while the view model is being
        // built.
        emiOptions = mParam["emiList"] as ArrayList<PaymentOption>
        loadEmiOptions()
    }

    fun loadEmiOptions() {
        // Use only the eligible EMI options when any are returned.
        val enabledEmiOptions = PaymentUtils.getEligibleEmiOptions(emiOptions)
        // When the eligible list is null or empty, the original emiOptions are kept and
        // emiOptionsLive is never set.
        if (!enabledEmiOptions.isNullOrEmpty()) {
            emiOptions = enabledEmiOptions
            emiOptionsLive.value = enabledEmiOptions

        }

        showEmiTenureLayout.value = true
        isSaveCard.value = false

        // This reads index 0, so an empty emiOptions list throws here. The block does anything
        // only when the first option is an EMIOption. The title becomes that bank name, a space,
        // then the card-number label.
        emiOptions[0].apply {
            val emiOption = this as? EMIOption
            emiOption?.let {
                supportedBins = emiOption.supportedBins
                bankShortName = emiOption.bankShortName

                titleText.value = emiOption.bankName + " " + application.getString(R.string.payu_card_number)
            }

        }

        val config = SdkUiInitializer.getApiLayer()?.getConfig()
        tenureText.value = PaymentUtils.getCustomNoteForType(
            PaymentType.EMI,
            config?.getCustomNoteDetails(),
        )


        // bankCode is read from the first option's otherParams map. Only the value ZESTMON selects
        // the bank and looks up EMI offer availability for it.
        val bankCode = PaymentUtils.getMapValue(
            "bankCode",
            (emiOptions[0] as? EMIOption)?.otherParams as? HashMap<String, *>,
        ) as String?

        bankCode?.let {
            if (it.equals("ZESTMON")) {
                selectedBankCode.value = bankCode
                emiOfferAvailable.value = PaymentUtils.isOfferAvailableForBank(bankCode, PaymentType.EMI)
            }
        }

    }

    /**
     * fillCardOption runs first so that cardOption holds the latest input before its fields are
     * copied onto selectedEmi.
     */
    override fun proceedPayment() {
        fillCardOption(cardOption)
        selectedEmi?.let { emi ->
            emi.cardNumber = cardOption.cardNumber
            emi.expiryMonth = cardOption.expiryMonth
            emi.expiryYear = cardOption.expiryYear
            emi.cvv = cardOption.cvv
            emi.cardBinInfo = cardOption.cardBinInfo
            emi.setShouldSaveCard(cardOption.shouldSaveCard)

            // The flowState label lets the inner PaymentModel block refer to the PaymentFlowState,
            // because inside that block this means the PaymentModel.
            PaymentFlowState().apply flowState@{
                paymentState = PaymentState.CardTenureEligibility
                SdkUiInitializer.getApiLayer()?.updatePaymentState(PaymentModel().apply {
                    paymentOption = emi
                    paymentFlowState = this@flowState
                }, SnackbarHelper.buildToolbar( application, emi.getAdditionalCharge(), null))
            }
        }

        // Both tracking calls run whether or not selectedEmi was set.
        AnalyticsTracker.track(application, "L4 EMI", HashMap())
        CtaTracker.trackProceed(application, PaymentOption().apply {
            paymentType = PaymentType.EMI
        })
    }

}
