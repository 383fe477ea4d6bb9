/*
 * Drives the input screen for wallet, EMI, BNPL and UPI payment options. It reads the selected
 * option and flow state from the parameter map and fills LiveData fields that the screen observes.
 * Construction runs updatePaymentOptionUi once, which sets the title, image, custom note, and the
 * input type, length and hint chosen by the payment state. Edits pass through updateInput and
 * updateSuggestions, and a finished entry goes to onNumberChanged, which calls the API layer's
 * verifyEligibilityAPI with this object as listener; eligibilityDetails then turns the response
 * into error, colour and enable flags. updateConvenienceFee either uses fee combinations held by
 * CFManager or asks the API layer for fees through ChargesCallback.
 */
package com.payu.ui.viewmodel

import android.app.Application
import android.text.InputType
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.VerifyServiceListener
import com.payu.base.models.ApiResponse
import com.payu.base.models.BnplOption
import com.payu.base.models.EMIOption
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.base.models.UPIOption
import com.payu.base.models.VariableDynamics
import com.payu.base.models.WalletOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.managers.CFManager
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import kotlin.jvm.internal.Ref

/**
 * mParam must hold a PaymentModel under the key "paymentModel", or construction fails at the cast
 * in init. Implementing VerifyServiceListener lets this object be passed straight to
 * verifyEligibilityAPI, so eligibilityDetails receives each eligibility response.
 */
class UpiViewModel(application: Application, mParam: Map<String, Any?>) : BaseViewModel(application), VerifyServiceListener {

    val phoneLiveData                = MutableLiveData<String>()
    val titleLiveData                = MutableLiveData<String>()
    val subtitleLiveData             = MutableLiveData<String>()
    val progressLiveData             = MutableLiveData<Boolean>()
    val messageLiveData              = MutableLiveData<String>()
    val verifyEnabledLiveData        = MutableLiveData<Boolean>()
    val verifiedLiveData             = MutableLiveData<Boolean>()
    /**
     * Typed as Any because it receives two kinds of value: colour resource ids (Int) in most
     * paths, and the configured primary colour string in applyButtonColor.
     */
    val colorLiveData                = MutableLiveData<Any>()
    val messageColorLiveData         = MutableLiveData<Int>()
    val errorVisibleLiveData         = MutableLiveData<Boolean>()
    val walletSimLiveData            = MutableLiveData<Boolean>()
    val siAvailableLiveData           = MutableLiveData<Boolean>()
    val siErrorLiveData               = MutableLiveData<Boolean>()
    val tokenLiveData                 = MutableLiveData<String>()
    val fetchLiveData                 = MutableLiveData<Boolean>()
    val inputLengthLiveData          = MutableLiveData<Int>()
    val inputTypeLiveData            = MutableLiveData<Int>()
    val upiHandleLiveData             = MutableLiveData<ArrayList<String>>()
    val hintLiveData                 = MutableLiveData<String>()
    val bankListLiveData              = MutableLiveData<PaymentOption>()
    val infoLiveData                  = MutableLiveData<Boolean>()
    val vpaVerifiedLiveData          = MutableLiveData<Boolean>()
    val feeLiveData                  = MutableLiveData<PaymentOption>()
    val optionSetupDoneLiveData      = MutableLiveData<Boolean>()
    val verifyingLiveData            = MutableLiveData<Boolean>()
    val numberProcessingLiveData      = MutableLiveData<Boolean>()
    val customNoteLiveData           = MutableLiveData<String?>()
    val walletImageLiveData         = MutableLiveData<ImageDetails>()
    val resetLiveData                 = MutableLiveData<Boolean>()
    val clearLiveData                 = MutableLiveData<PaymentOption>()
    val consentColorLiveData         = MutableLiveData<Int>()
    val siSummaryLiveData            = MutableLiveData<String?>()
    val cursorPositionLiveData       = MutableLiveData<Int>()

