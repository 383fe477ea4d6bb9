package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.OnFetchImageListener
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
 * ViewModel for the Bank Details screen in the Payment SDK flow.
 *
 * The ViewModel:
 *
 * - Validates the beneficiary name, account number, account type and IFSC code
 * - Fetches IFSC branch details
 * - Submits beneficiary details and updates the payment state
 * - Exposes field colors, errors and progress state to the UI through LiveData
 *
 * @param application The application instance
 * @param mParam Parameters including payment model information
 */
internal class BankDetailsViewModel(application: Application, mParam: Map<String, Any?>) : AndroidViewModel(application), OnIFSCDetailsListener {

    private var paymentOption: PaymentOption? = null
    private var paymentFlowState: PaymentFlowState? = null

    /**
     * LiveData for the payment method image.
     */
    val imageDetails: MutableLiveData<ImageDetails> = MutableLiveData()

    /**
     * LiveData for progress state.
     */
    val processing: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * LiveData for progress dialog visibility.
     */
    val progressDialogVisible = MutableLiveData<Boolean>()

    /**
     * LiveData for drawable resource.
     */
    val drawableRes = MutableLiveData<Int>()

    /**
     * LiveData for label resource.
     */
    val labelRes = MutableLiveData<Int>()

    /**
     * Application context.
     */
    var context: Application = application

    /**
     * LiveData for form submission enabled state.
     */
    val submitEnabled = MutableLiveData<Boolean>()
    /**
     * LiveData for proceed button visibility.
     */
    val proceedVisible = MutableLiveData<Boolean>()

    /**
     * LiveData for IFSC validation error message.
     */
    val ifscError = MutableLiveData<String?>()

    /**
     * LiveData for bank branch details.
     */
    val branchDetails = MutableLiveData<String>()
    /**
     * Indicates whether SI parameters are available.
     */
    val siParamsAvailable: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * LiveData indicating whether both NB and DC verification are enabled.
     */
    val bothNbDcVerification: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * LiveData for the account number label.
     */
    val accountNumberLabel: MutableLiveData<String> = MutableLiveData()

    /**
     * LiveData for the custom note message.
     */
    var customMessage = MutableLiveData<String>()

    /**
     * LiveData for the selected verification mode label.
     */
    val modeMessage: MutableLiveData<String> = MutableLiveData()

    /**
     * Validation flag for IFSC field.
     */
    var isIfscValid = false

    /**
     * Verification flag for name field.
     */
    var isNameValid = false

    /**
     * Verification flag for account type field.
     */
    private var isAccountTypeValid = false
    /**
     * Verification flag for mode field.
     */
    private var isModeValid = false
    /**
     * Verification flag for account number field.
     */
    private var isAccountNumberValid = false

    /**
     * The current IFSC code entered by the user.
     */
    var ifscCode: String = ""
    /**
     * LiveData for account number error visibility.
     */
    val accountNumberError : MutableLiveData<Boolean> = MutableLiveData()

    /**
     * LiveData for the account number field text color.
     */
    val phoneHintColor : MutableLiveData<Any> = MutableLiveData()

    /**
     * LiveData for the account type field text color.
     */
    val accountHintColor : MutableLiveData<Any> = MutableLiveData()

    /**
     * LiveData for the IFSC code field text color.
     */
    val ifscHintColor : MutableLiveData<Any> = MutableLiveData()

    /**
     * LiveData for the beneficiary name field text color.
     */
    val nameHintColor : MutableLiveData<Any> = MutableLiveData()

    /**
     * LiveData for the mode field text color.
     */
    val modeHintColor : MutableLiveData<Any> = MutableLiveData()
    /**
     * The verification mode selected by the user (e.g., NET_BANKING or DEBIT_CARD).
     */
    var selectedMode : String = ""

    /**
     * The order here is required: loadImageDetails reads this.paymentOption, so the field is set
     * first. setBothNbDcVerification must also run before any call to updateSubmitState, which
     * reads bothNbDcVerification with !!.
     */
    init {
        // Initialize the view model with the PaymentModel from parameters
        val paymentModel = mParam["paymentModel"] as PaymentModel
        val paymentOption = paymentModel.paymentOption
        this.paymentOption = paymentOption
        val paymentType = paymentOption?.paymentType
        this.paymentFlowState = paymentModel.paymentFlowState

        setAccountNumberLabel(paymentOption)

        loadImageDetails()

        setSiParamsAvailable()

        // The note details are always looked up for PaymentType.NB, whatever the payment option's
        // type is.
        customMessage.value = Utils.getCustomeNoteDetails(PaymentType.NB, SdkUiInitializer.apiLayer?.config?.customNoteDetails)

        setBothNbDcVerification(paymentOption)
    }

