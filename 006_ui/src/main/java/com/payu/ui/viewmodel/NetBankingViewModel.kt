/*
 * Drives a bank-account entry screen for a net banking payment. The constructor reads a payment
 * model from the parameter map, sets the account label, requests the option's image, checks for SI
 * params, picks a custom note and decides whether two verification modes are offered. Each
 * validate method sets a plain validity flag plus LiveData backgrounds or errors for its field,
 * and updateSubmitState combines the five flags into isSubmitEnabled. The IFSC code is checked
 * locally, then looked up through the API layer, and the listener overrides accept a reply only
 * when it matches the current code. submitPayment attaches beneficiary details to the SI params
 * when they exist and then starts the payment.
 */
package com.payu.ui.viewmodel

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.OnIFSCDetailsListener
import com.payu.base.models.CustomNote
import com.payu.base.models.ErrorResponse
import com.payu.base.models.IFSCDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.PayUBeneficiaryAccountType
import com.payu.base.models.PayUBeneficiaryDetail
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.CardSchemeMapping
import com.payu.ui.model.utils.ConnectivityHelper
import com.payu.ui.model.utils.ToastUtils

class NetBankingViewModel(private var application: Application, mParam: Map<String, Any>) :
    AndroidViewModel(application), OnIFSCDetailsListener {

    val paymentOptionImage = MutableLiveData<Bitmap>()

    var paymentOption: PaymentOption? = null
    var paymentFlowState: PaymentFlowState? = null
    val focused = MutableLiveData<Boolean>()
    val progressVisible = MutableLiveData<Boolean>()
    val editTextBackground = MutableLiveData<Int>()
    val nameBackground = MutableLiveData<Int>()
    val branchBackground = MutableLiveData<Int>()
    val isSubmitEnabled = MutableLiveData<Boolean>()
    val proceedEnabled = MutableLiveData<Boolean>()
    val ifscError = MutableLiveData<String?>()
    val branchName = MutableLiveData<String>()

    val hasSiParams = MutableLiveData<Boolean>()
    val isDualVerification = MutableLiveData<Boolean>()
    val accountNumberLabel = MutableLiveData<String>()
    var customNote = MutableLiveData<String?>()
    val screenTitle = MutableLiveData<String>()

    /**
     * These are plain flags, not LiveData. The validate methods and the IFSC callbacks set them,
     * and only updateSubmitState turns them into the observable isSubmitEnabled.
     */
    var isIfscValid = false
    var isNameValid = false
    var isAccountTypeValid = false
    var isVerificationModeSet = false

    var isAccountNumberValid = false
    val showAccountNumberError = MutableLiveData<Boolean>()
    val accountNumberBackground = MutableLiveData<Int>()
    val ifscBackground = MutableLiveData<Int>()
    val accountTypeBackground = MutableLiveData<Int>()
    val verificationBackground = MutableLiveData<Int>()
    /**
     * Holds the last trimmed code given to validateIfsc, and onIFSCDetailsReceived compares each
     * reply against it.
     */
    var ifscCode = ""
    /**
     * Stays empty until selectVerificationMode runs, and submitPayment passes it to the
     * beneficiary builder only when it is non-empty.
     */
    var verificationMode = ""

    init {
        // The map must hold a PaymentModel under "paymentModel", otherwise this cast throws and
        // the view model is never built.
        val paymentModel = mParam["paymentModel"] as PaymentModel
        paymentOption = paymentModel.paymentOption
        val paymentType = paymentOption?.paymentType
        paymentFlowState = paymentModel.paymentFlowState

        updateAccountLabel(paymentOption)
        loadPaymentImage()
        updateSiAvailability()

        // Last configured custom note whose categories include net banking
        val customNoteDetails = SdkUiInitializer.apiLayer?.config?.customNoteDetails
        // A null list skips the loop and yields an empty string. An empty list yields null.
        // Otherwise every entry is scanned, so a later match overwrites an earlier one, and no
        // match leaves the empty string.
        customNote.value = if (customNoteDetails != null && customNoteDetails.isEmpty()) {
            null
        } else {
            var note: String? = ""
            if (customNoteDetails != null) {
                for (customNoteDetail: CustomNote in customNoteDetails) {
                    if (customNoteDetail.custom_note_category != null &&
                        customNoteDetail.custom_note_category?.contains(PaymentType.NB) == true
                    ) {
                        note = customNoteDetail.custom_note
                    }
                }
            }
            note
        }

        // This runs before any updateSubmitState call can happen, which matters because
        // updateSubmitState dereferences isDualVerification.value with !!.
        updateDualVerification(paymentOption)
    }

    fun updateAccountLabel(paymentOption: PaymentOption?) {
        paymentOption?.let {
            accountNumberLabel.value =
                application.getString(R.string.payu_bank_account_number, it.bankName)
        }
    }

    fun loadPaymentImage() {
        // Requires paymentOption to be non-null, which init sets from the model before calling
        // this method.
        val paymentType = paymentOption!!.paymentType

        val imageRes = paymentType?.let {
            // The type's ordinal is looked up in the switch map, and results 1 to 3 choose their
            // own drawable. Any other result, or a null payment type, falls back to the net
            // banking drawable.
            when (CardSchemeMapping.paymentTypeSwitchMap[it.ordinal]) {
                1 -> R.drawable.payu_upi
                2 -> R.drawable.payu_wallet
                3 -> R.drawable.payu_emi
                else -> R.drawable.payu_netbanking
            }
        } ?: R.drawable.payu_netbanking

        val imageParam = ImageParam(paymentOption!!, false, imageRes)
        SdkUiInitializer.apiLayer?.getImageForPaymentOption(
            imageParam,
            ImageCallback(this)
        )
    }

    fun updateDualVerification(paymentOption: PaymentOption?) {
        val verificationModes = paymentOption?.verificationModeList
        // Dual mode needs both "NB" and "DC" in the list. For example, ["NB","DC"] gives true,
        // while ["NB","UPI"] or ["NB"] gives false.
        val isDual = verificationModes != null
                && verificationModes.size > 1
                && verificationModes.contains("NB")
                && verificationModes.contains("DC")

        isDualVerification.value = isDual
    }

    fun updateSiAvailability() {
        val paramsMap = SdkUiInitializer.apiLayer?.payUPaymentParams
        val siParams = paramsMap?.payUSIParams
        hasSiParams.value = siParams != null
    }

    fun onFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            focused.value = true
            // Gaining focus hides the length error. Losing focus does not show it again, because
            // only validateAccountNumber does that.
            showAccountNumberError.value = false
            editTextBackground.value = R.drawable.payu_rounded_corner_image_for_edittext_highlighted
        } else {
            focused.value = false
            editTextBackground.value = R.drawable.payu_rounded_corner_image_for_edittext
        }
    }

    fun selectVerificationMode(mode: String) {
        isVerificationModeSet = true
        updateVerificationBackground(true)
        verificationMode = mode

        // Mode strings other than these two leave the title unchanged but still count as a
        // selection.
        when (mode) {
            "NET_BANKING" -> {
                screenTitle.value = application.getString(R.string.payu_net_banking)
            }
            "DEBIT_CARD" -> {
                screenTitle.value = application.getString(R.string.payu_debit_card)
            }
        }
        updateSubmitState()
        // Picking a mode always enables proceeding, even if the form fields are still invalid.
        onProceed()
    }

    fun validateName(name: String?) {
        // A name made only of spaces, such as "   ", is not empty, fails the trim check and is
        // marked invalid.
        isNameValid = when {
            name.isNullOrEmpty() -> false
            name.trim().isNotEmpty() -> true
            else -> false
        }
    }
    fun validateAccountType(type: String?) {
        isAccountTypeValid = when {
            // The caller must pass a non-null type. Only the SAVINGS or CURRENT type names are
            // accepted, compared without regard to case.
            type!!.isEmpty() -> false
            type.trim().isEmpty() -> false
            type.equals(PayUBeneficiaryAccountType.SAVINGS.typeName, ignoreCase = true) -> true
            type.equals(PayUBeneficiaryAccountType.CURRENT.typeName, ignoreCase = true) -> true
            else -> false
        }
    }

    fun updateSubmitState() {
        // Without a choice of verification modes there is nothing to select
        if (!isDualVerification.value!!) {
            isVerificationModeSet = true
        }
        // For example, if the name, IFSC, account type and account number are all valid but a
        // dual-mode user has not picked a mode, submit stays disabled.
        isSubmitEnabled.value =
            isNameValid && isIfscValid &&
                    isAccountTypeValid &&
                    isAccountNumberValid &&
                    isVerificationModeSet
    }

    fun submitPayment(
        name: String,
        accountNumber: String,
        ifscCode: String,
        accountType: String,
    ) {
        val siParams = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams

        // The labels must match exactly. Any other text, including a different capitalisation,
        // falls back to SAVINGS.
        val beneficiaryAccountType = when (accountType) {
            "Current account" -> PayUBeneficiaryAccountType.CURRENT
            "Savings account" -> PayUBeneficiaryAccountType.SAVINGS
            else -> PayUBeneficiaryAccountType.SAVINGS
        }

        // Beneficiary details are built only when SI params exist, and every text field is trimmed
        // first.
        siParams?.let {
            val builder = PayUBeneficiaryDetail.Builder()
                .setBeneficiaryName(name.trim())
                .setBeneficiaryAccountNumber(accountNumber.trim())
                .setBeneficiaryIfsc(ifscCode.trim())
                .setBeneficiaryAccountType(beneficiaryAccountType)

            if (verificationMode.isNotEmpty()) {
                builder.setVerificationMode(verificationMode)
            }

            // This writes into the params object held by the API layer before makePayment is
            // called below.
            siParams.beneficiaryDetail = builder.build()
        }

        ToastUtils.showToast(application, paymentOption!!, verificationMode)

        // A new PaymentModel carries over the current option and flow state, and the extra params
        // are built from the option's additional charge and payment type.
        SdkUiInitializer.apiLayer?.makePayment(
            PaymentModel().apply {
                this.paymentOption = this@NetBankingViewModel.paymentOption!!
                this.paymentFlowState = this@NetBankingViewModel.paymentFlowState
            },
            ConnectivityHelper.buildPaymentParams(application, paymentOption!!.additionalCharge, paymentOption?.paymentType)
        )
    }

    fun onProceed() {
        proceedEnabled.value = true
    }

    fun validateAccountNumber(accountNumber: String?, isFocused: Boolean) {
        // For example, "1234567" has 7 characters and is invalid, while "12345678" is valid. While
        // the field is focused, a short or empty number only clears the flag and shows nothing.
        when {
            accountNumber.isNullOrEmpty() -> {
                isAccountNumberValid = false
                // Show red background only if not focused
                if (!isFocused) {
                    editTextBackground.value = R.drawable.payu_rounded_corner_image_red
                }
            }
            accountNumber.length < 8 -> {
                isAccountNumberValid = false
                // Show the length error only if not focused
                if (!isFocused) {
                    showAccountNumberError.value = true
                    isAccountNumberValid = false
                    editTextBackground.value = R.drawable.payu_rounded_corner_image_red
                }
            }
            else -> {
                showAccountNumberError.value = false
                isAccountNumberValid = true
                if (isFocused) {
                    editTextBackground.value =
                        R.drawable.payu_rounded_corner_image_for_edittext_highlighted
                } else {
                    editTextBackground.value = R.drawable.payu_rounded_corner_image_for_edittext
                }
            }
        }
    }

    fun updateAccountTypeBackground(hasFocus: Boolean) {
        when {
            hasFocus -> {
                accountTypeBackground.value =
                    R.drawable.payu_rounded_corner_image_for_edittext_highlighted
            }
            else -> accountTypeBackground.value =
                R.drawable.payu_rounded_corner_image_for_edittext
        }
    }

    /**
     * selectVerificationMode always passes true, so choosing a mode highlights this field.
     */
    fun updateVerificationBackground(hasFocus: Boolean) {
        when {
            hasFocus -> {
                verificationBackground.value =
                    R.drawable.payu_rounded_corner_image_for_edittext_highlighted
            }
            else -> verificationBackground.value =
                R.drawable.payu_rounded_corner_image_for_edittext
        }
    }
    fun validateIfsc(s: String) {
        ifscCode = s.trim()

        when {
            // Partial input shorter than 11 characters shows no error and keeps the highlighted
            // style, so typing is not flagged early.
            ifscCode.length < 11 -> {
                isIfscValid = false
                ifscError.value = null
                ifscBackground.value =
                    R.drawable.payu_rounded_corner_image_for_edittext_highlighted
            }

            // Lowercase letters, symbols or more than 11 characters fail this pattern. For
            // example, "abcd0123456" is rejected here.
            !ifscCode.matches(Regex("^[A-Z0-9]{11}$")) -> {
                isIfscValid = false
                ifscError.value = application.getString(R.string.payu_invalid_ifsc_code)
                ifscBackground.value = R.drawable.payu_rounded_corner_image_red
            }

            else -> {
                // The code stays invalid until a matching reply arrives. This method never calls
                // updateSubmitState, so the submit state changes only through the callbacks.
                isIfscValid = false
                ifscError.value = null
                ifscBackground.value =
                    R.drawable.payu_rounded_corner_image_for_edittext_highlighted
                // The trimmed ifscCode is sent, and the reply is matched against it.
                SdkUiInitializer.apiLayer?.fetchIFSCDetails(ifscCode, this)
            }
        }
    }

    override fun onIFSCDetailsReceived(ifscDetails: IFSCDetails) {
        // The comparison ignores case. A reply for an older code that no longer equals ifscCode is
        // dropped, so a late answer cannot validate newer input.
        if (ifscCode.equals(ifscDetails.ifsc, ignoreCase = true)) {
            isIfscValid = true
            // Only the red error style is reset here. A highlighted background is left as it is.
            if (ifscBackground.value == R.drawable.payu_rounded_corner_image_red) {
                ifscBackground.value = R.drawable.payu_rounded_corner_image_for_edittext
            }

            // The branch and city are joined with a comma, for example "Main Branch, Pune".
            branchName.value = ifscDetails.branch + ", " + ifscDetails.city
            updateSubmitState()
        }
    }

    /**
     * The submit state is recomputed here, so isSubmitEnabled reflects the rejected code.
     */
    override fun onError(errorResponse: ErrorResponse) {
        isIfscValid = false
        ifscError.value = errorResponse.errorMessage
        ifscBackground.value = R.drawable.payu_rounded_corner_image_red
        updateSubmitState()
    }

    /**
     * The lookup's progress signal is mirrored into LiveData so the screen can show or hide its
     * spinner.
     */
    override fun showProgressDialog(showDialog: Boolean) {
        progressVisible.value = showDialog
    }
}