    /**
     * When true, onPhoneNumberChanged calls the eligibility API instead of trusting the caller's
     * isEligible flag. It starts false and nothing in this class sets it.
     */
    var needsVerification        : Boolean                   = false
    var hintPending              : Boolean                   = false
    var isMobileEligibilityFlow  : Boolean                   = false
    /**
     * Read only after a UPI eligibility response: if it differs from inputNumber, that value is
     * sent for verification next.
     */
    var pendingVpa               : String?                   = null
    /**
     * Holds the latest raw text from updateInput or onNumberChanged, untrimmed. The UPI branch of
     * eligibilityDetails compares pendingVpa against it.
     */
    var inputNumber              : String                    = ""
    var isNumberEdited           : Boolean                   = false

    /**
     * upiHandles is the full list taken from the UPIOption; upiHandlesCopy is the current match
     * list that updateSuggestions narrows. updatePaymentOptionUi appends to both lists without
     * clearing them first, so a second call for a UPI option adds the handles again.
     */
    val upiHandles      : ArrayList<String>  = ArrayList()
    val upiHandlesCopy  : ArrayList<String>  = ArrayList()

    var selectedOption           : PaymentOption?            = null
    /**
     * Fixed at construction from the desired option. The switches in onNumberChanged and
     * eligibilityDetails key on this value, not on selectedOption, so it stays the same even after
     * an EMI response replaces selectedOption.
     */
    val paymentType              : PaymentType?
    val paymentFlowState         : PaymentFlowState?
    val paymentOptionList        : ArrayList<PaymentOption>?

    init {
        // The cast throws if the entry is missing or is not a PaymentModel.
        val model       = mParam["paymentModel"] as PaymentModel
        val desiredOpt  = model.paymentOption
        selectedOption  = desiredOpt
        // selectedPaymentOption is inherited from BaseViewModel and is the field
        // updateConvenienceFee reads. selectedOption is the one that verification and responses
        // update.
        selectedPaymentOption = desiredOpt
        paymentType     = desiredOpt?.paymentType
        paymentFlowState    = model.paymentFlowState
        paymentOptionList   = model.paymentOptionList
        // This must run after paymentFlowState is assigned above, because the flag is derived from
        // its paymentState.
        updateMobileEligibilityFlag()
        selectedOption?.let {
            updatePaymentOptionUi(it, paymentType, paymentFlowState?.paymentState)
        }
        // SI availability depends only on whether Utils.getSIParams() returns non-null. It does
        // not depend on the option.
        updateSiAvailability()
    }

