/*
 * Drives the EMI details screen: it picks which inputs to show from the PaymentState passed in,
 * validates a mobile number or a 203040-prefixed card number, and asks the API layer to verify EMI
 * eligibility. The eligibility answer comes back through eligibilityDetails, which narrows the
 * tenure list to eligible options or shows the ineligible state. submitCardDetails then copies the
 * card, the phone number and, in one state, the CVV and expiry onto the current EMI option, and
 * hands it to the API layer. Both validators and the eligibility callback end by calling
 * updateSubmitState with the current state.
 */
package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.listeners.VerifyServiceListener
import com.payu.base.models.ApiResponse
import com.payu.base.models.CardOption
import com.payu.base.models.EMIOption
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.SnackbarHelper
import java.util.regex.Pattern

/**
 * Also acts as the VerifyServiceListener passed to verifyEligibilityAPI, so eligibility results
 * arrive in eligibilityDetails on this instance.
 */
class EmiDetailsViewModel(application: Application, mParam: Map<String, Any>) :
    BaseCheckoutViewModel(application, mParam),
    VerifyServiceListener {

    /**
     * Set in the two mobile states to the bank's "registered mobile number" text, formatted with
     * the first EMI option's bankName.
     */
    val mobileNumberMessage = MutableLiveData<String>()
    /**
     * Becomes true when a valid number starts verifyEligibilityAPI and false when
     * eligibilityDetails runs. If apiLayer is null, no call is made and it stays true.
     */
    val eligibilityLoading = MutableLiveData<Boolean>()
    val cardNumberMessage = MutableLiveData<String>()
    val selectedTenureIndex = MutableLiveData<Int>()
    val enterDetailsVisible = MutableLiveData<Boolean>()
    val emiIneligibleVisible = MutableLiveData<Boolean>()
    val emiErrorMessage = MutableLiveData<String>()
    val headerText = MutableLiveData<String>()
    /**
     * Set true only when an eligibility response has no eligible option; nothing in this class
     * sets it back to false.
     */
    val eligibilityFailed = MutableLiveData<Boolean>()
    var cardNumberInputVisible = MutableLiveData<Boolean>()
    var mobileInputVisible = MutableLiveData<Boolean>()
    var cvvInputVisible = MutableLiveData<Boolean>()


    /**
     * Raw card number text, read only by fillEmiCardOption, which trims it before use.
     */
    var cardNumber: String = ""


    /**
     * The value under "emiList" is cast to ArrayList with no null check, so that key must be
     * present. "paymentState" may be absent, in which case setupInitialState applies only its
     * common defaults.
     */
    init {
        initialEmiOptions = mParam.get("emiList") as ArrayList<PaymentOption>
        currentPaymentState = mParam.get("paymentState") as? PaymentState
        setupInitialState()
    }


    /**
     * Sets defaults shared by all states, then adjusts flags for the current state. Every state
     * branch reads initialEmiOptions[0], so the list must hold at least one element when one of
     * these states is given.
     */
    fun setupInitialState() {
        hideCvvExpiry.value = true
        enterDetailsVisible.value = true
        showNameOnCard.value = false
        headerText.value = application.getString(R.string.payu_enter_details)
        currentPaymentState?.let {
            when (it) {
                PaymentState.CardnumMobileTenureEligibility -> {
                    showMobileNumberView.value = true
                    phoneValid = true
                    headerText.value = application.getString(R.string.payu_enter_details)

                    // The ineligible message is shown at the start only when no option is already
                    // marked eligible; for example, two options that both have isEligible false
                    // trigger it.
                    val defaultEligible =
                        initialEmiOptions!!.find { (it as? EMIOption)?.isEligible == true }
                    if (defaultEligible == null) {
                        disableCardNumber.value = true
                        emiIneligibleVisible.value = true
                        emiErrorMessage.value =
                            application.getString(R.string.payu_emi_not_eligible_error)
                    }

                    (initialEmiOptions!![0] as? EMIOption)?.let { card ->
                        supportedBins = card.supportedBins?.takeIf { list ->
                            list.isNotEmpty()
                        }
                        // supportedBins comes from the first option only, and an empty list is
                        // stored as null.
                        mobileNumberMessage.value =
                            application.getString(R.string.payu_mobile_number_registered_with_bank, card.bankName)
                    }
                }
                PaymentState.CardnumTenureEligibility -> {
                    // Shows the card and mobile inputs. cardImageUrl is given the bankName string,
                    // while the fetched ImageDetails arrive separately in cardImageDetails through
                    // the listener. No image is requested when the first option is not an
                    // EMIOption or apiLayer is null.
                    val emiOption = initialEmiOptions!![0] as? EMIOption
                    cardNumberInputVisible.value = true
                    mobileInputVisible.value = true
                    titleText.value = application.getString(R.string.payu_emi_card_number)
                    saveCardVisible.value = true
                    cardImageUrl.value = emiOption?.bankName
                    if (emiOption != null) {
                        SdkUiInitializer.apiLayer?.getImageForPaymentOption(
                            ImageParam(
                                emiOption,
                                false,
                                R.drawable.payu_wallet
                            ),
                            object : OnFetchImageListener {
                                override fun onImageGenerated(imageDetails: ImageDetails) {
                                    cardImageDetails.value = imageDetails
                                }
                            })
                    }
                }
                // Works like the first mobile state, except that CVV and expiry stay visible and
                // phoneNumberVisible is also turned on when no option is eligible.
                PaymentState.CardMobileTenureEligibility -> {
                    showMobileNumberView.value = true
                    hideCvvExpiry.value = false

                    phoneValid = true
                    headerText.value = application.getString(R.string.payu_enter_details)
                    val defaultEligible =
                        initialEmiOptions!!.find { (it as? EMIOption)?.isEligible == true }
                    if (defaultEligible == null) {
                        disableCardNumber.value = true
                        emiIneligibleVisible.value = true
                        phoneNumberVisible.value = true
                        emiErrorMessage.value =
                            application.getString(R.string.payu_emi_not_eligible_error)
                    }

                    (initialEmiOptions!![0] as? EMIOption)?.let { card ->
                        supportedBins = card.supportedBins?.takeIf { list ->
                            list.isNotEmpty()
                        }
                        mobileNumberMessage.value =
                            application.getString(R.string.payu_mobile_number_registered_with_bank, card.bankName)
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * After trimming, phoneValid becomes true only for exactly ten digits whose first digit is 6,
     * 7, 8 or 9. For example, " 9876543210 " passes, while "5876543210" or a nine-digit number
     * fails.
     */
    fun validateMobileNumber(mobileNumber: String) {
        val formattedMobileNumber = mobileNumber.trim()
        phoneValid = false

        if (formattedMobileNumber.isNotEmpty()) {
            formattedMobileNumber.let {
                val pattern = Pattern.compile("[6789][0-9]{9}?")
                val matcher = pattern.matcher(it)
                if (matcher.matches()) {
                    phoneValid = true
                }
            }

        }

        // A valid number is stored on the first EMI option and starts a new eligibility request on
        // every such call.
        if (phoneValid) {
            val card = initialEmiOptions!![0] as? EMIOption
            card?.let {
                it.phoneNumber = formattedMobileNumber
                eligibilityLoading.value = true
                SdkUiInitializer.apiLayer?.verifyEligibilityAPI(card, this)
            }
        }
        updateSubmitState(currentPaymentState)
    }


    /**
     * Accepts only 16-digit numbers that start with 203040 and also pass the Luhn check. Anything
     * else, including an empty string, leaves cardNumberValid false.
     */
    fun validateBajajCardNumber(bajajCardNumber: String) {
        val formattedBajajCardNumber = bajajCardNumber.trim()
        cardNumberValid = true

        cardNumberValid = if (formattedBajajCardNumber.isNotEmpty() &&
            Pattern.compile("^203040\\d{10}$").matcher(formattedBajajCardNumber).matches()
        ) {
            // Luhn checksum, starting from the last digit
            var sum = 0
            // Starts false, so the last digit is added as it is and every second digit moving left
            // is doubled.
            var doubleDigit = false
            for (index in formattedBajajCardNumber.length - 1 downTo 0) {
                var digit = formattedBajajCardNumber.substring(index, index + 1).toInt()
                if (doubleDigit) {
                    digit *= 2
                    if (digit > 9) {
                        // A doubled digit above 9 is replaced by its digit sum: 7 doubles to 14,
                        // and 14 % 10 + 1 gives 5, which equals 1 + 4.
                        digit = digit % 10 + 1
                    }
                }
                sum += digit
                doubleDigit = !doubleDigit
            }
            // The number is valid when the total is a multiple of 10.
            sum % 10 == 0
        } else {
            false
        }
        // These flags are set on every call, whether or not the number passed, before the submit
        // state is recalculated.
        binInfoLoaded = true
        cvvReset = false


        updateSubmitState(currentPaymentState)
    }

    /**
     * Options that are not EMIOption, or not eligible, are dropped. For example, a response with
     * three options of which one is eligible leaves a one-item tenure list.
     */
    override fun eligibilityDetails(apiResponse: ApiResponse) {
        eligibilityLoading.value = false
        var filterList: ArrayList<EMIOption>? = null
        val paymentOptionList = apiResponse.paymentOptionList
        if (!paymentOptionList.isNullOrEmpty()) {
            val eligibleList = ArrayList<EMIOption>()
            for (option in paymentOptionList) {
                val emiOption = option as? EMIOption
                if (emiOption != null && emiOption.isEligible) {
                    eligibleList.add(emiOption)
                }
            }
            filterList = eligibleList
        }

        // A null, empty or all-ineligible response takes this branch. The API's own error message
        // is shown when it is non-empty; otherwise the standard not-eligible text is shown.
        if (filterList.isNullOrEmpty()) {
            emiSelected = false
            eligibilityFailed.value = true
            disableCardNumber.value = true
            emiIneligibleVisible.value = true
            phoneNumberVisible.value = true
            emiErrorMessage.value = apiResponse.errorMessage.takeIf { (it.length) > 0 } ?: run { application.getString(R.string.payu_emi_not_eligible_error) }
        } else {
            // On success the ineligible UI is cleared and emiOptionsLiveData is replaced with only
            // the eligible options.
            disableCardNumber.value = false
            emiIneligibleVisible.value = false
            phoneNumberVisible.value = false
            emiErrorMessage.value = null
            emiOptionsLiveData.value = ArrayList<PaymentOption>(filterList)
        }

        updateSubmitState(currentPaymentState)
    }


    /**
     * In CardnumTenureEligibility the card option is filled from this class's cardNumber; in every
     * other state the base class fills it. Nothing is sent when currentEmiOption is null.
     */
    fun submitCardDetails() {
        if (currentPaymentState != PaymentState.CardnumTenureEligibility) {
            super.fillCardOption(cardOption)
        } else {
            fillEmiCardOption(cardOption)
        }

        currentEmiOption?.let { emiOption ->
            emiOption.cardNumber = cardOption.cardNumber
            emiOption.cardBinInfo = cardOption.cardBinInfo
            emiOption.phoneNumber = phoneNumber.trim()


            // Only this state copies CVV and expiry. This matches setupInitialState, where only
            // this state sets hideCvvExpiry to false.
            if (currentPaymentState == PaymentState.CardMobileTenureEligibility) {
                emiOption.cvv = cardOption.cvv
                emiOption.expiryMonth = cardOption.expiryMonth
                emiOption.expiryYear = cardOption.expiryYear
            }

            // The PaymentModel carries the option and the current state, and a toolbar built from
            // additionalCharge is passed with it.
            val flowState = PaymentFlowState()
            flowState.paymentState = currentPaymentState
            SdkUiInitializer.apiLayer?.updatePaymentState(PaymentModel().also {
                it.paymentOption = emiOption
                it.paymentFlowState = flowState
            }, SnackbarHelper.buildToolbar(application, emiOption.additionalCharge, null))
        }
    }

    /**
     * Sets only the number and the payment type; other CardOption fields are left as they are.
     */
    fun fillEmiCardOption(cardOption: CardOption) {
        cardOption.cardNumber = cardNumber.trim()
        cardOption.paymentType = PaymentType.CARD
    }
}