    /**
     * Sets the account number label based on the bank name from the provided payment option.
     */
    private fun setAccountNumberLabel(paymentOption: PaymentOption?) {
        // With no payment option, accountNumberLabel keeps no value.
        if (paymentOption != null) accountNumberLabel.value = context.getString(R.string.payu_bank_account_number, paymentOption.bankName)
    }

    /**
     * Loads and requests image details for the given payment option.
     */
    private fun loadImageDetails() {
        // The payment option must be non-null here, or !! throws. The default drawable is chosen
        // from the payment type.
        val imageParam = ImageParam(paymentOption!!, false, Utils.getDefaultDrawable(paymentOption?.paymentType))

        val uiLayer = SdkUiInitializer.apiLayer
        uiLayer?.getImageForPaymentOption(imageParam, ImageFetchListener(this))
    }

    /**
     * Sets the "both NB and DC verification" flag based on the payment option's verification modes.
     */
    internal fun setBothNbDcVerification(paymentOption: PaymentOption?) {
        val verificationTypes = paymentOption?.verificationModeList
        // This is true only when the list holds both NET_BANKING and DEBIT_CARD. A null or
        // single-entry list gives false.
        bothNbDcVerification.value = verificationTypes != null && verificationTypes.size > 1 &&
                verificationTypes.contains(PayUBeneficiaryVerificationMode.NET_BANKING) && verificationTypes.contains(PayUBeneficiaryVerificationMode.DEBIT_CARD)
    }

    /**
     * Updates the siParamsAvailable flag by
     * checking if SI parameters have been initialized in the API layer.
     */
    private fun setSiParamsAvailable() {
        val paymentParams = SdkUiInitializer.apiLayer?.payUPaymentParams
        val siParams = paymentParams?.payUSIParams
        // This flag follows only whether SI params exist, not what they contain.
        siParamsAvailable.value = siParams != null
    }

    /**
     * Listener for handling the result of image fetching.
     */
    internal class ImageFetchListener(private val viewModel: BankDetailsViewModel) :
        OnFetchImageListener {
        override fun onImageGenerated(result: ImageDetails) {
            // LiveData.setValue must run on the main thread, so this callback has to arrive there.
            viewModel.imageDetails.value = result
        }
    }

    /**
     * Sets the processing state of the system and updates UI based on the current processing status.
     */

    internal fun setProcessingStateN(isProcessing: Boolean) {
        // The hint colors hold either a color resource Int or the configured primary color String,
        // which is why the LiveData is typed Any. Observers must handle both.
        if (isProcessing) {
            processing.value = true
            accountNumberError.value = false
            if (SdkUiInitializer.apiLayer?.config?.primaryColor.isNullOrEmpty()) {
                phoneHintColor.value = R.color.one_payu_colorPrimary
            } else {
                phoneHintColor.value = SdkUiInitializer.apiLayer?.config?.primaryColor
            }
        } else {
            processing.value = false
            phoneHintColor.value = R.color.payu_color_338f9dbd
        }
    }

    /**
     * Records the selected verification mode and updates the mode label and form state.
     */

    internal fun setOnModeClick(mode: String) {
        // Any mode string counts as valid. Only "NET_BANKING" and "DEBIT_CARD" change modeMessage,
        // but selectedMode is stored in every case.
        isModeValid = true
        updateModeHintColor(true)
        selectedMode = mode
        if (mode == "NET_BANKING") {
            modeMessage.value = context.getString(R.string.payu_net_banking)
        } else if(mode == "DEBIT_CARD") {
            modeMessage.value = context.getString(R.string.payu_debit_card)
        }
        updateSubmitState()
        enableProceed()
    }


    /**
     * Validates the provided name and updates its validity status.
     */

    internal fun nameCheck(name: String?) {
        // Check if the provided name is valid
        isNameValid = if (name.isNullOrEmpty() || name.trim().isEmpty()) {
            // A null, empty or whitespace-only name such as "   " is invalid. This only stores the
            // flag; submitEnabled changes on the next updateSubmitState call.
            false
        } else {
            true
        }
    }