    fun updatePaymentOptionUi(
        option: PaymentOption?,
        type: PaymentType?,
        state: PaymentState?
    ) {
        // Verify starts disabled for every type. In this method, only a wallet whose bankCode is
        // TWID can turn it back on.
        verifyEnabledLiveData.setValue(false)
        when (type) {
            PaymentType.WALLET -> {
                phoneLiveData.setValue(SdkUiInitializer.apiLayer?.payUPaymentParams?.phone)
                titleLiveData.setValue(option?.bankName)
                subtitleLiveData.setValue(option?.bankName)
                // option!! throws if a WALLET type arrives with a null option. The EMI and BNPL
                // branches below do the same.
                SdkUiInitializer.apiLayer?.getImageForPaymentOption(ImageParam(option!!, false, R.drawable.payu_wallet), PaymentImageListener(this))
                val customNoteDetails = SdkUiInitializer.apiLayer?.config?.customNoteDetails
                val validatedNoteDetail = Utils.getCustomeNoteDetails(PaymentType.WALLET, customNoteDetails)
                customNoteLiveData.setValue(validatedNoteDetail)
                option?.otherParams?.let { otherParams ->
                    val walletCode: String? = (otherParams as HashMap<String, String>)["bankCode"]
                    if (walletCode == "TWID") {
                        progressLiveData.setValue(false)
                        // This is null when no phone is configured, and that null is posted to
                        // verifyEnabledLiveData as it is. Otherwise Verify follows whether the
                        // configured phone is valid.
                        val isPhonePresentAndValid = SdkUiInitializer.apiLayer?.payUPaymentParams?.phone?.let {
                            Utils.isValidPhoneNumber(it)
                        }
                        verifyEnabledLiveData.setValue(isPhonePresentAndValid)
                    }
                }
            }

            PaymentType.EMI -> {
                phoneLiveData.setValue(SdkUiInitializer.apiLayer?.payUPaymentParams?.phone)
                titleLiveData.setValue(option?.bankName)
                subtitleLiveData.setValue(option?.bankName)
                SdkUiInitializer.apiLayer?.getImageForPaymentOption(
                    ImageParam(option!!, false, R.drawable.payu_emi_zest_money),
                    ImageResultListener(this))
            }

            PaymentType.BNPL -> {
                phoneLiveData.setValue(SdkUiInitializer.apiLayer?.payUPaymentParams?.phone)
                titleLiveData.setValue("ENTER CREDENTIAL")
                subtitleLiveData.setValue(option?.bankName)
                SdkUiInitializer.apiLayer?.getImageForPaymentOption( ImageParam(option!!, false,R.drawable.payu_wallet),GeneratedImageListener(this))
                val customNoteDetails = SdkUiInitializer.apiLayer?.config?.customNoteDetails
                val validatedNoteDetail = Utils.getCustomeNoteDetails(PaymentType.BNPL, customNoteDetails)
                customNoteLiveData.setValue(validatedNoteDetail)
            }

            // A UPI type whose option is not a UPIOption shows an error but still falls through to
            // the setup-done and reset signals below.
            PaymentType.UPI ->
                if (option is UPIOption) {
                    upiHandles.addAll(option.upiHandles)
                    upiHandlesCopy.addAll(option.upiHandles)
                    titleLiveData.setValue(application.getString(R.string.payu_pay_by_upi_id))
                    subtitleLiveData.setValue("")
                    phoneLiveData.setValue("")
                    SdkUiInitializer.apiLayer?.getImageForPaymentOption(
                        ImageParam(option, false, R.drawable.payu_bhim_upi),
                        ImageDetailsListener(this)
                    )
                    val customNoteDetails = SdkUiInitializer.apiLayer?.config?.customNoteDetails
                    val validatedNoteDetail = Utils.getCustomeNoteDetails(PaymentType.UPI, customNoteDetails)
                    customNoteLiveData.setValue(validatedNoteDetail)
                } else {
                    showError(application.getString(R.string.payu_please_try_another_payment))
                }

            else -> {}
        }

        // These three signals are posted for every type, including unhandled ones and the UPI
        // error case. This tells the screen that setup has finished and the field should be
        // cleared.
        optionSetupDoneLiveData.setValue(true)
        clearLiveData.setValue(null)
        resetLiveData.setValue(true)

        // A null state maps to -1, which matches no ordinal. Input type, length and hint are then
        // left unset. For example, state MobileEligibility with type EMI gives a number field of
        // length 10 and a hint that names the bank.
        val stateIndex = state?.ordinal ?: -1
        when (stateIndex) {
            PaymentState.VPAEligibility.ordinal -> {
                // VPAEligibility and VpaAndMobileEligibility both take email text and 100 characters.
                // MobileEligibility takes a number and 10.
                inputTypeLiveData.value = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                inputLengthLiveData.value = 100
                hintLiveData.value = application.getString(R.string.payu_upi_id)
            }

            PaymentState.MobileEligibility.ordinal -> {
                inputTypeLiveData.value = InputType.TYPE_CLASS_NUMBER
                inputLengthLiveData.value = 10
                hintLiveData.value = Utils.phoneNumberLabel(type)

                // For EMI, the final hint names the bank the number must be registered with. Every
                // other type ends with the plain phone-number hint.
                if (type == PaymentType.EMI) {
                    hintLiveData.setValue(application.getString(R.string.payu_mobile_number_registered_with_bank, option?.bankName))
                } else
                    hintLiveData.value = application.getString(R.string.payu_phone_number)
            }

            PaymentState.VpaAndMobileEligibility.ordinal -> {
                inputTypeLiveData.value = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                inputLengthLiveData.value = 100
                hintLiveData.value = application.getString(R.string.payu_upi_id_or_phone_number)
            }

            else -> {}
        }
    }

