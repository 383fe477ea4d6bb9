package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.payu.base.models.CardBinInfo
import com.payu.base.models.CardOption
import com.payu.base.models.CardScheme
import com.payu.base.models.CardType
import com.payu.base.models.ErrorResponse
import com.payu.base.models.InternalConfig
import com.payu.base.models.SodexoCardOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils

/**
 * Card-entry form state. The first 6 digits (the BIN) drive scheme detection and the BIN lookup,
 * and every input change ends in updateSubmitState.
 */
class CardInputViewModel(application: Application) : BaseCardViewModel(application) {

    internal val cardIconId = MutableLiveData<Int>()
    internal val cvvInputLength = MutableLiveData<Int>()
    internal val cardType = MutableLiveData<CardType>()
    internal val bankDownStatus = MutableLiveData<Boolean>()
    internal val paymentStatus = MutableLiveData<Boolean>()
    internal val isInternationalCard = MutableLiveData<Boolean>() //Card from Any Category except Domestic
    internal val loadingState = MutableLiveData<Boolean>()
    internal var domesticOnly: Boolean = false
    internal val cardOption = CardOption()
    internal val sodexoCardOption = SodexoCardOption()
    internal var isInputEnabled: Boolean = true
    internal var isBinFetchPending: Boolean = true
    internal var pendingMessage: String? = null
    internal var isBankDown:Boolean = false
    internal val cardCategory = MutableLiveData<String>()
    internal val siParamsAvailable: MutableLiveData<Boolean?> = MutableLiveData()
    internal var paymentMode = ""
    internal var isCardNumberComplete = false
    internal var isSchemeChanged = true
    internal val isCardIconVisible = MutableLiveData<Boolean>()
    internal val isBinDetailsShown = MutableLiveData<Boolean>()
    val isSubmitEnabled = MutableLiveData<Boolean>()

    init {
        progressVisible.value = false
        cardNumberLabel.value = context.getString(R.string.payu_card_number)
        checkSiParamsAvailable()
    }

    override fun showProgressDialog(show: Boolean) {}
    override fun onError(errorResponse: ErrorResponse) {}

    fun updateSubmitState() {
        // Submit needs a valid, complete number, a valid CVV, no bank-down and no pending scheme
        // change. A null isInternationalCard (no BIN info yet) does not block it.
        val shouldEnable = isCardNumberOk() &&
                isCardValid &&
                isCvvOk() &&
                (!cardEnabledLive.value!! || cardEnabledFlag) &&
                ((isInternationalCard.value?.let {
                    domesticOnly || !it
                } ?: true) && !isBankDown
                        && isCardNumberComplete
                        && !isSchemeChanged)

        submitLiveData.value = shouldEnable
    }

    fun updatePaymentWithOffer(cardOption: CardOption) {
        if (null != InternalConfig.selectedOfferInfo?.offerMap && InternalConfig.selectedOfferInfo?.offerMap?.isNotEmpty() == true) {
            InternalConfig.selectedOfferInfo?.offerMap?.keys?.forEach {
                if (InternalConfig.selectedOfferInfo?.offerMap?.size!! > 1) {
                    cardOption.offerKey = "$it,"
                } else {
                    cardOption.offerKey = it
                }
            }
        }
        // Built after offerKey is set, so the offer key is part of the payment state sent to
        // apiLayer.
        val paymentModel = Utils.getPaymentModel(
            cardOption, null
        )
        SdkUiInitializer.apiLayer?.updatePaymentState(
            paymentModel,
            ViewUtils.getToolbar(
                context, additionalCharge.value
            )
        )
    }

