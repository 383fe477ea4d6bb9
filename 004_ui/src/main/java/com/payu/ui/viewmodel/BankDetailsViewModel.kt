/*
 * Backs a bank-account entry form. It takes the selected payment option and flow state from the
 * PaymentModel in mParam, checks the account name, type, number and IFSC as the user edits them,
 * and publishes the results through LiveData that the screen observes. Each validation method sets
 * a plain Boolean flag, and updateSubmitState combines the flags into isSubmitEnabled. An IFSC of
 * 11 uppercase letters or digits starts a remote lookup, whose callbacks come back through
 * OnIFSCDetailsListener. On submit, the details go into the SI beneficiary detail when SI params
 * exist, and the payment state is passed back to the api layer.
 */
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
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.CtaTracker
import com.payu.ui.model.utils.SnackbarHelper
import java.util.regex.Pattern

/**
 * mParam must map "paymentModel" to a PaymentModel; if the entry is missing or has another type,
 * the cast in init throws and construction fails.
 */
internal class BankDetailsViewModel(application: Application, mParam: Map<String, Any>) : AndroidViewModel(application), OnIFSCDetailsListener {

    @JvmField
    val imageDetails = MutableLiveData<ImageDetails?>()

    @JvmField
    val isLoading = MutableLiveData<Boolean>()

    @JvmField
    val progressDialogVisible = MutableLiveData<Boolean>()
    @JvmField
    val colorState = MutableLiveData<Int?>()
    @JvmField
    val tintColor = MutableLiveData<Int?>()

    @JvmField
    var application: Application = application

    @JvmField
    val isSubmitEnabled = MutableLiveData<Boolean>()

    @JvmField
    val submitEvent = MutableLiveData<Boolean>()

    @JvmField
    val ifscError = MutableLiveData<String?>()

    @JvmField
    val ifscBranch = MutableLiveData<String?>()
    @JvmField
    val siParamsAvailable = MutableLiveData<Boolean>()

    @JvmField
    val dualVerificationEnabled = MutableLiveData<Boolean>()

    @JvmField
    val accountNumberHint = MutableLiveData<String?>()
    @JvmField
    var customNote = MutableLiveData<String?>()

    @JvmField
    val modeTitle = MutableLiveData<String?>()

    /**
     * Becomes true only in onIFSCDetailsReceived, for a response matching the current code; every
     * IFSC edit and every lookup error sets it back to false.
     */
    @JvmField
    var ifscValid = false

    @JvmField
    var accountNameValid = false

    @JvmField
    var accountTypeValid = false

    /**
     * Set by onModeSelected. When dual verification is off, updateSubmitState forces it to true,
     * so it never blocks submit.
     */
    @JvmField
    var verificationValid = false

    @JvmField
    var accountNumberValid = false

    /**
     * Trimmed latest IFSC input, kept so a late lookup response for an older code can be
     * recognised and ignored.
     */
    @JvmField
    var ifscCode = ""

    @JvmField
    val accountNumberError = MutableLiveData<Boolean>()

    /**
     * Typed Any? because these color fields hold either an Int color resource id or the
     * primaryColor value from config.
     */
    @JvmField
    val accountNumberColor = MutableLiveData<Any?>()
    @JvmField
    val nameColor = MutableLiveData<Any?>()

    @JvmField
    val ifscColor = MutableLiveData<Any?>()

    @JvmField
    val accountTypeColor = MutableLiveData<Any?>()

    @JvmField
    val verificationColor = MutableLiveData<Any?>()

    /**
     * Stays empty until a mode is selected; submitBeneficiary passes it to the builder only when
     * it is non-empty.
     */
    @JvmField
    var verificationMode = ""
    @JvmField
    var selectedOption: PaymentOption? = null
    @JvmField
    var paymentFlowState: PaymentFlowState? = null

