/*
 * Backs the bank-account entry form for a payment that may carry SI params. When created, it reads
 * the payment option and flow state from the passed PaymentModel, asks the API layer for the
 * option's image, and publishes whether SI params exist. Validators and focus handlers set plain
 * Boolean flags (nameMatches, hasInput, accountTypeValid, pinValid) and send error states and
 * drawable ids to the view through LiveData. submitBeneficiary then writes the beneficiary onto
 * the API layer's SI params and starts the payment with the same option and flow state.
 */
package com.payu.ui.viewmodel

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.base.models.ImageParam
import com.payu.base.models.PayUBeneficiaryAccountType
import com.payu.base.models.PayUBeneficiaryDetail
import com.payu.base.models.PayUSIParams
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.UiUtils

internal class NetBankingViewModel(application : Application,  mParam : Map<String, Any?>)
    : AndroidViewModel(application) {

    var applicationContext : Application = application
    var paymentOption : PaymentOption? = null
    var paymentFlowState: PaymentFlowState? = null
    /**
     * These flags start false, and only their own validator recomputes each one.
     */
    var nameMatches = false
    var hasInput = false
    var accountTypeValid = false
    var pinValid = false

    //MutableLiveData
    val focused = MutableLiveData<Boolean>()
    val expiryBackground = MutableLiveData<Int>()

    val pinError = MutableLiveData<Boolean>()
    val nameError = MutableLiveData<Boolean>()
    val accountNumberError = MutableLiveData<Boolean>()
    val expiryError = MutableLiveData<Boolean>()
    val cvvBackground= MutableLiveData<Int>()
    val nameBackground = MutableLiveData<Int>()
    val accountNumberBackground= MutableLiveData<Int>()
    val accountTypeError = MutableLiveData<Boolean>()
    val backgroundDrawable = MutableLiveData<Int>()
    val bitmapImage= MutableLiveData<Bitmap>()
    val paymentParamsAvailable = MutableLiveData<Boolean>()

    init {
        // The map must hold a PaymentModel under "paymentModel" with a non-null paymentOption, or
        // the cast or the !! below throws.
        val paymentModel = mParam["paymentModel"] as PaymentModel
        paymentOption = paymentModel.paymentOption
        paymentOption?.paymentType
        paymentFlowState = paymentModel.paymentFlowState
        val option = paymentOption!!
        // Fallback icon for the payment type until the real image is fetched
        val drawableId = when (paymentOption?.paymentType) {
            PaymentType.UPI -> {
                R.drawable.payu_upi
            }

            PaymentType.WALLET -> {
                R.drawable.payu_wallet
            }

            else -> {
                R.drawable.payu_netbanking
            }
        }
        val param = ImageParam(option, false, drawableId)

        // The image comes back through the listener. If getApiLayer() returns null, no image is
        // requested.
        SdkUiInitializer.getApiLayer()?.getImageForPaymentOption(param, EmiBitmapListener(this))

        // This flag is set only once, here.
        val paramsExist = getSiParams() != null
        paymentParamsAvailable.value = paramsExist
    }

    /**
     * With byFar false, only exact equality counts. With byFar true, partial input is judged: a
     * differing character is an error, a matching but shorter value is also an error, a longer
     * value is neutral, and equal length is a match. For example, "AB" against "ABC" passes the
     * character loop but is shorter, so nameError becomes true.
     */
    fun validateMatch(value: String?, matchWith: String?, byFar: Boolean) {
        // An empty value on either side is neither a match nor an error.
        if (value.isNullOrEmpty() || matchWith.isNullOrEmpty()) {
            nameMatches = false
            nameError.value = false
            if(byFar){
                nameBackground.value = R.drawable.payu_rounded_corner_image_for_edittext_highlighted
            }
            else
                nameBackground.value = R.drawable.payu_rounded_corner_image_for_edittext
            return
        }
        if (!value.isNullOrEmpty() && !matchWith.isNullOrEmpty() && byFar) {
            val targetLength = Math.min(value.length, matchWith.length)
            // Each matching character sets the highlighted state, and the first mismatch returns
            // at once. If every compared character matches, the length checks below decide the
            // result.
            for (i in 0 until targetLength) {
                if (value[i] != matchWith[i]) {
                    nameMatches = false
                    nameError.value = true
                    nameBackground.value = R.drawable.payu_rounded_corner_image_red
                    return
                }
                else {
                    nameMatches = false
                    nameError.value = false
                    nameBackground.value = R.drawable.payu_rounded_corner_image_for_edittext_highlighted
                }
            }
            if (value.length < matchWith.length) {
                nameMatches = false
                nameError.value = true
                nameBackground.value = R.drawable.payu_rounded_corner_image_red
                return
            }
            else if (value.length > matchWith.length) {
                nameMatches = false
                nameError.value = false
                nameBackground.value = R.drawable.payu_rounded_corner_image_for_edittext_highlighted
                return
            }
            else {
                nameMatches = true
                nameError.value = false
                nameBackground.value = R.drawable.payu_rounded_corner_image_for_edittext_highlighted
                return
            }
        }

        if (value != matchWith) {
            nameMatches = false
            nameError.value = true
            nameBackground.value = R.drawable.payu_rounded_corner_image_red
        } else {
            nameMatches = true
            nameError.value = false
            if (byFar)
                nameBackground.value = R.drawable.payu_rounded_corner_image_for_edittext_highlighted
            else
                nameBackground.value = R.drawable.payu_rounded_corner_image_for_edittext
        }
    }

    fun onTextChanged(s: String?) {
        // Null or whitespace-only text counts as no input.
        hasInput = s?.trim()?.isNotEmpty() ?: false
    }

    fun onAccountTypeChanged(s: String?) {
        // s must not be null, because s?.isEmpty() gives null for null input and the !! then
        // throws.
        if(s?.isEmpty()!!) {
            accountTypeValid = false
            return
        }
        val trimmed = s?.trim()
        if (trimmed.isNullOrEmpty()) {
            accountTypeValid = false
            return
        }

        // The comparison uses the untrimmed s, so a value with surrounding spaces fails even when
        // its trimmed text equals a typeName.
        accountTypeValid = s.equals(PayUBeneficiaryAccountType.SAVINGS.typeName, ignoreCase = true)
                || s.equals(PayUBeneficiaryAccountType.CURRENT.typeName, ignoreCase = true)
    }

    fun submitBeneficiary(name: String, accountNumber: String, accountType: String) {

        val siParams = SdkUiInitializer.getApiLayer()?.getPayUPaymentParams()?.getPayUSIParams()

        // Only these two exact labels are mapped. Any other text, including a different casing,
        // falls back to SAVINGS.
        val beneficiaryAccountType = when (accountType) {
            "Savings account" -> {
                PayUBeneficiaryAccountType.SAVINGS
            }

            "Current account" -> {
                PayUBeneficiaryAccountType.CURRENT
            }

            else -> {
                PayUBeneficiaryAccountType.SAVINGS
            }
        }

        // The beneficiary is set on the API layer's SI params before makePayment is called. If
        // there are no SI params, the assignment is skipped without notice.
        siParams?.beneficiaryDetail = PayUBeneficiaryDetail.Builder()
            .setBeneficiaryName(name.trim())
            .setBeneficiaryAccountNumber(accountNumber.trim())
            .setBeneficiaryAccountType(beneficiaryAccountType)
            .build()

        // A new PaymentModel carries the option and flow state read in init. paymentOption must
        // still be non-null for the !! checks.
        SdkUiInitializer.getApiLayer()?.makePayment(
            PaymentModel().also {
                it.paymentOption = paymentOption!!
                it.paymentFlowState = paymentFlowState
            },
            UiUtils.buildToolbar(applicationContext, paymentOption!!.additionalCharge)
        )
    }

    /**
     * This is read from the API layer on every call, not cached.
     */
    fun getSiParams(): PayUSIParams? {
        return SdkUiInitializer.getApiLayer()?.getPayUPaymentParams()?.getPayUSIParams()
    }

    /**
     * Gaining focus clears the PIN error. Losing focus restores the normal background but does not
     * revalidate.
     */
    fun onPinFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            focused.value = true
            pinError.value = false
            backgroundDrawable.value =
                R.drawable.payu_rounded_corner_image_for_edittext_highlighted
        } else {
            focused.value = false
            backgroundDrawable.value = R.drawable.payu_rounded_corner_image_for_edittext
        }
    }

    fun onNameFocusChanged(hasFocus: Boolean){
        if(hasFocus) {
            focused.value = true
            nameBackground.value = R.drawable.payu_rounded_corner_image_for_edittext_highlighted
        }
        else {
            focused.value = false
            nameBackground.value = R.drawable.payu_rounded_corner_image_for_edittext
        }
    }

    fun onAccountNumberFocusChanged(hasFocus: Boolean){
        if(hasFocus) {
            focused.value = true
            accountNumberBackground.value = R.drawable.payu_rounded_corner_image_for_edittext_highlighted
        }
        else {
            focused.value = false
            accountNumberBackground.value = R.drawable.payu_rounded_corner_image_for_edittext
        }
    }

    /**
     * Unlike the other focus handlers, this one leaves focused unchanged.
     */
    fun onCvvFocusChanged(hasFocus: Boolean){
        if(hasFocus) {
            cvvBackground.value = R.drawable.payu_rounded_corner_image_for_edittext_highlighted
        }
        else {
            cvvBackground.value = R.drawable.payu_rounded_corner_image_for_edittext
        }
    }

    /**
     * A PIN shorter than 8 characters is invalid either way, but it turns red only when byFar is
     * false. For example, "1234" with byFar true sets pinValid to false and shows no error. An
     * empty or null PIN is never an error and never valid.
     */
    fun validatePin(pinEntered: String?, byFar: Boolean) {
        if(!pinEntered.isNullOrEmpty() && pinEntered.length < 8 && byFar){
            pinValid = false
        }
        else if(!pinEntered.isNullOrEmpty() && pinEntered.length < 8){
            pinError.value = true
            pinValid = false
            backgroundDrawable.value = R.drawable.payu_rounded_corner_image_red
        }
        else{
            pinError.value = false
            pinValid = !pinEntered.isNullOrEmpty()
            if(byFar)
                backgroundDrawable.value = R.drawable.payu_rounded_corner_image_for_edittext_highlighted
            else
                backgroundDrawable.value = R.drawable.payu_rounded_corner_image_for_edittext
        }
    }
}
