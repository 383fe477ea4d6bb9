/*
 * Drives the net banking bank-account form. It validates the account number, account type, IFSC
 * code and verification mode as the screen reports input and focus changes, and it publishes
 * colors, error texts, visibility and the submit button state through MutableLiveData fields. The
 * constructor reads a PaymentModel from mParam and then, in order, fills the account label,
 * requests the bank image, checks for SI parameters, loads the custom note and records whether
 * verification modes exist. Each validator sets one boolean flag, and updateSubmitButtonState
 * enables submit only when all five flags are true. The IFSC is checked locally first and then
 * confirmed by an asynchronous lookup whose answers arrive through the OnIFSCDetailsListener
 * methods.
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
import com.payu.base.models.NBOptions
import com.payu.base.models.PayUBeneficiaryAccountType
import com.payu.base.models.PayUBeneficiaryVerificationMode
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.Utils

class NetBankingViewModel(
    @get:JvmName("getBaseApplication") val application: Application,
    mParam: Map<String, @JvmSuppressWildcards Any?>
) : AndroidViewModel(application), OnIFSCDetailsListener {

    companion object {
        var instanceCount: Int = 0
    }

    /**
     * Both values come from the PaymentModel in init. paymentOption must be non-null, because
     * getBankImage dereferences it with !! during construction.
     */
    val paymentOption: PaymentOption?
    val paymentFlowState: PaymentFlowState?

    val _accountTypeOptions = MutableLiveData<ImageDetails>()

    val _accountNumberFocused = MutableLiveData<Boolean>()

    val _progressDialogvisible = MutableLiveData<Boolean>()

    val _nameErrorTextValue = MutableLiveData<Int>()

    val _nameErrorVisibility = MutableLiveData<Int>()

    val _submitButtonState = MutableLiveData<Boolean>()

    val _holderNameVisibility = MutableLiveData<Boolean>()

    val _ifscError = MutableLiveData<String?>()

    val _ifscSuccess = MutableLiveData<Event<Boolean>>()

    val _branchCity = MutableLiveData<String?>()

    val _siAvailable = MutableLiveData<Boolean>()

    val _verificationModesAvailable = MutableLiveData<Boolean>()

    val _accountNumberErrorText = MutableLiveData<String?>()

    val _itmCustomNote = MutableLiveData<String?>()

    val _beneficiaryVerificationModeLabel = MutableLiveData<String?>()

    /**
     * Set only when the option carries a non-empty verification mode list; otherwise it stays
     * null.
     */
    var verificationModes: List<PayUBeneficiaryVerificationMode>? = null
    val _scrollData = MutableLiveData<Event<Boolean>>()

    /**
     * Validation flags combined by updateSubmitButtonState. Each starts false, so submit stays
     * disabled until every field has passed its check.
     */
    var ifscVerified: Boolean = false
    var accountHolderNameVerified: Boolean = false
    var accountTypeVerified: Boolean = false
    var verificationModeVerified: Boolean = false
    var accountNumberVerified: Boolean = false

    /**
     * Holds the last trimmed IFSC passed to validateIfsc. onIFSCDetailsReceived compares each
     * response against it, so an answer for an older code cannot mark the current one verified.
     */
    var ifscCode = ""
    val _accountNumberErrorVisibility = MutableLiveData<Boolean>()

    /**
     * The color fields hold either an Int color resource id or the non-empty config primaryColor
     * value, so observers must check the type before applying it.
     */
    val _accountNumberColor = MutableLiveData<Any>()

    val _nameColor = MutableLiveData<Any>()

    val _ifscColor = MutableLiveData<Any>()

    val _accountTypeColor = MutableLiveData<Any>()

    val _holderNameColor = MutableLiveData<Any>()

    var beneficiaryVerificationMode: PayUBeneficiaryVerificationMode? = null

    init {
        // mParam must hold a PaymentModel under the key "paymentModel". If the entry is missing or
        // has another type, this cast throws and construction fails.
        val paymentModel = mParam["paymentModel"] as PaymentModel
        paymentOption = paymentModel.paymentOption
        paymentOption?.paymentType
        paymentFlowState = paymentModel.paymentFlowState
        showBankAccountLabel(paymentOption)
        getBankImage()
        showSiIfAvailable()
        // Custom note for the NB payment type, taken from the config's customNoteDetails. A null
        // apiLayer or config passes null to Utils.
        _itmCustomNote.value = Utils.getCustomeNoteDetails(
            PaymentType.NB,
            SdkUiInitializer.apiLayer?.config?.customNoteDetails
        )
        // This must have run before any call to updateSubmitButtonState, which reads
        // _verificationModesAvailable with !!.
        showVerificationModes(paymentOption)
    }

    fun showBankAccountLabel(option: PaymentOption?) {
        if (option == null) return
        _accountNumberErrorText.value =
            this.application.getString(R.string.payu_bank_account_number, option.bankName)
    }

    /**
     * Builds an ImageParam for the current option with the type-specific default drawable, then
     * hands the request to apiLayer with an ImageListener wrapping this view model. If apiLayer is
     * null, no request is made.
     */
    fun getBankImage() {
        val imageParam = ImageParam(
            paymentOption!!,
            false,
            Utils.getDefaultDrawable(paymentOption?.paymentType)
        )
        SdkUiInitializer.apiLayer?.getImageForPaymentOption(
            imageParam,
            ImageListener(this)
        )
    }

    fun showVerificationModes(option: PaymentOption?) {
        // A null option, or a null or empty list, counts as having no modes.
        // updateSubmitButtonState then treats the verification mode as already satisfied.
        if (option?.verificationModeList.isNullOrEmpty()) {
            _verificationModesAvailable.value = false
        } else {
            _verificationModesAvailable.value = true
            verificationModes = option?.verificationModeList!!
        }
    }

    fun showSiIfAvailable() {
        val payUPaymentParams = SdkUiInitializer.apiLayer?.payUPaymentParams
        val payUSIParams = payUPaymentParams?.payUSIParams

        // SI is shown only when payUSIParams exists. A null apiLayer or null payment params also
        // give false.
        val isSinglePayment = payUSIParams == null
        _siAvailable.value = !isSinglePayment
    }

    /**
     * Records the chosen mode and copies it into the option's beneficiaryDetails when the option
     * is an NBOptions. It then reveals the holder name field. isFocused only chooses the holder
     * name color.
     */
    fun setVerificationMode(mode: PayUBeneficiaryVerificationMode, isFocused: Boolean) {
        verificationModeVerified = true
        setHolderNameColor(isFocused)
        this.beneficiaryVerificationMode = mode
        _beneficiaryVerificationModeLabel.value = mode.modeName
        ((paymentOption as? NBOptions)?.beneficiaryDetails)?.verificationMode = mode
        updateSubmitButtonState()
        _holderNameVisibility.value = true
    }

    /**
     * On focus gain this hides the length error and tints the field with the config primaryColor,
     * or with the default primary resource when that value is null or empty. On focus loss it
     * resets to the neutral color. It never changes accountNumberVerified.
     */
    fun setAccountNumberState(isFocused: Boolean) {
        if (isFocused) {
            _accountNumberFocused.value = true
            _accountNumberErrorVisibility.value = false
            if (SdkUiInitializer.apiLayer?.config?.primaryColor.isNullOrEmpty()){
                _accountNumberColor.value = R.color.one_payu_colorPrimary
            } else {
                _accountNumberColor.value = SdkUiInitializer.apiLayer?.config?.primaryColor
            }
        } else {
            _accountNumberFocused.value = false
            _accountNumberColor.value = R.color.payu_color_338f9dbd

        }
    }

    fun setAccountTypeColor(isFocused: Boolean){
        if (isFocused) {
            if (SdkUiInitializer.apiLayer?.config?.primaryColor.isNullOrEmpty()){
                _accountTypeColor.value = R.color.one_payu_colorPrimary
            } else {
                _accountTypeColor.value = SdkUiInitializer.apiLayer?.config?.primaryColor
            }
        } else {
            _accountTypeColor.value = R.color.payu_color_338f9dbd

        }
    }

    fun setHolderNameColor(isFocused: Boolean){
        if (isFocused) {
            if (SdkUiInitializer.apiLayer?.config?.primaryColor.isNullOrEmpty()){
                _holderNameColor.value = R.color.one_payu_colorPrimary
            } else {
                _holderNameColor.value = SdkUiInitializer.apiLayer?.config?.primaryColor
            }
        } else {
            _holderNameColor.value = R.color.payu_color_338f9dbd
        }
    }

    /**
     * accountType must be non-null because of the !!. Only the flag changes here, so callers
     * refresh the button through updateSubmitButtonState.
     */
    fun validateAccountType(accountType: String?) {

        // Check if the account type string is empty
        if (accountType!!.isEmpty()) {
            accountTypeVerified = false
            return
        }

        // Trim spaces and check again if needed
        val trimmedAccountType = accountType.trim()
        // Trimming only screens out whitespace-only input. The equality test below still uses the
        // untrimmed string and ignores case, so leading or trailing spaces make it fail.
        if (trimmedAccountType.isEmpty()) {
            accountTypeVerified = false
            return
        }

        // Compare accountType with the enum values
        val isValidAccountType =
            accountType.equals(PayUBeneficiaryAccountType.SAVINGS.typeName, ignoreCase = true) ||
                    accountType.equals(PayUBeneficiaryAccountType.CURRENT.typeName, ignoreCase = true)

        accountTypeVerified = isValidAccountType
    }

    fun updateSubmitButtonState() {
        // With no verification modes, the mode check is forced to pass. When modes are present, it
        // stays false until setVerificationMode runs.
        if (!_verificationModesAvailable.value!!) verificationModeVerified = true
        _submitButtonState.value =
            accountHolderNameVerified && ifscVerified && accountTypeVerified && accountNumberVerified && verificationModeVerified
    }

    fun validateAccountNumber(
        accountNumber: String?,
        isFocused: Boolean
    ) {
        // Empty input fails quietly while the field is focused and turns it red once focus is
        // lost.
        if (accountNumber.isNullOrEmpty()) {
            accountNumberVerified = false
            if (!isFocused) {
                _accountNumberColor.value = R.color.payu_color_de350b
            }
            return
        }
        // Example: "1234567" has 7 characters and fails, and when unfocused it also shows the
        // length error and red color. "12345678" passes, hides the error, and takes the primary or
        // neutral color depending on focus.
        if (accountNumber.length < 8) {
            if (!isFocused) {
                _accountNumberErrorVisibility.value = true
                accountNumberVerified = false
                _accountNumberColor.value = R.color.payu_color_de350b
            }
            accountNumberVerified = false
            return
        }
        _accountNumberErrorVisibility.value = false
        accountNumberVerified = true
        if (isFocused) {
            if (SdkUiInitializer.apiLayer?.config?.primaryColor.isNullOrEmpty()){
                _accountNumberColor.value = R.color.one_payu_colorPrimary
            } else {
                _accountNumberColor.value = SdkUiInitializer.apiLayer?.config?.primaryColor
            }
        } else {
            _accountNumberColor.value = R.color.payu_color_338f9dbd
        }
    }

    fun validateIfsc(ifscCode: String, hasFocus: Boolean) {
        // Every call first posts Event(false) and leaves ifscVerified false, so an edit
        // invalidates an IFSC that the lookup had already confirmed.
        _ifscSuccess.value = Event(false)
        val newIfscCode = ifscCode.trim()
        this.ifscCode = newIfscCode
        // Under 11 characters, the error shows only while the field is focused. On blur the error
        // is cleared and the primary color is shown.
        if (newIfscCode.length < 11) {
            ifscVerified = false
            if (hasFocus) {
                _ifscError.value = application.getString(R.string.payu_invalid_ifsc_code)
                _ifscColor.value = R.color.payu_color_de350b
            } else {
                _ifscError.value = null
                if (SdkUiInitializer.apiLayer?.config?.primaryColor.isNullOrEmpty()){
                    _ifscColor.value = R.color.one_payu_colorPrimary
                } else {
                    _ifscColor.value = SdkUiInitializer.apiLayer?.config?.primaryColor
                }
            }
            return
        }
        if (!Utils.isValidIfsc(this.ifscCode)) {
            ifscVerified = false
            _ifscError.value = application.getString(R.string.payu_invalid_ifsc_code)
            _ifscColor.value = R.color.payu_color_de350b
            return
        }
        // A well-formed code still stays unverified until onIFSCDetailsReceived confirms the same
        // code. This view model is passed as the callback target.
        ifscVerified = false
        _ifscError.value = null
        if (SdkUiInitializer.apiLayer?.config?.primaryColor.isNullOrEmpty()){
            _ifscColor.value = R.color.one_payu_colorPrimary
        } else {
            _ifscColor.value = SdkUiInitializer.apiLayer?.config?.primaryColor
        }
        SdkUiInitializer.apiLayer?.fetchIFSCDetails(this.ifscCode, this)
    }

    override fun onIFSCDetailsReceived(ifscDetails: IFSCDetails) {
        // The case-insensitive match against the latest requested code discards answers for codes
        // the user has since changed. On a match, a leftover red color resets to neutral, the
        // field shows "branch, city", and the submit state is refreshed.
        if (ifscCode.equals(ifscDetails.ifsc, ignoreCase = true)) {
            ifscVerified = true
            if (_ifscColor.value == R.color.payu_color_de350b) {
                _ifscColor.value = R.color.payu_color_338f9dbd
            }
            _branchCity.value = "${ifscDetails.branch}, ${ifscDetails.city}"
            updateSubmitButtonState()
        }
    }

    override fun onError(errorResponse: ErrorResponse) {
        ifscVerified = false
        _ifscError.value = errorResponse.errorMessage
        _ifscColor.value = R.color.payu_color_de350b
        // Only an explicit 400 marks the lookup as unsuccessful. errorCode 400 gives Event(false),
        // while null or, for example, 500 gives Event(true). In every case the message is shown
        // and the field turns red.
        val success = errorResponse.errorCode == null || errorResponse.errorCode != 400
        _ifscSuccess.value = Event(success)
    }

    /**
     * Listener callback that forwards the progress flag to _progressDialogvisible for the screen
     * to show or hide.
     */
    override fun showProgressDialog(showProgressDialog: Boolean) {
        _progressDialogvisible.value = showProgressDialog
    }
}