    /**
     * Order matters: selectedOption must be set before loadPaymentIcon, which dereferences it with
     * !!. dualVerificationEnabled must get a value here, because updateSubmitState reads it with
     * !!.
     */
    init {
        val paymentModel = mParam["paymentModel"] as PaymentModel
        selectedOption = paymentModel.paymentOption
        paymentFlowState = paymentModel.paymentFlowState

        setAccountNumberHint(selectedOption)
        loadPaymentIcon()

        // Initialize SI params visibility and optional custom note
        updateSiParamsState()

        // The note is always looked up for NB, whatever the selected option's payment type.
        customNote.setValue(getCustomNote(PaymentType.NB))
        updateVerificationMode(selectedOption)
    }

    fun setAccountNumberHint(paymentOption: PaymentOption?) {
        if (paymentOption != null) {
            accountNumberHint.setValue(
                application.getString(
                    R.string.payu_bank_account_number, paymentOption.bankName
                )
            )
        }
    }

    fun loadPaymentIcon() {
        // Throws if no payment option was supplied.
        val paymentOption = selectedOption!!
        // Any type other than the four listed falls back to the net-banking drawable, which is
        // sent with the option in the ImageParam.
        val image: Int = when (selectedOption?.paymentType) {
            PaymentType.NB -> R.drawable.payu_netbanking
            PaymentType.UPI -> R.drawable.payu_upi
            PaymentType.WALLET -> R.drawable.payu_wallet
            PaymentType.EMI -> R.drawable.payu_emi

            else -> R.drawable.payu_netbanking
        }
        // With no api layer, no fetch happens and imageDetails keeps no value.
        SdkUiInitializer.apiLayer
            ?.getImageForPaymentOption(ImageParam(paymentOption, false, image), ImageListener(this))
    }

    /**
     * Posts the fetched image with setValue, which LiveData allows only on the main thread.
     */
    private class ImageListener(private val viewModel: BankDetailsViewModel) :
        OnFetchImageListener {
        override fun onImageGenerated(imageDetails: ImageDetails) {
            viewModel.imageDetails.setValue(imageDetails)
        }
    }

    private fun getCustomNote(paymentType: PaymentType?): String? {
        val customNoteDetails = SdkUiInitializer.apiLayer?.config?.customNoteDetails
        // A configured but empty list gives null. A missing list, or one with no matching
        // category, gives "". When several entries match, the last one wins.
        if (customNoteDetails != null && customNoteDetails.isEmpty()) return null

        var customNote: String? = ""
        if (customNoteDetails != null) {
            for (details in customNoteDetails) {
                if (details.custom_note_category != null && details.custom_note_category?.contains(
                        paymentType
                    ) == true
                ) {
                    customNote = details.custom_note
                }
            }
        }
        return customNote
    }

    fun updateVerificationMode(paymentOption: PaymentOption?) {
        val verificationModeList = paymentOption?.verificationModeList
        // For example, ["NB","DC"] gives true, while ["NB"] or ["NB","UPI"] gives false.
        dualVerificationEnabled.setValue(
            verificationModeList != null && verificationModeList.size > 1 && verificationModeList.contains(
                "NB"
            ) && verificationModeList.contains("DC")
        )
    }

    fun updateSiParamsState() {
        val payUSIParams = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams
        siParamsAvailable.setValue(payUSIParams != null)
    }

    /**
     * When accept is true, it shows loading, clears the account-number error and uses the primary
     * color. When false, it hides loading and uses the neutral color.
     */
    fun setNameStatus(accept: Boolean) {
        if (accept) {
            this.isLoading.setValue(true)
            accountNumberError.setValue(false)
            val `object` = SdkUiInitializer.apiLayer?.config?.primaryColor
            // Uses the configured primary color when it is set, otherwise the SDK's primary color
            // resource.
            accountNumberColor.setValue(if (`object`.isNullOrEmpty()) R.color.one_payu_colorPrimary else `object`)
        } else {
            this.isLoading.setValue(false)
            accountNumberColor.setValue(R.color.payu_color_338f9dbd)
        }
    }

