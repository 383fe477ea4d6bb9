/*
 * Backs a bank beneficiary form (name, account type, account number, IFSC) and turns each field's
 * state into LiveData for the view. Each validator sets one private flag and then calls
 * updateSubmitState, so the submit state always reflects the latest input. The IFSC check has two
 * stages: a local format check, then a lookup whose replies come back through this object's
 * OnIFSCDetailsListener methods. submitBeneficiary stores the details on the SI params and starts
 * the payment with the option and flow state read in init.
 */
package com.payu.ui.viewmodel

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.listeners.OnIFSCDetailsListener
import com.payu.base.models.ErrorResponse
import com.payu.base.models.IFSCDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.PayUBeneficiaryAccountType
import com.payu.base.models.PayUBeneficiaryDetail
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.CardSchemeMapper
import com.payu.ui.model.utils.CheckoutEventTracker
import com.payu.ui.model.utils.PayuUiHelper
import java.util.regex.Pattern

/**
 * mParam must hold a PaymentModel under "paymentModel" with a non-null paymentOption; otherwise
 * init throws.
 */
internal class BeneficiaryViewModel(
    private val application: Application, mParam: Map<String, Any>
) : AndroidViewModel(application), OnIFSCDetailsListener {
    private var paymentOption: PaymentOption? = null
    private var paymentFlowState: PaymentFlowState? = null
    internal val bitmap = MutableLiveData<Bitmap>()
    val focused = MutableLiveData<Boolean>()
    val progressVisible = MutableLiveData<Boolean>()
    val borderDrawable = MutableLiveData<Int>()
    val drawableRes = MutableLiveData<Int>()

    val submitEnabled = MutableLiveData<Boolean>()
    val isBankDetailsVisible = MutableLiveData<Boolean>()
    val ifscError = MutableLiveData<String>()
    /**
     * Holds the last trimmed code given to validateIfsc, so a late lookup reply for an earlier
     * code fails the match in onIFSCDetailsReceived and is ignored.
     */
    private var ifscCode: String = ""
    val branchInfo = MutableLiveData<String>()
    val siParamsAvailable = MutableLiveData<Boolean>()
    val accountNumberLabel = MutableLiveData<String>()

    /*
    * These booleans are used to disable the Continue button
    * before all the fields entered by the user are valid.
    * */
    private var isIfscVerified = false
    private var isNameValid = false
    private var isAccountTypeValid = false
    private var isAccountNumberValid = false

    val accountNumberError = MutableLiveData<Boolean>()
    val textLength = MutableLiveData<Int>()
    val ifscBorder = MutableLiveData<Int>()
    val accountTypeBorder = MutableLiveData<Int>()
    val typeErrorVisible = MutableLiveData<Boolean>()


    init {
        paymentOption = (mParam["paymentModel"] as PaymentModel).paymentOption
        paymentOption?.paymentType
        paymentFlowState = (mParam["paymentModel"] as PaymentModel).paymentFlowState
        // Must run after paymentOption is set, because loadPaymentImage dereferences it with !!.
        updateAccountLabel(paymentOption)
        loadPaymentImage()
        refreshSiAvailability()
    }

    private fun updateAccountLabel(paymentOption: PaymentOption?) {
        paymentOption?.let {
            accountNumberLabel.value =
                application.getString(R.string.payu_bank_account_number, it.bankName)
        }
    }


    private fun loadPaymentImage() {
        val paymentOption = paymentOption!!
        // Switch values 1, 2 and 3 pick a specific drawable; any other value, or a null
        // paymentType, falls back to the netbanking drawable, which is passed in ImageParam as the
        // default.
        val drawableRes = paymentOption.paymentType?.let { paymentType ->
            when (CardSchemeMapper.PaymentTypeSwitchMap[paymentType.ordinal]) {
                1 -> R.drawable.payu_upi
                2 -> R.drawable.payu_wallet
                3 -> R.drawable.payu_emi
                else -> R.drawable.payu_netbanking
            }
        } ?: R.drawable.payu_netbanking

        SdkUiInitializer.apiLayer?.getImageForPaymentOption(
            ImageParam(paymentOption, false, drawableRes),
            ImageListener(this)
        )
    }

    /**
     * Posts with setValue, so the image callback must arrive on the main thread.
     */
    class ImageListener(private val beneficiaryViewModel: BeneficiaryViewModel) :
        OnFetchImageListener {
        override fun onImageGenerated(bitmap: Bitmap) {
            beneficiaryViewModel.bitmap.value = bitmap
        }
    }

    fun refreshSiAvailability() {
        // Also false when apiLayer is null; it is public so the view can recheck after the params
        // change.
        siParamsAvailable.value =
            SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams != null
    }

    /*
    * This function checks if the Account Number EditText is focused or not and
    * updates the Border Drawable accordingly.
    * */
    fun onFocusChanged(focused: Boolean) {
        if (focused) {
            this.focused.value = true
            accountNumberError.value = false
            borderDrawable.value = R.drawable.payu_rounded_corner_image_for_edittext_highlighted
        } else {
            this.focused.value = false
            borderDrawable.value = R.drawable.payu_rounded_corner_image_for_edittext
        }
    }

    fun validateName(value: String?) {
        // The trim check rejects whitespace-only names, so "  " gives false.
        isNameValid = !value.isNullOrEmpty() && value.trim().length > 0
        updateSubmitState()
    }

    /*
    * This function checks that the entered account type is a savings or current account.
    * */
    fun validateAccountType(typedText: String?) {
        // Text must be non-null, because null fails at the !!. The match is case-insensitive but
        // untrimmed, so "savings" passes only if it equals the typeName ignoring case, and "
        // savings" with a leading space does not.
        val isTextEmpty = typedText?.isEmpty()!!
        val type = typedText ?: ""
        if (isTextEmpty) {
            isAccountTypeValid = false
        } else if (type.trim().isEmpty()) {
            isAccountTypeValid = false
        } else {
            isAccountTypeValid = type.equals(
                PayUBeneficiaryAccountType.SAVINGS.typeName, ignoreCase = true
            ) || type.equals(
                PayUBeneficiaryAccountType.CURRENT.typeName, ignoreCase = true
            )
        }
        updateSubmitState()
    }

    fun onAccountTypeFocusChanged(isFocused: Boolean) {
        if (isFocused) {
            this.accountTypeBorder.value = R.drawable.payu_rounded_corner_image_for_edittext_highlighted
        } else {
            this.accountTypeBorder.value = R.drawable.payu_rounded_corner_image_for_edittext
        }
    }

    fun validateIfsc(ifscCode: String) {
        this.ifscCode = ifscCode.trim()

        // Under 11 characters counts as still typing: no error text, no lookup, and submit is
        // disabled.
        if (this.ifscCode.length < 11) {
            isIfscVerified = false
            updateSubmitState()
            ifscError.value = null
            ifscBorder.value = R.drawable.payu_rounded_corner_image_for_edittext_highlighted
            return
        }

        // Exactly 11 upper-case letters or digits after trimming. Lower-case input such as
        // "abcd0123456" fails and shows the red error.
        val ifscPattern = "^[A-Z0-9]{11}$"
        if (Pattern.compile(ifscPattern).matcher(this.ifscCode).matches()) {
            // Verification is reset before the lookup, so submit stays off until a matching reply
            // arrives.
            isIfscVerified = false
            updateSubmitState()
            ifscError.value = null
            ifscBorder.value = R.drawable.payu_rounded_corner_image_for_edittext_highlighted

            // The reply arrives in onIFSCDetailsReceived or onError. If apiLayer is null, no
            // lookup runs and the code stays unverified.
            SdkUiInitializer.apiLayer?.fetchIFSCDetails(this.ifscCode, this)
        } else {
            isIfscVerified = false
            updateSubmitState()
            ifscError.value = getApplication<Application>().getString(R.string.payu_invalid_ifsc_code)
            ifscBorder.value = R.drawable.payu_rounded_corner_image_red
        }
    }

    override fun onIFSCDetailsReceived(ifscDetails: IFSCDetails) {
        if (ifscCode.equals(ifscDetails.ifsc, ignoreCase = true)) {
            isIfscVerified = true
            // Only a red border is replaced; the highlighted state is left as it is.
            if (ifscBorder.value == R.drawable.payu_rounded_corner_image_red) {
                ifscBorder.value = R.drawable.payu_rounded_corner_image_for_edittext
            }
            branchInfo.value = ifscDetails.branch + ", " + ifscDetails.city
            updateSubmitState()
        }
    }

    private fun updateSubmitState() {
        // Submit is enabled only when all four flags are true. It is recomputed whenever one of
        // the flags changes.
        submitEnabled.value = isNameValid && isIfscVerified && isAccountTypeValid && isAccountNumberValid
    }

    /**
     * Unlike a success reply, an error is not checked against the current code; any error clears
     * verification and shows its message with a red border.
     */
    override fun onError(errorResponse: ErrorResponse) {
        isIfscVerified = false
        updateSubmitState()
        ifscError.value = errorResponse.errorMessage
        ifscBorder.value = R.drawable.payu_rounded_corner_image_red
    }

    override fun showProgressDialog(shouldShowDialog: Boolean) {
        progressVisible.value = shouldShowDialog
    }

    fun submitBeneficiary(name: String, accountNumber: String, ifscCode: String, accountType: String) {
        val siParams = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams
        // Only the exact string "Current account" maps to CURRENT; anything else, including
        // "current", becomes SAVINGS.
        val beneficiaryAccountType = if (accountType == "Current account") {
            PayUBeneficiaryAccountType.CURRENT
        } else {
            PayUBeneficiaryAccountType.SAVINGS
        }
        // When there are no SI params, the details are not stored, but the payment below still
        // starts.
        siParams?.beneficiaryDetail = PayUBeneficiaryDetail.Builder()
            .setBeneficiaryName(name.trim())
            .setBeneficiaryAccountNumber(accountNumber.trim())
            .setBeneficiaryIfsc(ifscCode.trim())
            .setBeneficiaryAccountType(beneficiaryAccountType)
            .build()

        CheckoutEventTracker.trackPaymentOption(application, paymentOption!!)
        SdkUiInitializer.apiLayer?.makePayment(
            PaymentModel().apply {
                this.paymentOption = this@BeneficiaryViewModel.paymentOption!!
                this.paymentFlowState = this@BeneficiaryViewModel.paymentFlowState
            },
            PayuUiHelper.buildToolbar(application, paymentOption!!.additionalCharge)
        )
    }

    /**
     * When selfEdit is true, an empty or short number only clears the flag and leaves the border
     * and error alone. When it is false, both cases turn the border red. For example, "1234567" (7
     * digits) with selfEdit false sets the error, while "12345678" is valid.
     */
    fun validateAccountNumber(accountNumber: String?, selfEdit: Boolean) {
        if (accountNumber.isNullOrEmpty()) {
            isAccountNumberValid = false
            if (!selfEdit) {
                borderDrawable.value = R.drawable.payu_rounded_corner_image_red
            }
        } else if (accountNumber.length < 8) {
            isAccountNumberValid = false
            if (!selfEdit) {
                accountNumberError.value = true
                isAccountNumberValid = false
                borderDrawable.value = R.drawable.payu_rounded_corner_image_red
            }
        } else {
            accountNumberError.value = false
            isAccountNumberValid = true
            if (selfEdit) {
                // A valid number keeps the highlighted border while editing and shows the plain
                // border otherwise.
                borderDrawable.value = R.drawable.payu_rounded_corner_image_for_edittext_highlighted
            } else {
                borderDrawable.value = R.drawable.payu_rounded_corner_image_for_edittext
            }
        }
        updateSubmitState()
    }
}
