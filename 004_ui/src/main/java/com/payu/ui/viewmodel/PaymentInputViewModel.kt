/*
 * Backs a payment input screen where the user types a UPI VPA or a mobile number for the UPI,
 * wallet or EMI option carried in the "paymentModel" argument, and exposes the screen state as
 * LiveData for a view to observe. Construction reads that model and the SI params from
 * SdkUiInitializer.apiLayer, then fills the initial title, image, hint and length limit. Text
 * changes go through onNumberChanged, updateSuggestions and validateInput, which start a remote
 * check via verifyEligibilityAPI with this object as listener. The answer arrives in
 * eligibilityDetails, which updates the same LiveData and may re-validate newer text, and
 * submitInput hands the chosen option on through updatePaymentState. MutableLiveData.value
 * assignments require the main thread, so these methods are meant to run there.
 */
package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.listeners.VerifyServiceListener
import com.payu.base.models.ApiResponse
import com.payu.base.models.EMIOption
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.base.models.UPIOption
import com.payu.base.models.WalletOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.AnalyticsTracker
import com.payu.ui.model.utils.CtaTracker
import com.payu.ui.model.utils.SnackbarHelper
import com.payu.ui.model.utils.UpiHandleSuffixes
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

/**
 * Implements VerifyServiceListener so it can pass itself to verifyEligibilityAPI and receive
 * results in eligibilityDetails; mParam must hold a PaymentModel under "paymentModel" or
 * construction fails with a cast exception.
 */
