/*
 * Drives the EMI card-payment screen. On creation it reads the first entry of the supplied emiList
 * to set the bank's supported bins, bank name and card-number heading. A tenure choice stores the
 * chosen EMIOption and fills the tenure, interest and extra-charge live data. Pressing pay copies
 * the entered card fields onto that option and sends it through the SDK api layer, so selectTenure
 * must run before onPayClicked has any effect.
 */
package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.payu.base.models.EMIOption
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.UiUtils

class EmiViewModel(application: Application, mParam: Map<String, Any>) : BasePaymentViewModel(application) {
   /**
    * The cast is unchecked, so mParam must hold an ArrayList under "emiList" or construction
    * throws; initFromEmiOption reads index 0, so an empty list throws too.
    */
   val emiOptions: ArrayList<PaymentOption> = mParam["emiList"] as ArrayList<PaymentOption>
  var selectedEmi: EMIOption? = null
    val layoutId: MutableLiveData<Int> = MutableLiveData()
    val tenureVisible: MutableLiveData<Boolean> = MutableLiveData()
    val tenureText: MutableLiveData<String> = MutableLiveData()
    val interestText: MutableLiveData<String> = MutableLiveData()
    val tenureEnabled: MutableLiveData<Boolean> = MutableLiveData()
    val emiSelected: MutableLiveData<Boolean>  = MutableLiveData()
    val tenureSelectorVisible = MutableLiveData<Boolean>()
    init {
        initFromEmiOption()
    }

    /**
     * Only the first entry is read; if it is not an EMIOption, the bins, bank and heading stay
     * unset while progress stays shown and tenure stays disabled.
     */
    fun initFromEmiOption() {
        progressVisible().value = (true)
        tenureEnabled.value = (false)
        (emiOptions[0]as? EMIOption)?.let {emiOption ->
            setSupportedBins(emiOption.supportedBins)
            setBankName(emiOption.bankShortName)
            getInputHeading().value = (emiOption.bankShortName + " " + getApplication<Application>().getString(R.string.payu_card_number))
        }
    }

    fun showTenureSelector() {
        tenureSelectorVisible.value = (true)
        layoutId.value =(R.layout.layout_emi_tenure)
    }
    /**
     * The charge is set and the inputs are cleared by resetFields before the new option is stored,
     * so a later pay always uses the most recently chosen tenure. The interest line puts
     * interestCharged, as text, into applicable_interest_rupees.
     */
    fun selectTenure(emiOption: EMIOption, tenureText:String) {
        setLoading(true)
        additionCharge().value = (emiOption.additionalCharge)
        resetFields()
        selectedEmi = emiOption
        this.tenureText.value = (tenureText)
        tenureVisible.value = (true)
        emiSelected.value = (true)
        tenureEnabled.value = (true)
        interestText.value = (getApplication<Application>()
            .getString(R.string.applicable_interest_rupees, emiOption.interestCharged.toString() + ""))
    }

    fun showTenureInput() {
        tenureVisible.value = (true)
    }
    /**
     * Nothing is sent when no tenure was selected or when apiLayer is null. Each card field comes
     * from a fresh getInputLayoutValues call, and the charge is formatted by UiUtils from
     * additionalCharge.
     */
    override fun onPayClicked() {
        cardDetails = (getInputLayoutValues())
        if (selectedEmi != null) {
            selectedEmi!!.cardNumber =getInputLayoutValues().cardNumber
            selectedEmi!!.expiryMonth =getInputLayoutValues().expiryMonth
            selectedEmi!!.expiryYear =getInputLayoutValues().expiryYear
            selectedEmi!!.cvv =getInputLayoutValues().cvv
            selectedEmi!!.cardBinInfo =getInputLayoutValues().cardBinInfo
            selectedEmi!!.shouldSaveCard =getInputLayoutValues().shouldSaveCard
            SdkUiInitializer.apiLayer?.let {
                val paymentModel = PaymentModel()
                paymentModel.paymentOption = selectedEmi
                paymentModel.paymentFlowState = null
                it.makePayment(
                paymentModel,
                UiUtils.instance.formatCharge(getApplication(), selectedEmi!!.additionalCharge)
            )
            }

        }
    }

    /**
     * Each failed check raises only its own error; the card number goes through
     * validateCardNumber, while expiry and CVV set their error strings directly.
     */
    fun validateCardFields() {
        if (isCardNumberValid().not()) validateCardNumber()
        if (isExpiryValid().not()) expiryError().value = (getApplication<Application>().getString(R.string.payu_invalid_expiry))
        if (isCvvValid().not()) cvvError().value = (getApplication<Application>().getString(R.string.payu_cvv_error))
    }
}