    /**
     * The trimmed number is stored on the option even when it is invalid. Empty or invalid input
     * leaves Verify disabled and does not change paymentLoading. paymentLoading, inherited from
     * BaseViewModel, is set to true only after a valid number has been handled.
     */
    fun onPhoneNumberChanged(option: PaymentOption, phoneNumber: String, isEligible: Boolean) {
        progressLiveData.value = false
        verifyEnabledLiveData.value = false
        option.phoneNumber = phoneNumber.trim()
        if (phoneNumber.isNotEmpty() && Utils.isValidPhoneNumber(
                phoneNumber.trim())
        ) {
            if (needsVerification) {
                verifyingLiveData.value = true
                // With needsVerification set, the result arrives later in eligibilityDetails.
                // isEligible is ignored.
                SdkUiInitializer.apiLayer?.verifyEligibilityAPI(option, this)
            } else if (isEligible) {
                verifyEnabledLiveData.value = true
                colorLiveData.value = R.color.one_payu_colorPrimary
                errorVisibleLiveData.value = false
            } else {
                errorVisibleLiveData.value = true
                messageLiveData.value = application.getString(R.string.payu_mobile_not_eligible_error)
                verifyEnabledLiveData.value = false
                colorLiveData.value = R.color.design_default_color_error
            }
            paymentLoading.value = true
        }
    }

    /**
     * Called on every edit of the input field. The raw text is kept as the latest input, and
     * Verify is offered for any non-blank text; onNumberChanged validates it. A phone number
     * typed for UPI is paid as a phone collect, so Pay follows its validity without a check.
     */
    fun updateInput(input: String) {
        inputNumber = input
        val text = input.trim()
        // Non-blank text only raises the processing flag. The Verify flag changes here only in the
        // UPI phone-number case below.
        numberProcessingLiveData.value = text.isNotEmpty()
        if (paymentType == PaymentType.UPI && !text.contains('@')) {
            verifyEnabledLiveData.value = Utils.isValidPhoneNumber(text)
        }
    }

    /**
     * Suggests the UPI handles that start with the text after the last '@'. An append narrows
     * the last matches (upiHandlesCopy); any other edit starts again from upiHandles. Once the
     * text ends in a complete handle after an append, the cursor is moved to the end.
     */
    fun updateSuggestions(text: String, beforeText: String) {
        if (text.contains('@')) {
            // The handle keeps its '@'. For text "name@a", handle is "@a", which matches entries
            // such as "@abc".
            val handle = text.substring(text.lastIndexOf('@'))
            // Example: beforeText "name@" and text "name@a" is an append, so only the previous
            // matches are filtered. Deleting back to "name@" is not an append, so filtering
            // restarts from the full upiHandles list.
            val source = if (text.length >= beforeText.length && text.startsWith(beforeText)) ArrayList(upiHandlesCopy) else upiHandles
            val filtered = source.filter { it.startsWith(handle) }
            upiHandlesCopy.clear()
            upiHandlesCopy.addAll(filtered)
            // This flag tells the screen whether any suggestion remains to show.
            fetchLiveData.value = filtered.isNotEmpty()
            // The cursor moves only when the handle matches a known entry exactly. Example: text
            // "name@abc" typed from "name@ab" moves the cursor to position 8.
            if (filtered.contains(handle) && text.startsWith(beforeText)) {
                cursorPositionLiveData.value = text.length
            }
        }
    }

