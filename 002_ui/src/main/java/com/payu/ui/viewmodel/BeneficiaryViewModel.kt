/*
 * Backs a beneficiary bank-details form. The constructor reads a PaymentModel from the parameter
 * map and derives the bank label, the option image, the SI-params flag, the custom note and
 * whether a verification mode is needed. Each field validator sets a boolean flag and pushes a
 * colour or error into LiveData for the view. IFSC checking runs in two stages: a local length and
 * format check starts a remote lookup, and the listener callbacks set ifscValid only when the
 * answer matches the code still entered. updateFormValidity combines the five flags, and
 * submitBeneficiaryDetails writes the trimmed entries into the SI params and advances the payment
 * state.
 */
package com.payu.ui.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.payu.base.listeners.OnIFSCDetailsListener
import com.payu.base.models.ErrorResponse
import com.payu.base.models.IFSCDetails
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.PayUBeneficiaryAccountType
import com.payu.base.models.PayUBeneficiaryDetail
import com.payu.base.models.PayUBeneficiaryVerificationMode
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils

/**
 * The view model is its own OnIFSCDetailsListener: it passes itself to fetchIFSCDetails, so
 * onIFSCDetailsReceived, onError and showProgressDialog come back to the instance that started the
 * lookup.
 */
class BeneficiaryViewModel(
    @JvmField var application: Application,
    mParam: Map<String, Any?>
) : AndroidViewModel(application), OnIFSCDetailsListener {

    @JvmField
    var paymentOption: PaymentOption? = null

    @JvmField
    var paymentFlowState: PaymentFlowState? = null

    @JvmField
    val imageDetails = MutableLiveData<ImageDetails>()

    @JvmField
    val bankDetailsEnabled = MutableLiveData<Boolean>()

    @JvmField
    val progressVisible = MutableLiveData<Boolean>()

    @JvmField
    val iconResource = MutableLiveData<Int?>()

    @JvmField
    val colorResource = MutableLiveData<Int>()

    @JvmField
    val isFormValid = MutableLiveData<Boolean>()

    @JvmField
    val makePaymentEnabled = MutableLiveData<Boolean?>()

    @JvmField
    val ifscErrorMessage = MutableLiveData<String?>()

    @JvmField
    val ifscLookupEvent = MutableLiveData<Event<Boolean>>()

    @JvmField
    val branchAndCity = MutableLiveData<String?>()

    @JvmField
    val hasSiParams = MutableLiveData<Boolean>()

    @JvmField
    val verificationRequired = MutableLiveData<Boolean?>()

    @JvmField
    val bankAccountLabel = MutableLiveData<String?>()

    @JvmField
    var customNoteDetails = MutableLiveData<String?>()

    @JvmField
    val verificationModeName = MutableLiveData<String?>()

    /**
     * Assigned only when the payment option carries a non-empty list; reading it while
     * verificationRequired is false throws UninitializedPropertyAccessException.
     */
    lateinit var verificationModeList: List<PayUBeneficiaryVerificationMode>

    @JvmField
    val showSnackbarEvent = MutableLiveData<Event<Boolean>>()

    /**
     * The five validity flags below feed updateFormValidity. Most validators only set their own
     * flag, so isFormValid keeps its old value until updateFormValidity runs again.
     */
    @JvmField
    var ifscValid = false

    @JvmField
    var nameValid = false

    @JvmField
    var accountTypeValid = false

    @JvmField
    var verificationModeValid = false

    @JvmField
    var accountNumberValid = false

    /**
     * Trimmed copy of the last entry passed to validateIfscCode; onIFSCDetailsReceived compares
     * each response against it.
     */
    @JvmField
    var ifscCode = ""

    @JvmField
    val accountNumberError = MutableLiveData<Boolean>()

    /**
     * Holds either an R.color id as an Int or the configured primaryColor value, which is why it
     * is typed Any?; the other colour fields below work the same way.
     */
    @JvmField
    val accountNumberColor = MutableLiveData<Any?>()

    @JvmField
    val nameColor = MutableLiveData<Any?>()

    @JvmField
    val ifscColor = MutableLiveData<Any?>()

    @JvmField
    val holderNameColor = MutableLiveData<Any?>()

    @JvmField
    val accountTypeColor = MutableLiveData<Any?>()

    @JvmField
    var verificationMode: PayUBeneficiaryVerificationMode? = null

    // Sheet layout to show, sheet dismissal and account-type click, as the 001 copy has them.
    @JvmField
    val drawableRes = MutableLiveData<Int>()

    @JvmField
    val isBankDetailsVisible = MutableLiveData<Boolean>()

    @JvmField
    val typeErrorVisible = MutableLiveData<Boolean>()

    init {
        // The map must hold a PaymentModel under "paymentModel"; if it does not, the cast throws
        // and construction fails.
        val paymentModel = mParam["paymentModel"] as PaymentModel
        paymentOption = paymentModel.paymentOption
        val paymentType = paymentOption?.paymentType
        paymentFlowState = paymentModel.paymentFlowState
        updateBankAccountLabel(paymentOption)
        // loadPaymentOptionImage dereferences paymentOption with !!, so this call must stay after
        // the assignment above.
        loadPaymentOptionImage()
        updateHasSiParams()
        customNoteDetails.value =
            Utils.getCustomeNoteDetails(PaymentType.NB, SdkUiInitializer.apiLayer?.config?.customNoteDetails)
        // Sets verificationRequired, which updateFormValidity reads with !!; the form therefore
        // cannot be validated until construction finishes.
        updateVerificationModeList(paymentOption)
    }

    fun updateBankAccountLabel(paymentOption: PaymentOption?) {
        if (paymentOption != null) {
            bankAccountLabel.value = application.getString(R.string.payu_bank_account_number, paymentOption.bankName)
        }
    }

    fun loadPaymentOptionImage() {
        val imageParam = ImageParam(
            paymentOption!!,
            false,
            Utils.getDefaultDrawable(paymentOption?.paymentType)
        )
        // The image goes to a BeneficiaryImageCallback built on this view model; nothing is
        // requested when apiLayer is null.
        SdkUiInitializer.apiLayer?.getImageForPaymentOption(imageParam, BeneficiaryImageCallback(this))
    }

    fun updateVerificationModeList(option: PaymentOption?) {
        // isNullOrEmpty on a null option also yields true, so a missing option means no
        // verification step.
        if (option?.verificationModeList.isNullOrEmpty()) {
            verificationRequired.value = false
        } else {
            verificationRequired.value = true
            verificationModeList = option?.verificationModeList!!
        }
    }

    fun updateHasSiParams() {
        val siParams = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams
        // True whenever SI params exist, even before beneficiaryDetail is set;
        // submitBeneficiaryDetails writes into this same object.
        hasSiParams.value = siParams != null
    }

    /**
     * When checked, enables the bank fields, clears the account-number error and shows the
     * highlight colour. When unchecked, disables the fields and shows the neutral colour, leaving
     * accountNumberError unchanged.
     */
    fun onBankDetailsToggled(isChecked: Boolean) {
        if (isChecked) {
            bankDetailsEnabled.value = true
            accountNumberError.value = false
            // Merchant's primary color wins over the SDK default when configured
            if (SdkUiInitializer.apiLayer?.config?.primaryColor.isNullOrEmpty()) {
                accountNumberColor.value = R.color.one_payu_colorPrimary
            } else {
                accountNumberColor.value = SdkUiInitializer.apiLayer?.config?.primaryColor
            }
        } else {
            bankDetailsEnabled.value = false
            accountNumberColor.value = R.color.payu_color_338f9dbd
        }
    }

    /**
     * Marks the mode as chosen, recomputes isFormValid with the new flag, then sets
     * makePaymentEnabled.
     */
    fun selectVerificationMode(mode: PayUBeneficiaryVerificationMode, isChecked: Boolean) {
        verificationModeValid = true
        updateAccountTypeColor(isChecked)
        verificationMode = mode
        verificationModeName.value = mode.modeName
        updateFormValidity()
        enableMakePayment()
    }

    fun validateName(nameText: String?) {
        // A name made only of spaces, such as "   ", fails because trim leaves it empty.
        nameValid = !nameText.isNullOrEmpty() && nameText.trim().isNotEmpty()
    }

    fun validateAccountType(typeText: String?) {
        if (typeText?.isEmpty()!!) {
            accountTypeValid = false
        } else if (typeText!!.trim().isEmpty()) {
            accountTypeValid = false
        } else {
            // Case is ignored but padding is not: text equal to SAVINGS.typeName in a different
            // case passes, while the same text with a leading space fails, because the untrimmed
            // string is compared.
            accountTypeValid = typeText.equals(PayUBeneficiaryAccountType.SAVINGS.typeName, ignoreCase = true) ||
                typeText.equals(PayUBeneficiaryAccountType.CURRENT.typeName, ignoreCase = true)
        }
    }

    fun updateFormValidity() {
        // When no verification mode is offered, the mode flag is forced true so that it never
        // blocks the form.
        if (!verificationRequired.value!!) {
            verificationModeValid = true
        }
        isFormValid.value = nameValid && ifscValid && accountTypeValid &&
            accountNumberValid && verificationModeValid
    }

    fun submitBeneficiaryDetails(
        name: String,
        accountNumber: String,
        ifscCode: String,
        accountType: String
    ) {
        // If SI params are absent, the safe call skips the assignment, but the analytics event and
        // the state update below still run.
        val siParams = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams
        val beneficiaryAccountType = Utils.getAccountType(accountType)
        // Every text field is trimmed before storage; verificationMode stays null unless
        // selectVerificationMode has run.
        siParams?.beneficiaryDetail =
            PayUBeneficiaryDetail.Builder()
                .setBeneficiaryName(name.trim())
                .setBeneficiaryAccountNumber(accountNumber.trim())
                .setBeneficiaryIfsc(ifscCode.trim())
                .setBeneficiaryAccountType(beneficiaryAccountType)
                .setVerificationMode(verificationMode)
                .build()

        AnalyticsUtils.logMakePaymentEvent(
            application, paymentOption!!,
            verificationMode?.modeName ?: ""
        )

        // Advances the flow with the paymentFlowState captured at construction and a toolbar built
        // from the option's additional charge.
        SdkUiInitializer.apiLayer?.updatePaymentState(
            Utils.getPaymentModel(paymentOption!!, paymentFlowState),
            ViewUtils.getToolbar(application, paymentOption!!.additionalCharge, paymentOption?.paymentType)
        )
    }

    fun enableMakePayment() {
        makePaymentEnabled.value = true
    }

    fun validateAccountNumber(accountNumber: String?, hasFocus: Boolean) {
        // An empty field turns red only once focus leaves it, so a field the user has just entered
        // is not flagged early.
        if (accountNumber == null || accountNumber.isEmpty()) {
            accountNumberValid = false
            if (!hasFocus) {
                accountNumberColor.value = R.color.payu_color_de350b
            }
        } else {
            // For example, "1234567" has 7 characters and, on blur, sets accountNumberError and
            // the red colour. "12345678" passes, showing the highlight colour while focused and
            // the neutral colour afterwards.
            if (accountNumber.length < 8) {
                accountNumberValid = false
                if (!hasFocus) {
                    accountNumberError.value = true
                    accountNumberValid = false
                    accountNumberColor.value = R.color.payu_color_de350b
                }
            } else {
                accountNumberError.value = false
                accountNumberValid = true
                if (hasFocus) {
                    if (SdkUiInitializer.apiLayer?.config?.primaryColor.isNullOrEmpty()) {
                        accountNumberColor.value = R.color.one_payu_colorPrimary
                    } else {
                        accountNumberColor.value = SdkUiInitializer.apiLayer?.config?.primaryColor
                    }
                } else {
                    accountNumberColor.value = R.color.payu_color_338f9dbd
                }
            }
        }
    }

    fun validateIfscCode(ifscCode: String, hasFocus: Boolean) {
        // A new false event is posted on every call, before any checking, so an earlier lookup
        // result is replaced as the user edits.
        ifscLookupEvent.value = Event<Boolean>(false)
        this.ifscCode = ifscCode.trim()

        // A short code gets the error only while focused; after blur, a partial entry shows the
        // normal colour without a message. For example, a 10-character entry typed in focus shows
        // the invalid message in red.
        if (this.ifscCode.length < 11) {
            ifscValid = false
            if (hasFocus) {
                ifscErrorMessage.value = application.getString(R.string.payu_invalid_ifsc_code)
                ifscColor.value = R.color.payu_color_de350b
            } else {
                ifscErrorMessage.value = null
                if (SdkUiInitializer.apiLayer?.config?.primaryColor.isNullOrEmpty()) {
                    ifscColor.value = R.color.one_payu_colorPrimary
                } else {
                    ifscColor.value = SdkUiInitializer.apiLayer?.config?.primaryColor
                }
            }
        } else if (Utils.isValidIfsc(this.ifscCode)) {
            ifscValid = false
            ifscErrorMessage.value = null
            if (SdkUiInitializer.apiLayer?.config?.primaryColor.isNullOrEmpty()) {
                ifscColor.value = R.color.one_payu_colorPrimary
            } else {
                ifscColor.value = SdkUiInitializer.apiLayer?.config?.primaryColor
            }
            // ifscValid is cleared above. It becomes true only in onIFSCDetailsReceived, after a
            // response whose code matches the current entry.
            SdkUiInitializer.apiLayer?.fetchIFSCDetails(this.ifscCode, this)
        } else {
            // Entries of eleven or more characters that Utils.isValidIfsc rejects are flagged
            // whether or not the field has focus.
            ifscValid = false
            ifscErrorMessage.value = application.getString(R.string.payu_invalid_ifsc_code)
            ifscColor.value = R.color.payu_color_de350b
        }
    }

    override fun onIFSCDetailsReceived(ifscDetails: IFSCDetails) {
        // Ignore responses for an IFSC code the user has since changed
        if (ifscCode.equals(ifscDetails.ifsc, ignoreCase = true)) {
            ifscValid = true
            // Only a red colour is reset, and it goes to the neutral colour; a highlight colour
            // that is already set is kept.
            if (ifscColor.value == R.color.payu_color_de350b) {
                ifscColor.value = R.color.payu_color_338f9dbd
            }
            val branchCityText = ifscDetails.branch + ", " + ifscDetails.city
            branchAndCity.value = branchCityText
            // Recomputes the form here because this callback, not validateIfscCode, is where
            // ifscValid becomes true.
            updateFormValidity()
        }
    }

    /**
     * Any lookup failure marks the IFSC invalid and shows the message from the response.
     * isFormValid is not recomputed here.
     */
    override fun onError(errorResponse: ErrorResponse) {
        ifscValid = false
        ifscErrorMessage.value = errorResponse.errorMessage
        ifscColor.value = R.color.payu_color_de350b
        val errorCode = errorResponse.errorCode
        // The event carries true unless the error code equals 400: a null code or 500 gives true,
        // and 400 gives false.
        ifscLookupEvent.value = Event<Boolean>(errorCode == null || errorCode != 400)
    }

    /**
     * The lookup drives the progress indicator through this callback, setting progressVisible to
     * the value it passes in.
     */
    override fun showProgressDialog(showDialog: Boolean) {
        progressVisible.value = showDialog
    }

    /**
     * Uses the same primary-colour fallback as the account-number field, applied to the
     * holder-name colour; when unchecked it shows the neutral colour.
     */
    fun updateHolderNameColor(isChecked: Boolean) {
        if (isChecked) {
            if (SdkUiInitializer.apiLayer?.config?.primaryColor.isNullOrEmpty()) {
                holderNameColor.value = R.color.one_payu_colorPrimary
            } else {
                holderNameColor.value = SdkUiInitializer.apiLayer?.config?.primaryColor
            }
        } else {
            holderNameColor.value = R.color.payu_color_338f9dbd
        }
    }

    /**
     * Uses the same fallback for the account-type colour; selectVerificationMode also calls this
     * with its isChecked flag.
     */
    fun updateAccountTypeColor(isChecked: Boolean) {
        if (isChecked) {
            if (SdkUiInitializer.apiLayer?.config?.primaryColor.isNullOrEmpty()) {
                accountTypeColor.value = R.color.one_payu_colorPrimary
            } else {
                accountTypeColor.value = SdkUiInitializer.apiLayer?.config?.primaryColor
            }
        } else {
            accountTypeColor.value = R.color.payu_color_338f9dbd
        }
    }
}