    fun onModeSelected(modeName: String) {
        verificationValid = true
        setVerificationColor(true)
        this.verificationMode = modeName
        // Only these two mode names set a title; any other name leaves modeTitle unchanged, but is
        // still stored and counted as valid.
        if (modeName == "NET_BANKING") {
            modeTitle.setValue(this.application.getString(R.string.payu_net_banking))
        } else if (modeName == "DEBIT_CARD") {
            modeTitle.setValue(this.application.getString(R.string.payu_debit_card))
        }
        // requestSubmit fires submitEvent even if the recomputed isSubmitEnabled is false.
        updateSubmitState()
        requestSubmit()
    }

    fun validateAccountName(input: String?) {
        // Whitespace-only names count as invalid.
        accountNameValid = !input.isNullOrEmpty() && input.trim().isNotEmpty()
    }

    fun validateAccountType(typeName: String?) {
        // A null type name throws here.
        if (typeName!!.isEmpty()) {
            accountTypeValid = false
            return
        }
        if (typeName.trim().isEmpty()) {
            accountTypeValid = false
            return
        }
        // Accepts the enum type names in any case. submitBeneficiary instead maps the fixed labels
        // "Savings account" and "Current account".
        accountTypeValid = typeName.equals(
            PayUBeneficiaryAccountType.SAVINGS.typeName, ignoreCase = true
        ) || typeName.equals(PayUBeneficiaryAccountType.CURRENT.typeName, ignoreCase = true)
    }

    fun updateSubmitState() {
        val dual = dualVerificationEnabled.getValue()!!
        // Once set to true here, the flag stays true for the rest of this view model's life.
        if (!dual) verificationValid = true
        isSubmitEnabled.setValue(
            (accountNameValid && ifscValid && accountTypeValid && accountNumberValid && verificationValid)
        )
    }