    // region Card Number
    override fun onCardNumberChanged() {
        // Separators are removed ignoring case before any length or BIN check.
        val cardNumber = rawCardNumber.replace(cardSeparator, "", true)
        if (cardNumber.isNotEmpty()) {
            updateCardNumberInput(cardNumber)
        } else {
            cardNumberError.value = null
        }
        when {
            // Six or more digits form a BIN. A new BIN marks the scheme as changed. The same BIN
            // only re-checks the scheme against paymentMode.
            cardNumber.length > 5 -> {
                //reset flag on every bin input
                if (cardNumber.take(6) != lastBin) {
                    lastBin = cardNumber.take(6)
                    isSchemeChanged = true
                }else
                {
                  // True when the scheme fits the mode: a Sodexo card in "Sodexo" mode, or any
                  // other known card outside it. A null scheme never fits. In "Sodexo" mode it
                  // gets the Sodexo error, and elsewhere it only clears isCardValid.
                  val isChange = if (cardSchemeLiveData.value != null && ((cardSchemeLiveData.value == CardScheme.SODEXO && paymentMode == "Sodexo") || (cardSchemeLiveData.value != CardScheme.SODEXO && paymentMode != "Sodexo"))) {
                      true
                  } else {
                      false
                  }
                  if(!isChange){
                      isCardValid = false
                      if(cardSchemeLiveData.value == CardScheme.SODEXO && paymentMode != "Sodexo") {
                          cardNumberError.value =
                              context.getString(R.string.payu_card_not_supported_error_for_ccdc)
                      }else if(cardSchemeLiveData.value != CardScheme.SODEXO && paymentMode == "Sodexo")
                      {
                          cardNumberError.value =
                              context.getString(R.string.payu_card_not_supported_for_sodexo_payments)
                      }
                  }
                }

                // The pending message is shown only after the BIN fetch has finished, and never in
                // "EMI" mode.
                if (!pendingMessage.isNullOrEmpty() && !isBinFetchPending && paymentMode != "EMI") {
                    cardNumberError.value = pendingMessage
                }
            }
            else -> {
                // Below 6 digits all BIN state is reset. In "Sodexo" mode isCardNumberComplete and
                // isSchemeChanged are kept.
                isBinDetailsShown.value = false
                isCardValid = false
                isBinFetchPending = true
                //reset flag if less than 6 digit entered
                if (paymentMode != "Sodexo") {
                    isCardNumberComplete = false
                    isSchemeChanged = true
                }
                pendingMessage = null
                // Amex is known before 6 digits, so its icon shows early. lastBin holds the
                // shorter prefix, e.g. "37". At 6 digits take(6) differs from it, so the new-BIN
                // branch runs.
                if (Utils.isAmexCard(cardNumber)) {
                    lastBin = cardNumber
                    // Show the Amex card icon for Amex cards
                    val cardBinInfo = CardBinInfo()
                    cardBinInfo.cardScheme = CardScheme.AMEX
                    updateCardBinInfo(cardBinInfo)
                } else {
                    lastBin = null
                    this.bankInfo.value = null
                    isBankDown  = false
                    cardNumberError.value = null
                    updateCardBinInfo(null)
                }
            }
        }
        // Runs on every change, including the cleared and short-number paths.
        validateCardNumber()
    }

    override fun validateCardNumber() {
        val cardNumber = rawCardNumber.replace(cardSeparator, "", true)
        if (Utils.isValidNumberFormat(cardNumber) && Utils.isValidCardLength(
                cardSchemeLiveData.value,
                cardNumber.length
            )
        ) {
            // isBinFetchPending goes back to true whenever the number drops below 6 digits, so a
            // lookup can happen again for a re-entered BIN.
            if (Utils.luhn(cardNumber) && isBinFetchPending && cardNumberLengthOk && isInputEnabled) {
                if (showBinFeedback) {
                    cardNumberValidLiveData.value = true
                } else {
                    cardNumberError.value = null
                }
                isCardValid = true

                // The lookup asks for offer data only when offers exist and the cached BIN is not
                // used. BinLookupHandler receives the result.
                if (shouldFetchBin) {
                    loading.value = Event(true)
                    SdkUiInitializer.apiLayer?.fetchBinBaseDetails(
                        rawCardNumber.replace(cardSeparator, "", true),
                        null,
                        null,
                        null,
                        isOfferAvailable() && !useCachedBin,
                        BinLookupHandler(this)
                    )
                }
                // This flag is cleared on every invalid path below.
                InternalConfig.setPaymentOptionSelected(true)
                if(bankInfo.value==null){
                    cardNumberError.value = null
                }
            } else {
                isCardValid = false
                if (null != InternalConfig.selectedOfferInfo && InternalConfig.selectedOfferInfo?.isAutoApply == true) offerApplied.value =
                    Event(false)
                if(cardNumberError.value.isNullOrEmpty())
                    this.bankInfo.value = null
                InternalConfig.setPaymentOptionSelected(false)
                lastBin = null
                this.bankInfo.value = null
                isBankDown  = false
                cardNumberError.value = null
                updateCardBinInfo(null)
            }
        } else {
            if (null != InternalConfig.selectedOfferInfo && InternalConfig.selectedOfferInfo?.isAutoApply == true) offerApplied.value =
                Event(false)
            isCardValid = false
            InternalConfig.setPaymentOptionSelected(false)
            lastBin = null
            this.bankInfo.value = null
            isBankDown = false
            cardNumberError.value = null
            selectedPaymentInfo = null
            updateCardBinInfo(null)
        }
        // Whenever no card error is showing, bankDownStatus is republished from isBankDown.
        if(cardNumberError.value.isNullOrEmpty())
        {
            this.bankInfo.value=null
            bankDownStatus.value = isBankDown
        }

        updateSubmitState()
    }