    /**
     * Validates the provided account type and updates its validity status.
     */
    internal fun accountTypeCheck(accountType: String?) {
        // A null account type throws here. Only the SAVINGS or CURRENT type names pass, in any
        // case, so "savings" is accepted.
        isAccountTypeValid = if (accountType!!.isEmpty()) {
            false
        } else if (accountType.trim().isEmpty()) {
            false
        } else {
            accountType.equals(PayUBeneficiaryAccountType.SAVINGS.typeName, ignoreCase = true) ||
                    accountType.equals(PayUBeneficiaryAccountType.CURRENT.typeName, ignoreCase = true)
        }
    }

    /**
     * updates the submit button based on the validity of all fields.
     */
    internal fun updateSubmitState() {
        // When the option does not offer both NB and DC, no mode choice is needed, so the mode
        // counts as valid.
        val verificationTypes = bothNbDcVerification.value!!
        // If "both NB and DC verification" is false, consider mode as valid
        if (!verificationTypes) {
            isModeValid = true
        }

        // Submit is enabled only when all five flags are true.
        submitEnabled.value = isNameValid && isIfscValid && isAccountTypeValid && isAccountNumberValid && isModeValid
    }
    /**
     * Submits Beneficiary details and updates the payment state.
     */
    internal fun submitBeneficiaryDetails(name : String, accountNumber : String, ifscCode : String, accountType: String) {
        val paymentParams = SdkUiInitializer.apiLayer?.payUPaymentParams
        val siParams = paymentParams?.payUSIParams
        val type = Utils.getAccountType(accountType)
        // Beneficiary details are attached only when SI params exist. The payment state below is
        // updated either way.
        if (siParams != null) {
            val beneficiaryBuilder =  PayUBeneficiaryDetail.Builder()
                .setBeneficiaryName(name.trim ())
                .setBeneficiaryAccountNumber(accountNumber.trim ())
                .setBeneficiaryIfsc(ifscCode.trim ())
                .setBeneficiaryAccountType(type)
            // An empty selectedMode means no mode was picked, so the builder's verification mode
            // is left unset.
            if (selectedMode.isNotEmpty()) {
                beneficiaryBuilder.setVerificationMode(selectedMode)
            }
            val bene = beneficiaryBuilder.build()
            siParams.beneficiaryDetail = bene
        }

        // selectedMode may be empty here when no mode was picked.
        AnalyticsUtils.logMakePaymentEvent(context, paymentOption!!, selectedMode)

        val uiLayer = SdkUiInitializer.apiLayer
        uiLayer?.updatePaymentState(Utils.getPaymentModel(paymentOption!! , paymentFlowState), ViewUtils.getToolbar(context,paymentOption!!.additionalCharge, paymentOption?.paymentType))
    }


    fun enableProceed() {
        proceedVisible.value = true
    }

    /**
     * Validates the given account number and updates UI state.
     *
     * - If the input is empty, it marks the number as invalid and updates the hint color.
     * - If the input has fewer than 8 digits, it sets an invalid error state with a red hint color.
     * - If the input has 8 or more digits, it clears the error state and marks the number as valid.
     *   - When focused, the hint color is set to primary color. Otherwise, it uses a default color.
     */
    internal fun phoneCheck(phoneNum: String?, hasFocus: Boolean) {
        when {
            // An empty number turns the hint red only once focus leaves. accountNumberError is not
            // raised for it.
            phoneNum == null || phoneNum.isEmpty() -> {
                isAccountNumberValid = false
                if (!hasFocus) {
                    phoneHintColor.value = R.color.payu_color_de350b
                }
            }
            // The length counts characters, so "1234567" (7) is too short. The error shows only
            // when focus leaves, so a number still being typed is not flagged.
            phoneNum.length < 8 -> {
                isAccountNumberValid = false
                if (!hasFocus) {
                    accountNumberError.value = true
                    isAccountNumberValid = false
                    phoneHintColor.value = R.color.payu_color_de350b
                }
            }
            else -> {
                // 8 or more characters, e.g. "12345678", is valid. The hint is the primary color
                // while focused and neutral otherwise.
                accountNumberError.value = false
                isAccountNumberValid = true
                if (hasFocus){
                    if (SdkUiInitializer.apiLayer?.config?.primaryColor.isNullOrEmpty()) {
                        phoneHintColor.value = R.color.one_payu_colorPrimary
                    } else {
                        phoneHintColor.value = SdkUiInitializer.apiLayer?.config?.primaryColor
                    }
                } else {
                    phoneHintColor.value = R.color.payu_color_338f9dbd
                }
            }
        }
    }