    fun submitBeneficiary(name: String, accountNumber: String, ifsc: String, type: String) {
        val payUSIParams = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams
        // Any label other than the two listed is submitted as SAVINGS.
        val payUBeneficiaryAccountType = when (type) {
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

        // Beneficiary details are written only for SI payments; every field is trimmed first.
        if (payUSIParams != null) {
            val builder =
                PayUBeneficiaryDetail.Builder().setBeneficiaryName(name.trim())
                    .setBeneficiaryAccountNumber(accountNumber.trim())
                    .setBeneficiaryIfsc(ifsc.trim())
                    .setBeneficiaryAccountType(payUBeneficiaryAccountType)

            if (verificationMode.isNotEmpty()) {
                builder.setVerificationMode(verificationMode)
            }

            payUSIParams.beneficiaryDetail = builder.build()
        }

        CtaTracker.track(application, selectedOption!!, verificationMode)
        val apiLayer = SdkUiInitializer.apiLayer

        if (apiLayer != null) {
            // A new PaymentModel carrying the same option and flow state is passed on, together
            // with a toolbar built from the option's additional charge.
            val paymentModel = PaymentModel()
            paymentModel.paymentOption = selectedOption!!
            paymentModel.paymentFlowState = paymentFlowState
            apiLayer.updatePaymentState(
                paymentModel,
                SnackbarHelper.buildToolbar(
                    application, selectedOption!!.additionalCharge, selectedOption?.paymentType
                )
            )
        }
    }

    fun requestSubmit() {
        submitEvent.setValue(true)
    }

    /**
     * With allowEmpty true, empty or short input is marked invalid without showing the red error
     * color or error flag.
     */
    fun validateAccountNumber(input: String?, allowEmpty: Boolean) {
        if (input.isNullOrEmpty()) {
            accountNumberValid = false
            if (!allowEmpty) {
                accountNumberColor.setValue(R.color.payu_color_de350b)
            }
            return
        }
        // Minimum length is 8: "1234567" fails, "12345678" passes.
        if (input.length < 8) {
            accountNumberValid = false
            if (!allowEmpty) {
                accountNumberError.setValue(true)
                accountNumberValid = false
                accountNumberColor.setValue(R.color.payu_color_de350b)
            }
            return
        }
        accountNumberError.setValue(false)
        accountNumberValid = true
        // A valid number gets the primary color when allowEmpty is true, and the neutral color
        // otherwise.
        if (allowEmpty) {
            val `object` = SdkUiInitializer.apiLayer?.config?.primaryColor
            accountNumberColor.setValue(if (`object`.isNullOrEmpty()) R.color.one_payu_colorPrimary else `object`)
        } else {
            accountNumberColor.setValue(R.color.payu_color_338f9dbd)
        }
    }

    fun setAccountTypeColor(focused: Boolean) {
        if (focused) {
            val color = SdkUiInitializer.apiLayer?.config?.primaryColor
            accountTypeColor.setValue(if (color.isNullOrEmpty()) R.color.one_payu_colorPrimary else color)
        } else {
            accountTypeColor.setValue(R.color.payu_color_338f9dbd)
        }
    }

    fun setVerificationColor(focused: Boolean) {
        if (focused) {
            val color = SdkUiInitializer.apiLayer?.config?.primaryColor
            verificationColor.setValue(if (color.isNullOrEmpty()) R.color.one_payu_colorPrimary else color)
        } else {
            verificationColor.setValue(R.color.payu_color_338f9dbd)
        }
    }

    fun onIfscChanged(s: String) {
        ifscCode = s.trim()
        // A partial code is not treated as an error yet: the error is cleared and the field keeps
        // the primary color.
        if (ifscCode.length < 11) {
            ifscValid = false
            ifscError.setValue(null)
            val `object` = SdkUiInitializer.apiLayer?.config?.primaryColor
            ifscColor.setValue(if (`object`.isNullOrEmpty()) R.color.one_payu_colorPrimary else `object`)
            return
        }

        // Needs exactly 11 uppercase letters or digits. Lowercase input such as "abcd0123456"
        // fails, and so does any trimmed input longer than 11 characters.
        val matches = Pattern.compile("^[A-Z0-9]{11}$").matcher(ifscCode).matches()
        if (matches) {
            // Stays false while the lookup runs; the callbacks decide the final state.
            ifscValid = false
            ifscError.setValue(null)
            val `object` = SdkUiInitializer.apiLayer?.config?.primaryColor
            ifscColor.setValue(if (`object`.isNullOrEmpty()) R.color.one_payu_colorPrimary else `object`)
            SdkUiInitializer.apiLayer?.fetchIFSCDetails(ifscCode, this)
        } else {
            ifscValid = false
            ifscError.setValue(application.getString(R.string.payu_invalid_ifsc_code))
            ifscColor.setValue(R.color.payu_color_de350b)
        }
    }

    override fun onIFSCDetailsReceived(ifscDetails: IFSCDetails) {
        // Drops responses for a code the user has since changed; the comparison ignores case.
        if (!ifscCode.equals(ifscDetails.ifsc, ignoreCase = true)) {
            return
        }
        ifscValid = true
        // Only a red error color is reset to neutral; a primary color is left as it is.
        if (ifscColor.getValue() == R.color.payu_color_de350b) {
            ifscColor.setValue(R.color.payu_color_338f9dbd)
        }
        ifscBranch.setValue(ifscDetails.branch + ", " + ifscDetails.city)
        updateSubmitState()
    }

    override fun onError(errorResponse: ErrorResponse) {
        // Unlike the success path, this does not check whether the error belongs to the current
        // ifscCode.
        ifscValid = false
        ifscError.setValue(errorResponse.errorMessage)
        ifscColor.setValue(R.color.payu_color_de350b)
    }

    override fun showProgressDialog(show: Boolean) {
        progressDialogVisible.setValue(show)
    }
}