    fun onNumberChanged(number: String) {
        inputNumber = number
        // A committed entry ends the "processing" state set by updateInput, even when the trimmed
        // text turns out blank.
        numberProcessingLiveData.value = false
        val trimmedNumber = number.trim()
        // Blank input returns with no error and no request.
        if (trimmedNumber.isEmpty()) return

        when (paymentType) {
            PaymentType.WALLET -> {
                // The cast throws if the wallet option has no otherParams map.
                val walletOpt = selectedOption?.otherParams as HashMap<String, String>
                val code: String? = walletOpt["bankCode"]
                // Wallets other than TWID are verified by phone through the API. A TWID wallet
                // relies only on the Verify state set during setup.
                if (code != "TWID") {
                    verifyingLiveData.value = true
                    progressLiveData.value = false
                    // The cast throws if the selected option is not a WalletOption.
                    val walletOption = selectedOption as WalletOption
                    walletOption.phoneNumber = trimmedNumber
                    SdkUiInitializer.apiLayer?.verifyEligibilityAPI(walletOption, this)
                }
            }

            PaymentType.UPI -> {
                // The VPA format is checked locally first, so an invalid format never reaches the
                // API. Instead it shows an error and logs a failed verification.
                if (Utils.isValidVPA(trimmedNumber)) {
                    verifyingLiveData.value = true
                    progressLiveData.value = false
                    when (val option = selectedOption) {
                        is UPIOption -> {
                            val upiOption = option as UPIOption
                            upiOption.vpa = trimmedNumber
                            SdkUiInitializer.apiLayer?.verifyEligibilityAPI(option, this)
                        }

                        else -> showError(application.getString(R.string.payu_please_try_another_payment))
                    }
                } else {
                    showError(application.getString(R.string.payu_invalid_vpa))
                    AnalyticsUtils.logVerifyVpa(application, "Verify VPA", false)
                }
            }

            // BNPL sends any non-blank text for verification without a local format check. EMI and
            // other types do nothing here; EMI numbers go through onPhoneNumberChanged instead.
            PaymentType.BNPL -> {
                verifyingLiveData.value = true
                progressLiveData.value = false
                selectedOption?.phoneNumber = trimmedNumber
                selectedOption?.let { option ->
                    SdkUiInitializer.apiLayer?.verifyEligibilityAPI(option, this)
                }
            }

            else -> {}
        }
    }