    /**
     * Updates the Beneficiary name field color based on its focus state.
     */
    internal fun updateBeneficiaryNameColor(hasFocus: Boolean) {
        if (hasFocus) {
            if (SdkUiInitializer.apiLayer?.config?.primaryColor.isNullOrEmpty()) {
                nameHintColor.value = R.color.one_payu_colorPrimary
            } else {
                nameHintColor.value = SdkUiInitializer.apiLayer?.config?.primaryColor
            }
        } else {
            nameHintColor.value = R.color.payu_color_338f9dbd
        }
    }
    /**
     * Updates the Mode field color based on its focus state.
     */
    internal fun updateModeHintColor(hasFocus: Boolean) {
        if (hasFocus) {
            if (SdkUiInitializer.apiLayer?.config?.primaryColor.isNullOrEmpty()) {
                modeHintColor.value = R.color.one_payu_colorPrimary
            } else {
                modeHintColor.value = SdkUiInitializer.apiLayer?.config?.primaryColor
            }
        } else {
            modeHintColor.value = R.color.payu_color_338f9dbd
        }
    }

    /**
     * Validates the given IFSC code and updates UI state and triggers async check.
     *
     * - Trims the input and checks if its length is at least 11 characters.
     * - If shorter, it clears the error message and sets the hint color to primary.
     * - If the format is valid, it clears the error message, updates the hint color to primary, and calls an API to fetch IFSC details.
     * - Otherwise, it shows an invalid IFSC error and sets the hint color to red.
     */
    internal fun ifscCheck(ifscCode: String) {
        this.ifscCode = ifscCode.trim()
        // Under 11 characters is treated as incomplete rather than wrong: no error is shown and
        // the hint stays primary. For example, "ABCD012345" (10) is incomplete.
        if (this.ifscCode.length < 11) {
            isIfscValid = false
            ifscError.value = null
            if (SdkUiInitializer.apiLayer?.config?.primaryColor.isNullOrEmpty()) {
                ifscHintColor.value = R.color.one_payu_colorPrimary
            } else {
                ifscHintColor.value = SdkUiInitializer.apiLayer?.config?.primaryColor
            }
        } else if (Utils.isValidIfsc(this.ifscCode)){
            isIfscValid = false
            ifscError.value = null
            if(SdkUiInitializer.apiLayer?.config?.primaryColor.isNullOrEmpty()) {
                ifscHintColor.value = R.color.one_payu_colorPrimary
            } else {
                ifscHintColor.value = SdkUiInitializer.apiLayer?.config?.primaryColor
            }
            // API call to fetch IFSC Details received in response  onIFSCDetailsReceived
            SdkUiInitializer.apiLayer?.fetchIFSCDetails(this.ifscCode, this)
        } else {
            isIfscValid = false
            ifscError.value = context.getString(R.string.payu_invalid_ifsc_code)
            ifscHintColor.value = R.color.payu_color_de350b
        }
    }

    override fun onIFSCDetailsReceived(ifscDetails: IFSCDetails) {
        // Only a response for the code currently entered is applied (case-insensitive), so a late
        // reply for an earlier code is ignored.
        if (ifscCode.equals(ifscDetails.ifsc, ignoreCase = true)) {
            isIfscValid = true
            // Only a red hint is reset to neutral. A primary-colored hint is left as it is.
            if (ifscHintColor.value == R.color.payu_color_de350b) {
                ifscHintColor.value = R.color.payu_color_338f9dbd
            }
            // This shows the branch and city joined by a comma, e.g. "Branch, City".
            branchDetails.value = "${ifscDetails.branch}, ${ifscDetails.city}"
            updateSubmitState()
        }
    }

    /**
     * A failed lookup marks the IFSC invalid and shows the server's error message.
     */
    override fun onError(errorResponse: ErrorResponse) {
        isIfscValid = false
        ifscError.value = errorResponse.errorMessage
        ifscHintColor.value = R.color.payu_color_de350b
    }

    override fun showProgressDialog(showDialog: Boolean) {
        progressDialogVisible.value = showDialog
    }
}