    /**
     * Passing null resets the icon, CVV length, type, category and charges to their no-scheme
     * values.
     */
    override fun updateCardBinInfo(cardBinInfo: CardBinInfo?) {
        cardOption.cardBinInfo = cardBinInfo
        cardSchemeLiveData.value = cardBinInfo?.cardScheme
        cardIconId.value = Utils.getCardIconId(cardBinInfo?.cardScheme)
        cvvInputLength.value = Utils.getCvvInputLength(cardBinInfo?.cardScheme)
        cardType.value = cardBinInfo?.cardType
        // Updated only in "Cards" mode. Null info counts as not international.
        if (paymentMode == "Cards") {
            isInternationalCard.value =
                cardBinInfo != null && !cardBinInfo.isDomestic
        }
        // Charges come from the BIN info only while cardEnabledLive is false.
        if (cardEnabledLive.value == false) {
            additionalCharge.value = cardBinInfo?.additionalCharge
            gstCharges.value =
                Pair(cardBinInfo?.gstPercentageValue, cardBinInfo?.gstFlatValue)
        }
        bankDownStatus.value = cardBinInfo?.isBankDown
        cardCategory.value = cardBinInfo?.cardCategory
        // CVV length depends on the scheme, so an already entered CVV is re-validated against the
        // new scheme.
        if (cvvInput.isNotEmpty()) {
            //do only if cvv is already entered
            isCvvValid = if ((cvvInput.isNotEmpty() && Utils.isValidCvvLength(cardSchemeLiveData.value, cvvInput.length))
                || (cvvInput.isEmpty() && Utils.isCvvLessCard(cardSchemeLiveData.value))
            )
                true
            else
                false
            if (isCvvValid) {
                cvvErrorLiveData.value = null
            } else {
                cvvErrorLiveData.value = context.getString(R.string.payu_cvv_error)
            }
            updateSubmitState()
        }
        // Outside "Sodexo" mode every BIN update marks the scheme as changed. This keeps submit
        // disabled while isSchemeChanged stays true.
        if (paymentMode != "Sodexo")
            isSchemeChanged = true
    }
    // endregion

    fun checkSiParamsAvailable() {
        // This is false both when SI params are absent and when apiLayer is null.
        siParamsAvailable.value = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams != null
    }

    // region Expiry Date & CVV
    override fun onExpiryInputChanged() {
        handleExpiryInputChanged()
        updateSubmitState()
    }

    override fun validateCvvAndExpiry() {
        if (!expiryValid) {
            expiryError.value = context.getString(R.string.payu_invalid_expiry)
        }

        if(!isCardValid)
            resetSubmitStatus()

        // && binds tighter than ||. The CVV is valid if it passes the scheme check, or if it is
        // empty for a CVV-less scheme.
        isCvvValid = Utils.isValidCvv(cvvInput, cardSchemeLiveData.value) || cvvInput.length == 0 && Utils.isCvvLessCard(
            cardSchemeLiveData.value)

        // A required CVV is signalled through cvvVerified. Otherwise any CVV error is cleared.
        if (cvvRequired) {
            cvvVerified.value = true
        } else {
            cvvErrorLiveData.value = null
        }
        updateSubmitState()
    }
}