    /**
     * The branch is picked by the paymentType fixed at construction. Each branch clears the
     * progress and verifying flags in its own way.
     */
    override fun eligibilityDetails(apiResponse: ApiResponse) {
        when (paymentType) {
            PaymentType.WALLET -> {
                // A null status changes nothing for wallets. The verifying flag is not cleared in
                // that case.
                apiResponse.status?.let {
                    when (it) {
                        true -> {
                            progressLiveData.value = false
                            verifyingLiveData.value = false
                            verifiedLiveData.value = true
                            // The error area is made visible on success too, so the success
                            // message shows in green.
                            errorVisibleLiveData.value = true
                            messageLiveData.value = apiResponse.successMessage
                            messageColorLiveData.value = R.color.payu_color_36b37e
                            verifyEnabledLiveData.value = true
                            selectedOption?.bankCode?.let { code ->
                                AnalyticsUtils.logVerify(application , "Verify", PaymentType.WALLET, code, true)
                            }
                        }
                        false -> {
                            showError(apiResponse.errorMessage)
                            selectedOption?.bankCode?.let { code ->
                                AnalyticsUtils.logVerify( application , "Verify", PaymentType.WALLET, code, false)
                            }
                        }
                        else -> {}
                    }
                }
            }

            PaymentType.EMI -> {
                // Only the first returned option is read. A null list reaches the cast as null,
                // and both the null cast and an empty list throw. An eligible option replaces
                // selectedOption, so later steps use the returned EMIOption.
                val option =  apiResponse.paymentOptionList?.let { it[0] } as EMIOption
                if (option.isEligible) {
                    errorVisibleLiveData.value = false
                    verifyEnabledLiveData.value = true
                    selectedOption = option
                } else {
                    errorVisibleLiveData.value = true
                    messageLiveData.value = application.getString(R.string.payu_mobile_not_eligible_error)
                    verifyEnabledLiveData.value = false
                    colorLiveData.value = R.color.design_default_color_error
                }
                progressLiveData.value = false
                verifyingLiveData.value = false
            }

            PaymentType.BNPL -> {

                val option = apiResponse.paymentOptionList?.let { it[0] }
                // A safe cast: a missing or non-BNPL option gives null. That case reaches else, so
                // only the progress and verifying flags are cleared.
                val bnplOption = option as? BnplOption
                when (bnplOption?.isEligible) {
                    true -> {
                        errorVisibleLiveData.value = false
                        messageColorLiveData.value = R.color.payu_color_36b37e
                        colorLiveData.value = R.color.one_payu_colorPrimary
                        verifyEnabledLiveData.value = true
                        selectedOption?.bankCode?.let { code ->
                            AnalyticsUtils.logVerify(application, "Verify", PaymentType.BNPL, code, true)
                        }
                    }
                    false -> {
                        errorVisibleLiveData.value = true
                        messageLiveData.value = application.getString(R.string.payu_mobile_not_eligible_error)
                        verifyEnabledLiveData.value = false
                        colorLiveData.value = R.color.payu_color_de350b
                        messageColorLiveData.value = R.color.payu_color_de350b
                        selectedOption?.bankCode?.let { code ->
                            AnalyticsUtils.logVerify(application, "Verify", PaymentType.BNPL, code, false)
                        }
                    }
                    else -> {}
                }
                progressLiveData.value = false
                verifyingLiveData.value = false
            }

            PaymentType.UPI ->{

                // A null status skips both branches, but the pending-VPA check and the colour
                // update below still run.
                apiResponse.status?.let {
                    when (it) {
                        true -> {
                            progressLiveData.value = false
                            verifyingLiveData.value = false
                            verifiedLiveData.value = true
                            errorVisibleLiveData.value = true
                            vpaVerifiedLiveData.value = true
                            messageLiveData.value = apiResponse.successMessage
                            messageColorLiveData.value = R.color.payu_color_36b37e
                            verifyEnabledLiveData.value = true
                            AnalyticsUtils.logVerifyVpa(application, "Verify VPA", true)
                        }
                        false -> {
                            // With SI parameters present, the message falls back to the
                            // invalid-VPA text when the response message is empty. siErrorLiveData
                            // then lets the screen mark the SI path as failed.
                            val hasSiMergeParams = Utils.getSIParams() != null
                            if (hasSiMergeParams) {
                                siErrorLiveData.value = true
                                var errMsg = apiResponse.errorMessage
                                if (errMsg.isEmpty()) errMsg = application.getString(R.string.payu_invalid_vpa)
                                messageLiveData.value = errMsg
                                showError(errMsg)
                                errorVisibleLiveData.value = true
                                progressLiveData.value = true
                                verifyingLiveData.value = false
                                verifiedLiveData.value = false
                                verifyEnabledLiveData.value = false
                            } else {
                                showError(apiResponse.errorMessage)
                                AnalyticsUtils.logVerifyVpa(application, "Verify VPA", false)
                            }
                        }
                        else -> {}
                    }
                }

                // The pending value is checked after every UPI response, whatever the status. This
                // lets a newer entry typed during the request be verified next.
                pendingVpa?.let { pending ->
                    if (!pending.equals(inputNumber)) {
                        onNumberChanged(pending)
                    }
                }
                // These run for every UPI response, success or failure, and leave the button in
                // its grey colour.
                paymentLoading.value = true
                colorLiveData.value = R.color.payu_color_338f9dbd
            }
            else -> {}
        }
    }

    /**
     * Shared red error state, used for invalid VPAs, wrong option types and failed responses. Each
     * field is reset so that no earlier success or verifying state stays visible.
     */
    fun showError(errorMessage: String) {
        progressLiveData.value = true
        verifyingLiveData.value = false
        verifiedLiveData.value = false
        verifyEnabledLiveData.value = false
        errorVisibleLiveData.value = true
        messageLiveData.value = errorMessage
        messageColorLiveData.value = R.color.payu_color_de350b
        colorLiveData.value = R.color.payu_color_de350b
    }