class PaymentInputViewModel(
    application: Application,
    mParam: Map<String, Any>
) : AndroidViewModel(application),
    VerifyServiceListener {

    // --- Model ---

    var selectedOption: PaymentOption? = null
    /**
     * Taken from selectedOption at construction; the when-blocks below branch on it to choose UPI,
     * wallet or EMI handling.
     */
    var selectedType: PaymentType? = null
    /**
     * Its paymentState picks the hint and length in populateInitialState and the UPI branch of
     * onNumberChanged, and it is passed back unchanged by submitInput.
     */
    var flowState: PaymentFlowState? = null
    /**
     * The EMI branch of onNumberChanged writes the phone number into element 0 of this list, so it
     * must not be empty there.
     */
    var optionList: ArrayList<PaymentOption>? = null

    // --- LiveDatas ---

    val bankNameTitle = MutableLiveData<String?>()
    val bankNameDetail = MutableLiveData<String?>()
    val inputHint = MutableLiveData<String>()
    val titleResId = MutableLiveData<Int?>()
    val inputMaxLength = MutableLiveData<Int>()
    val loaderVisible = MutableLiveData<Boolean>()
    val imageDetails = MutableLiveData<ImageDetails?>()
    val payEnabled = MutableLiveData<Boolean>()
    val inputValid = MutableLiveData<Boolean?>()
    val verifying = MutableLiveData<Boolean>()
    val verifiedFlag = MutableLiveData<Boolean?>()
    val errorVisible = MutableLiveData<Boolean?>()
    val confirmVisible = MutableLiveData<Boolean?>()

    // Holds either a color resource id or a color string
    val mutableLiveData = MutableLiveData<Any?>()

    /**
     * Message under the input, shown through successVisible; its color comes from
     * infoTextColorRes.
     */
    val infoText = MutableLiveData<String?>()
    val infoTextColorRes = MutableLiveData<Int?>()
    val footerVisible = MutableLiveData<Boolean>()
    val successVisible = MutableLiveData<Boolean?>()
    val phoneNumberText = MutableLiveData<String?>()
    var customNoteLive = MutableLiveData<String?>()

    /**
     * True only while the flow state is MobileEligibility; updateButtonColor needs it to show the
     * confirm footer, and onPhoneTextChanged clears it.
     */
    var mobileEligibilityFlag = false
    var eligibilityPending = false
    /**
     * Set by the EMI branch of onNumberChanged from the number pattern, then replaced by the
     * eligibility answer.
     */
    var eligibleFlag = false

    var applicationContext: Application = application

    /**
     * True when SI params exist; set by updateSiParams during construction.
     */
    val paramsLive = MutableLiveData<Boolean>()
    /**
     * Raised only when a UPI check fails while SI params exist.
     */
    val siVpaFailed = MutableLiveData<Boolean>()
    /**
     * In UPI mobile flows, true when the input is non-blank and made only of digits.
     */
    val emptyInputLive = MutableLiveData<Boolean?>()
    var errorText = MutableLiveData<String?>()
    var textColorRes = MutableLiveData<Int>()
    /**
     * Output of updateVpaHandle: the typed text with its part from the last '@' replaced by the
     * chosen handle.
     */
    val vpaHandleLive = MutableLiveData<String?>()

    /**
     * Latest raw text from onNumberChanged; eligibilityDetails compares it with lastInputText to
     * find text typed while a check was running.
     */
    var lastNumber: String? = null

    /**
     * Full handle set; filterHandles restarts from it when the text no longer extends the previous
     * text.
     */
    var upiHandles: ArrayList<String> = arrayListOf()
    /**
     * Current narrowed suggestions; filterHandles replaces its contents on each call and empties
     * it when the text has no '@'.
     */
    var filteredUpiHandles: ArrayList<String> = arrayListOf()
    /**
     * Text last passed to validateInput, recorded even when it turns out blank.
     */
    var lastInputText: String = ""

    var suggestionVisible = MutableLiveData<Boolean>()
    /**
     * Set to the end of the text by updateSuggestions once a complete handle is typed.
     */
    var cursorPosition = MutableLiveData<Int>()

// -------------------------------
// Initialization
// -------------------------------
    init {

        // SI params decide the handle set: preferredSuffixes when present, allSuffixes otherwise,
        // with each list fetched by its own call.
        val payUSIParams = SdkUiInitializer.apiLayer
            ?.payUPaymentParams
            ?.payUSIParams
        if (payUSIParams != null) {

            upiHandles = UpiHandleSuffixes.preferredSuffixes()
            filteredUpiHandles = UpiHandleSuffixes.preferredSuffixes()
        } else {

            upiHandles = UpiHandleSuffixes.allSuffixes()
            filteredUpiHandles = UpiHandleSuffixes.allSuffixes()
        }
        // Get PaymentModel from arguments
        val model = mParam["paymentModel"] as PaymentModel

        // These fields must be set before the calls below, which read flowState and selectedType.
        selectedOption = model.paymentOption

        selectedType = selectedOption?.paymentType
        flowState = model.paymentFlowState
        optionList = model.paymentOptionList


        // Runs after flowState is assigned; called earlier it would see a null state and leave the
        // flag false.
        updateEligibilityFlag()
        // Populate UI-related live data based on payment type & state
        populateInitialState(selectedOption, selectedType, flowState?.paymentState)
        updateSiParams()
    }

    // -------------------------------
// State Updaters
// -------------------------------

    fun updateEligibilityFlag() {
        val state = flowState?.paymentState
        mobileEligibilityFlag = state == PaymentState.MobileEligibility
    }

    fun updateSiParams() {
        val siParams = SdkUiInitializer.apiLayer
            ?.payUPaymentParams
            ?.payUSIParams
        paramsLive.value = siParams != null
    }

    /**
     * Sets title, detail and image by payment type, then resets loader, pay button, error text and
     * the digit flag, and last sets title id, max length and hint by state. Types other than
     * wallet, UPI and EMI skip the first part; states other than the two eligibility states leave
     * title, length and hint unchanged.
     */
    fun populateInitialState(
        option: PaymentOption?,
        type: PaymentType?,
        state: PaymentState?,
    ) {

        when (type) {
            PaymentType.WALLET -> {

                bankNameTitle.value = option?.bankName
                bankNameDetail.value = option?.bankName


                // option is force-unwrapped, so a null option throws here; the image arrives later
                // through the listener, which writes it into imageDetails.
                SdkUiInitializer.apiLayer?.getImageForPaymentOption(
                    ImageParam(option!!, false, R.drawable.payu_wallet), object : OnFetchImageListener {
                        override fun onImageGenerated(result: ImageDetails) {
                            this@PaymentInputViewModel.imageDetails.value = result
                        }
                    }
                )

                // Last note whose categories include this payment type
                val customNoteDetails = SdkUiInitializer.apiLayer?.config?.customNoteDetails
                // A present but empty note list gives null; otherwise the loop keeps the last note
                // whose categories contain WALLET. With notes A [UPI], B [WALLET], C [WALLET,
                // UPI], C's text wins; with no match or no list the initial value is kept.
                customNoteLive.value = if (customNoteDetails != null && customNoteDetails.isEmpty()) {
                    null
                } else {
                    var customNote: String? = ""
                    if (customNoteDetails != null) {
                        for (note in customNoteDetails) {
                            if (note.custom_note_category != null &&
                                note.custom_note_category?.contains(PaymentType.WALLET) == true
                            ) {
                                customNote = note.custom_note
                            }
                        }
                    }
                    customNote
                }
            }

            PaymentType.UPI -> {
                bankNameTitle.value = applicationContext.getString(R.string.payu_pay_by_upi_id)
                bankNameDetail.value = ""

                SdkUiInitializer.apiLayer?.getImageForPaymentOption(
                    ImageParam(
                        option!!, false,
                        R.drawable.payu_bhim_upi
                    ), object : OnFetchImageListener {
                        override fun onImageGenerated(result: ImageDetails) {
                            this@PaymentInputViewModel.imageDetails.value = result
                        }
                    }


                )

                // Last note whose categories include this payment type
                val customNoteDetails = SdkUiInitializer.apiLayer?.config?.customNoteDetails
                // Same selection as the wallet branch but matching UPI categories; with the notes
                // above, C also wins here.
                customNoteLive.value = if (customNoteDetails != null && customNoteDetails.isEmpty()) {
                    null
                } else {
                    var customNote: String? = ""
                    if (customNoteDetails != null) {
                        for (note in customNoteDetails) {
                            if (note.custom_note_category != null &&
                                note.custom_note_category?.contains(PaymentType.UPI) == true
                            ) {
                                customNote = note.custom_note
                            }
                        }
                    }
                    customNote
                }
            }

            PaymentType.EMI -> {

                bankNameTitle.value = option?.bankName
                bankNameDetail.value = option?.bankName


                // EMI has no custom note step, so customNoteLive keeps whatever value it had.
                SdkUiInitializer.apiLayer?.getImageForPaymentOption(
                    ImageParam(
                        option!!,
                        false, R.drawable.payu_emi_zest_money
                    ), object : OnFetchImageListener {
                        override fun onImageGenerated(result: ImageDetails) {
                            this@PaymentInputViewModel.imageDetails.value = result
                        }
                    }
                )
            }

            else -> Unit
        }

        // Reset common states
        loaderVisible.value = true
        // These resets apply to every type, after the type-specific values.
        payEnabled.value = false
        errorText.value = null
        emptyInputLive.value = false

        // Eligibility / VPA states mapping
        when (state) {
            PaymentState.MobileEligibility -> {
                titleResId.value = 2
                // Ten characters, the length of the mobile number pattern used in onNumberChanged.
                inputMaxLength.value = 10
                // EMI hints pass the option's bank name as a format argument; other types get the
                // plain phone hint.
                if (type == PaymentType.EMI) {
                    inputHint.value = applicationContext.getString(
                        R.string.payu_mobile_number_registered_with_bank,
                        option?.bankName
                    )
                } else {

                    inputHint.value = applicationContext.getString(R.string.payu_phone_number)
                }
            }

            PaymentState.VPAEligibility -> {

                titleResId.value = 32
                inputMaxLength.value = 100


                inputHint.value = applicationContext.getString(R.string.payu_upi_id)


            }
            else -> Unit
        }


    }


    fun filterHandles(s: String, beforeTxt: String): ArrayList<String> {
        val results = ArrayList<String>()
        val atIndex = s.lastIndexOf('@')

        if (s.contains("@")) {
            val domain = s.substring(atIndex)

            if (s.length >= beforeTxt.length && s.startsWith(beforeTxt)) {
                for (handle in filteredUpiHandles) {
                    if (handle.startsWith(domain)) results.add(handle)
                }
            } else {
                for (handle in upiHandles) {
                    if (handle.startsWith(domain)) results.add(handle)
                }
            }
        }

        // results is a separate list, so clearing first does not lose the matches.
        filteredUpiHandles.clear()
        filteredUpiHandles.addAll(results)
        return results
    }


    /**
     * Takes the current text and the text before the edit. Shows suggestions when any handle
     * matches; when the typed domain equals a handle exactly it calls validateInput, which hides
     * the suggestions again and may start verification.
     */
    fun updateSuggestions(
        s: String,
        beforeTxt: String
    ) {

        val atIndex = s.lastIndexOf('@')

        if (s.contains("@")) {
            val filtered = filterHandles(s, beforeTxt)
            suggestionVisible.value = filtered.isNotEmpty()

            val domainPart = s.subSequence(atIndex, s.length).toString()

            if (filtered.contains(domainPart)) {
                validateInput(s)

                // Either test holding moves the cursor to the end; the second alone already covers
                // any text that extends beforeTxt.
                if (s.subSequence(0, s.length - 1).toString() == beforeTxt ||
                    s.startsWith(beforeTxt)
                ) {
                    cursorPosition.value = s.length
                }
            }
        }
    }

    /**
     * Records the text and hides suggestions first, then checks and verifies a VPA for UPI or
     * starts verification for a wallet; blank text stops after those two steps.
     */
    fun validateInput(number: String) {
        lastInputText = number
        suggestionVisible.value = false

        val text = number.trim()
        if (text.isEmpty()) return

        when (selectedType) {

            PaymentType.UPI -> {
                val regex =
                    "^[a-zA-Z0-9]+[a-zA-Z0-9-._]{1,118}[a-zA-Z0-9]+@[a-zA-Z0-9]+[a-zA-Z0-9-.]{1,118}[a-zA-Z0-9]+$"
                // The pattern alone needs at least three characters on each side of '@', so
                // "abc@xyz" passes while "ab@xyz" fails; the length bounds cap the whole text at
                // 120.
                val valid = text.isNotEmpty()
                        && text.length >= 3
                        && text.length <= 120
                        && Pattern.compile(regex).matcher(text).matches()

                if (valid) {
                    verifying.value = true
                    errorVisible.value = false
                    // selectedOption must be a UPIOption here or the cast throws; the VPA is
                    // written into that shared option before the request.
                    val option = selectedOption as UPIOption
                    option.vpa = text
                    // The result comes back through eligibilityDetails.
                    SdkUiInitializer.apiLayer?.verifyEligibilityAPI(option, this)
                } else {
                    showError(applicationContext.getString(R.string.payu_invalid_vpa))
                    var cta = HashMap<String, Any>()
                    val startTime = CtaTracker.lastEventTime
                    val endTime = System.currentTimeMillis()
                    // Time since the previous tracked event in whole seconds, e.g. 2,700 ms gives
                    // "2", and the milliseconds field is rebuilt from it as 2000.
                    val totalTime = TimeUnit.MILLISECONDS.toSeconds(endTime - startTime).toString()


                    cta.put("Time", totalTime)
                    cta.put("Time milliseconds", totalTime.toInt() * 1000)
                    cta.put("CTA type", "Action")
                    cta.put("CTA page", "L3 UPI")
                    cta.put("CTA name", "Verify VPA")
                    cta.put("VPA Verified", "No")

                    AnalyticsTracker.track(applicationContext, "Verify VPA", cta)

                    // Restarts the timer so the next event measures from now.
                    CtaTracker.lastEventTime = System.currentTimeMillis()
                }
            }

            PaymentType.WALLET -> {

                // otherParams must be a HashMap or the cast throws.
                val otherParams = (selectedOption?.otherParams as HashMap<String, String>)
                // TWID wallets get no remote check here; onNumberChanged enables pay for them
                // straight from the number pattern.
                if (otherParams["bankCode"] != "TWID") {
                    verifying.value = true
                    errorVisible.value = false
                    val option = selectedOption as WalletOption
                    option.phoneNumber = text
                    SdkUiInitializer.apiLayer?.verifyEligibilityAPI(option, this)
                }
            }

            else -> Unit
        }
    }

    /**
     * Runs on each text change: first clears verified, success and pay state and shows the error
     * area, then each type branch adjusts them. The raw text is kept in lastNumber for
     * updateVpaHandle and for the re-check in eligibilityDetails.
     */
    fun onNumberChanged(number: String) {

        verifiedFlag.value = false
        errorVisible.value = true

        payEnabled.value = false
        successVisible.value = false



        lastNumber = number
        when (selectedType) {

            PaymentType.UPI -> {

                val hasSiParams = SdkUiInitializer
                    .apiLayer
                    ?.payUPaymentParams
                    ?.payUSIParams != null

                // With SI params any non-blank text counts as valid, the supported-VPA note is
                // shown in blue, and suggestions appear once an '@' is typed.
                if (hasSiParams) {
                    inputValid.value = number.trim().isNotEmpty()
                    infoText.value = applicationContext.getString(R.string.payu_vpa_supported_text)
                    successVisible.value = true
                    infoTextColorRes.value = R.color.payu_color_0065ff
                    suggestionVisible.setValue(number.contains('@'))

                } else {
                    val paymentState = flowState?.paymentState

                    when (paymentState) {
                        // Non-blank text with '@' marks the input valid; digits-only text sets
                        // emptyInputLive. For "9876543210" inputValid is false, emptyInputLive
                        // true and pay is enabled by the check below.
                        PaymentState.VPAEligibility -> {

                            errorVisible.value = false

                            if (number.trim().isNotEmpty()) {
                                errorText.value = ""
                                errorVisible.value = number.contains('@')

                                inputValid.value = number.contains('@')
                                emptyInputLive.value = !number.contains('@') &&
                                        Pattern.compile("[0-9]+").matcher(number).matches()
                                suggestionVisible.setValue(number.contains('@'))

                                // Matches exactly ten digits starting with 6, 7, 8 or 9; matches()
                                // needs the whole text, so an eleven-digit entry fails.
                                if (Pattern.compile("[6789][0-9]{9}?").matcher(number)
                                        .matches()

                                ) {
                                    payEnabled.value = true

                                }

                            } else {
                                emptyInputLive.value = false
                            }
                        }

                        PaymentState.VPAEligibility -> {
                            suggestionVisible.value = number.contains('@')
                            inputValid.value = number.trim().isNotEmpty()
                        }

                        else -> {
                            // Other states accept only digits: "98765" sets emptyInputLive but
                            // leaves pay disabled, while "abc" clears the flag.
                            errorVisible.value = false
                            if (number.trim().isNotEmpty()
                                && Pattern.compile("[0-9]+").matcher(number).matches()
                            ) {
                                emptyInputLive.value = true

                                if (Pattern.compile("[6789][0-9]{9}?").matcher(number)
                                        .matches()
                                ) {
                                    payEnabled.value = true

                                }

                            } else {
                                emptyInputLive.value = false

                            }
                        }
                    }
                }
            }

            PaymentType.EMI -> {
                // Uses the first element of optionList, not selectedOption; the safe casts skip an
                // element that is not an EMIOption.
                val option = optionList?.get(0)
                (option as? EMIOption)?.phoneNumber = number.trim()

                errorVisible.value = false

                // A request is sent only when the text is a full valid mobile number, so each
                // change that yields one starts a new check.
                eligibleFlag = number.isNotEmpty() &&
                        Pattern.compile("[6789][0-9]{9}?").matcher(number).matches()

                if (eligibleFlag) {
                    verifying.value = true
                    (option as? EMIOption)?.let {
                        SdkUiInitializer.apiLayer?.verifyEligibilityAPI(
                            it, this

                        )
                    }
                }
            }

            PaymentType.WALLET -> {

                val otherParams = (selectedOption?.otherParams as HashMap<String, String>)

                // TWID wallets enable pay from the pattern alone; other wallets only mark the
                // input valid and are verified through validateInput.
                if (otherParams["bankCode"] == "TWID") {
                    payEnabled.value = Pattern.compile("[6789][0-9]{9}?").matcher(number)
                        .matches()
                } else {
                    inputValid.value = Pattern.compile("[6789][0-9]{9}?").matcher(number)
                        .matches()
                }
            }

            else -> Unit
        }
    }

    fun updateVpaHandle(handle: String) {
        // Text without an '@' is kept whole.
        val at = lastNumber?.lastIndexOf('@') ?: -1
        vpaHandleLive.value = StringBuilder().append(if (at >= 0) lastNumber?.subSequence(0, at) else lastNumber ?: "")
            .append(handle).toString()
    }

    /**
     * Receives the verifyEligibilityAPI result. UPI and wallet branch on status, and a null status
     * takes neither outcome; EMI reads the eligibility of the first returned option.
     */
    override fun eligibilityDetails(apiResponse: ApiResponse) {

        when (selectedType) {
            PaymentType.UPI -> {
                if (apiResponse.status == true) {
                    errorVisible.value = false

                    verifying.value = false
                    verifiedFlag.value = true
                    successVisible.value = true
                    infoText.value = apiResponse.successMessage
                    infoTextColorRes.value = R.color.payu_color_36b37e
                    payEnabled.value = true

                    var cta = HashMap<String, Any>()
                    val startTime = CtaTracker.lastEventTime
                    val endTime = System.currentTimeMillis()
                    val totalTime = TimeUnit.MILLISECONDS.toSeconds(endTime - startTime).toString()


                    cta.put("Time", totalTime)
                    cta.put("Time milliseconds", totalTime.toInt() * 1000)
                    cta.put("CTA type", "Action")
                    cta.put("CTA page", "L3 UPI")
                    cta.put("CTA name", "Verify VPA")
                    cta.put("VPA Verified", "Yes")

                    AnalyticsTracker.track(applicationContext, "Verify VPA", cta)

                    CtaTracker.lastEventTime = System.currentTimeMillis()

                } else if (apiResponse.status == false) {

                    // With SI params a failed check shows the supported-VPA note instead of the
                    // server message and raises siVpaFailed.
                    val siParams = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams

                    if (siParams != null) {

                        siVpaFailed.value = true
                        infoText.value = applicationContext.getString(R.string.payu_vpa_supported_text)
                        successVisible.value = true
                        errorVisible.value = true
                        verifying.value = false
                        verifiedFlag.value = false
                        payEnabled.value = false
                    } else {
                        showError(apiResponse.errorMessage)

                        var cta = HashMap<String, Any>()
                        val startTime = CtaTracker.lastEventTime
                        val endTime = System.currentTimeMillis()
                        val totalTime = TimeUnit.MILLISECONDS.toSeconds(endTime - startTime).toString()


                        cta.put("Time", totalTime)
                        cta.put("Time milliseconds", totalTime.toInt() * 1000)
                        cta.put("CTA type", "Action")
                        cta.put("CTA page", "L3 UPI")
                        cta.put("CTA name", "Verify VPA")
                        cta.put("VPA Verified", "No")

                        AnalyticsTracker.track(applicationContext, "Verify VPA", cta)

                        CtaTracker.lastEventTime = System.currentTimeMillis()
                    }

                }

                // Text that changed during the check is validated again, which may start another
                // request; matching text causes no re-check.
                if (lastNumber != null && lastNumber != lastInputText) {
                    validateInput(lastNumber!!)
                }

                footerVisible.value = true

                // Runs after either outcome, so it replaces the red that showError set.
                mutableLiveData.value = R.color.payu_color_338f9dbd
            }

            PaymentType.EMI -> {


                // The response list must be non-empty with an EMIOption first, or this cast fails.
                val option = apiResponse.paymentOptionList?.get(0) as EMIOption
                if (option.isEligible) {
                    eligibleFlag = true
                    payEnabled.value = true

                    // The returned option replaces selectedOption, so submitInput sends the one
                    // carrying the eligibility data.
                    selectedOption = apiResponse.paymentOptionList?.get(0) as EMIOption
                } else {
                    successVisible.value = true
                    infoText.value = applicationContext.getString(R.string.payu_emi_not_eligible_error)
                    eligibleFlag = false
                    payEnabled.value = false
                    // The not-eligible path uses a Material error color resource rather than
                    // showError.
                    mutableLiveData.value = R.color.design_default_color_error
                }
                errorVisible.value = false
                verifying.value = false
            }

            PaymentType.WALLET -> {

                // Mirrors the UPI handling without the SI case, the re-check or the footer update,
                // and records the same analytics fields as the UPI branch.
                if (apiResponse.status == true) {
                    errorVisible.value = false

                    verifying.value = false
                    verifiedFlag.value = true
                    successVisible.value = true
                    infoText.value = apiResponse.successMessage
                    infoTextColorRes.value = R.color.payu_color_36b37e
                    payEnabled.value = true

                    var cta = HashMap<String, Any>()
                    val startTime = CtaTracker.lastEventTime
                    val endTime = System.currentTimeMillis()
                    val totalTime = TimeUnit.MILLISECONDS.toSeconds(endTime - startTime).toString()


                    cta.put("Time", totalTime)
                    cta.put("Time milliseconds", totalTime.toInt() * 1000)
                    cta.put("CTA type", "Action")
                    cta.put("CTA page", "L3 UPI")
                    cta.put("CTA name", "Verify VPA")
                    cta.put("VPA Verified", "Yes")

                    AnalyticsTracker.track(applicationContext, "Verify VPA", cta)

                    CtaTracker.lastEventTime = System.currentTimeMillis()

                } else if (apiResponse.status == false) {
                    showError(apiResponse.errorMessage)

                    var cta = HashMap<String, Any>()
                    val startTime = CtaTracker.lastEventTime
                    val endTime = System.currentTimeMillis()
                    val totalTime = TimeUnit.MILLISECONDS.toSeconds(endTime - startTime).toString()


                    cta.put("Time", totalTime)
                    cta.put("Time milliseconds", totalTime.toInt() * 1000)
                    cta.put("CTA type", "Action")
                    cta.put("CTA page", "L3 UPI")
                    cta.put("CTA name", "Verify VPA")
                    cta.put("VPA Verified", "No")

                    AnalyticsTracker.track(applicationContext, "Verify VPA", cta)

                    CtaTracker.lastEventTime = System.currentTimeMillis()
                }

            }

            else -> Unit
        }
    }

    /**
     * Puts the screen into a failed state: error area shown, verification stopped, pay disabled
     * and errorMessage displayed as info text, with the same red resource given to the text color
     * and to mutableLiveData.
     */
    fun showError(errorMessage: String) {


        errorVisible.setValue(true)
        verifying.value = false
        verifiedFlag.value = false
        payEnabled.value = false
        successVisible.value = true
        infoText.value = errorMessage
        infoTextColorRes.value = R.color.payu_color_de350b
        mutableLiveData.value = R.color.payu_color_de350b
    }

    /**
     * When enabled, footer and confirm appear only with a SIM present and mobileEligibilityFlag
     * set; the color is the configured primaryColor string when non-empty, otherwise a resource
     * id, so observers must accept both an Int and a String. When disabled the footer shows in
     * grey.
     */
    fun updateButtonColor(enabled: Boolean) {
        if (enabled) {
            if (SnackbarHelper.hasSimCard(applicationContext) && mobileEligibilityFlag) {

                footerVisible.value = true
                confirmVisible.value = true
            } else {
                footerVisible.value = false
            }
            val primaryColor = SdkUiInitializer.apiLayer?.config?.primaryColor
            if (primaryColor.isNullOrEmpty()) {
                mutableLiveData.value = R.color.one_payu_colorPrimary
            } else {
                mutableLiveData.value = primaryColor
            }
        } else {
            footerVisible.value = true
            mutableLiveData.value = R.color.payu_color_338f9dbd
        }
    }

    /**
     * Writes the trimmed input into the selected option and passes it with the current flowState
     * to updatePaymentState, along with a toolbar built from the option's additional charge. Each
     * cast throws if selectedOption is of another class.
     */
    fun submitInput(number: String) {

        val input = number.trim()
        when (selectedType) {

            PaymentType.UPI -> {
                val option = selectedOption as UPIOption

                // Text with '@' is sent as a VPA; anything else is treated as a phone number, and
                // otherParams is replaced by a new map holding only bankCode and pg, dropping
                // earlier entries.
                if (number.contains('@')) {

                    option.vpa = input
                } else {

                    val additionalOtherParams = HashMap<String, String>()
                    additionalOtherParams["bankCode"] = "TEZOMNI"
                    additionalOtherParams["pg"] = "UPI"

                    option.phoneNumber = input

                    option.otherParams = additionalOtherParams
                }

                SdkUiInitializer.apiLayer?.updatePaymentState(
                    PaymentModel().apply {
                        this.paymentOption = option
                        this.paymentFlowState = flowState
                    },
                    SnackbarHelper.buildToolbar(
                        applicationContext,
                        option.additionalCharge,
                        null
                    )
                )
            }

            PaymentType.EMI -> {
                // For EMI this is the option eligibilityDetails stored when the answer was
                // eligible.
                val option = selectedOption as EMIOption
                option.phoneNumber = input

                SdkUiInitializer.apiLayer?.updatePaymentState(
                    PaymentModel().apply {
                        this.paymentOption = option
                        this.paymentFlowState = flowState
                    },
                    SnackbarHelper.buildToolbar(
                        applicationContext,
                        option.additionalCharge,
                        null
                    )
                )

            }

            PaymentType.WALLET -> {
                val option = selectedOption as WalletOption
                option.phoneNumber = input

                SdkUiInitializer.apiLayer?.updatePaymentState(
                    PaymentModel().apply {
                        this.paymentOption = option
                        this.paymentFlowState = flowState
                    },
                    SnackbarHelper.buildToolbar(
                        applicationContext,
                        option.additionalCharge,
                        null
                    )
                )
            }

            else -> Unit
        }
    }

    /**
     * Clears mobileEligibilityFlag, so updateButtonColor hides the confirm footer until
     * updateEligibilityFlag runs again, then keeps the last ten characters of the trimmed text,
     * e.g. "+91 9876543210" becomes "9876543210", and passes that to validateInput.
     */
    fun onPhoneTextChanged(number: String) {

        mobileEligibilityFlag = false
        phoneNumberText.value = number.trim().takeLast(10)
        validateInput(phoneNumberText.value!!)

    }


}