     /**
      * When enabled, paymentLoading stays true only on a SIM-supporting device in the
      * mobile-eligibility flow, and walletSimLiveData is true only for wallets. When disabled, the
      * button gets the grey colour.
      */
     fun applyButtonColor(isEnabled: Boolean) {
        if (isEnabled) {

            if (ViewUtils.isSimSupport(application) && isMobileEligibilityFlow) {
                paymentLoading.value = true
                walletSimLiveData.setValue(paymentType == PaymentType.WALLET)
            } else {
                paymentLoading.value = false
            }

            val primary = SdkUiInitializer.apiLayer?.config?.primaryColor
            // A configured primary colour string wins. A null or empty string, for example "",
            // falls back to the default colour resource.
            if (primary.isNullOrEmpty()) {
                colorLiveData.value = R.color.one_payu_colorPrimary
            } else {
                colorLiveData.value = primary
            }
        } else {
            paymentLoading.value = true
            colorLiveData.value = R.color.payu_color_338f9dbd
        }
    }

    fun updateMobileEligibilityFlag() {
        val state = paymentFlowState?.paymentState
        // Only the MobileEligibility state gives true. A null flow state or a null payment state
        // gives false.
        isMobileEligibilityFlow = (state == PaymentState.MobileEligibility)
    }

    fun updateSiAvailability() {
        val siMergeParams = Utils.getSIParams()
        siAvailableLiveData.value = siMergeParams != null
    }

    /**
     * SI transactions return at once, so no fee is computed or fetched for them.
     */
    fun updateConvenienceFee(textFieldValue: String, eligibility: Boolean) {
        if (Utils.isSiTxn()) {
            return
        }

        // typeName is the enum name of the option's type, such as "UPI". It is used to look up the
        // offer category and is passed to the fee request.
        var typeName = selectedPaymentOption?.paymentType?.name
        val category = Utils.getCategoryForOffer(typeName)
        var vpa: String? = null
        if (selectedPaymentOption != null && isOfferApplicable(selectedPaymentOption?.paymentType?.name)) {
            var offerKey = Utils.getValueFromPaymentOption(
                "bankCode",
                selectedPaymentOption?.otherParams as? HashMap<String?, Any?>
            ).toString()

            // For a "VPAEligibility" category with numeric input, vpa becomes the fixed literal
            // with spaces removed and lowercased, and offerKey is replaced by a fixed key.
            if (selectedPaymentOption?.category.equals("VPAEligibility") && Utils.isValidNumber(textFieldValue)) {
                vpa = "Google Pay".replace(" ", "").lowercase()
                offerKey = "TEZOMNI"
            }

            val variableDynamicsList: ArrayList<VariableDynamics> = ArrayList()
            // When no offer is available and CFManager holds a fee for the key, that fee is used:
            // the combinations are attached to the option, it is posted on feeLiveData, and the
            // method returns without a request.
            if (!isOfferAvailable() && CFManager.checkIfCFPresent(offerKey, Utils.isSiTxn())) {
                val combinations = CFManager.getConvFeeComb(offerKey)
                combinations?.let {
                    selectedPaymentOption?.feeCombinations = it
                }

                if (Utils.isSiTxn()) {
                    val combSI = CFManager.getConvFeeComb(offerKey, true)
                    combSI?.let {
                        selectedPaymentOption?.feeCombinationsSI = it
                    }
                }
                feeLiveData.value = selectedPaymentOption
                return
            }

            // The key is used as both fields of one VariableDynamics. A missing category or an
            // empty key leaves the list empty, so nothing is fetched and feeLiveData is not
            // updated.
            if (!category.isNullOrEmpty() && offerKey.isNotEmpty()) {
                variableDynamicsList.add(VariableDynamics(offerKey, offerKey))
            }
            if (variableDynamicsList.isNotEmpty()) {
                // isVpaPresent is true only when the entry was not eligible and an offer is
                // available.
                val isVpaPresent = !eligibility && isOfferAvailable()
                // The loading event is raised before the request. The offer key goes to
                // ChargesCallback inside a Ref.ObjectRef holder, together with this object and the
                // isVpaPresent flag.
                loading.value = Event(true)
                SdkUiInitializer.apiLayer?.fetchConvenienceFee(
                    category ?: "", "", vpa, null, getVaultUserToken(),
                    isVpaPresent, typeName ?: "", variableDynamicsList,
                    ChargesCallback(Ref.ObjectRef<String?>().apply { element = offerKey }, this, isVpaPresent)
                )
            }
        }
    }

}
