/*
 * Holds the card entry form state for card, Sodexo and EMI modes, turning each number, expiry or
 * CVV edit into validity flags, errors and LiveData the view observes. Number edits go through
 * onCardNumberChanged, which tracks the six-digit BIN in lastCardBin and then calls
 * updateCardValidity. There, a number with a valid format, a length that fits the scheme and a
 * passing Luhn check starts a BIN lookup, and BinLookupHandler receives its result.
 * updateCardScheme pushes a BIN result's icon, CVV length, charges and category into LiveData.
 * Each edit handler finishes in updateSubmitState, and proceedPayment copies the input into a card
 * option and hands it, with any selected offer keys, to the api layer.
 */
package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.payu.base.models.BinBaseDetails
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

class CardInputViewModel(application: Application) : EmiViewModel(application, null) {

    internal val cardIconId = MutableLiveData<Int>()
    internal val cvvInputLength = MutableLiveData<Int>()
    internal val cardTypeLiveData = MutableLiveData<CardType>()
    internal val bankDownStatus = MutableLiveData<Boolean>()
    internal val isInternationalCard = MutableLiveData<Boolean>() //Card from Any Category except Domestic
    internal val loadingState = MutableLiveData<Boolean>()
    /**
     * When true, an international card no longer blocks submission in updateSubmitState.
     */
    internal var domesticOnly: Boolean = false
    internal val sodexoCardOption = SodexoCardOption()
    internal var isInputEnabled: Boolean = true
    /**
     * Must be true for updateCardValidity to mark a number valid; it is reset to true whenever
     * fewer than six digits remain.
     */
    internal var isBinFetchPending: Boolean = true
    /**
     * Shown as the number error once six or more digits are typed, no BIN fetch is pending and the
     * mode is not "EMI"; cleared below six digits.
     */
    internal var pendingMessage: String? = null
    internal var isBankDown:Boolean = false
    internal val cardCategory = MutableLiveData<String>()
    internal val siParamsAvailable: MutableLiveData<Boolean?> = MutableLiveData()
    /**
     * Compared below with "Cards", "Sodexo" and "EMI" to pick mode-specific rules.
     */
    internal var paymentMode = ""
    internal var isCardNumberComplete = false
    /**
     * While true, submit stays disabled; a new BIN or, outside Sodexo mode, any scheme update sets
     * it.
     */
    internal var isSchemeChanged = true
    internal val isCardIconVisible = MutableLiveData<Boolean>()
    internal val isBinDetailsShown = MutableLiveData<Boolean>()
    val isSubmitEnabled = MutableLiveData<Boolean>()
    internal val binDetailsLiveData = MutableLiveData<BinBaseDetails?>()
    // Set on every card number edit; BinLookupHandler clears it after a lookup.
    internal var shouldFetchBin = false

    init {
        // Set before any updateSubmitState call, which reads this value with !!, and it makes
        // updateCardScheme take charges from BIN info.
        showEmiTenureLayout.value = false
        titleText.value = appContext.getString(R.string.payu_card_number)
        checkSiParamsAvailable()
    }

    override fun showProgressDialog(show: Boolean) {}
    override fun onError(errorResponse: ErrorResponse) {}

    fun updateSubmitState() {
        // Submit needs valid or hidden expiry and CVV, a valid and complete number, a chosen
        // tenure if the tenure layout shows, a domestic card unless domesticOnly is set or the
        // flag is still unknown, no bank-down and no pending scheme change.
        val shouldEnable = isExpiryValidOrHidden() &&
                cardNumberValid &&
                isCvvValidOrHidden() &&
                (!showEmiTenureLayout.value!! || emiSelected) &&
                ((isInternationalCard.value?.let {
                    domesticOnly || !it
                } ?: true) && !isBankDown
                        && isCardNumberComplete
                        && !isSchemeChanged)

        isSubmitEnabled.value = shouldEnable
    }

    fun updatePaymentWithOffer(cardOption: CardOption) {
        // One key becomes offerKey as is; with several keys each gets a trailing comma and the
        // last is removed, e.g. keys A and B give "A,B". Without an offer map offerKey is left
        // unchanged.
        if (null != InternalConfig.selectedOfferInfo?.offerMap && InternalConfig.selectedOfferInfo?.offerMap?.isNotEmpty() == true) {
            var offerKeys = ""
            InternalConfig.selectedOfferInfo?.offerMap?.keys?.forEach {
                if (InternalConfig.selectedOfferInfo?.offerMap?.size!! > 1) {
                    offerKeys += "$it,"
                } else {
                    offerKeys = "$it"
                }
            }
            cardOption.offerKey = offerKeys.removeSuffix(",")
        }
        // The payment model goes to the api layer with a toolbar built from the current additional
        // charge.
        val paymentModel = Utils.getPaymentModel(
            cardOption, null
        )
        SdkUiInitializer.apiLayer?.updatePaymentState(
            paymentModel,
            ViewUtils.getToolbar(
                appContext, additionalChargeLiveData.value
            )
        )
    }

    /**
     * Pays the entered card: as the selected EMI tenure when one was chosen, otherwise as a card
     * option (a Sodexo card option in "Sodexo" mode) with the name and save choice set on cardOption.
     */
    override fun proceedPayment() {
        if (emiSelected && currentEmiOption != null) return super.proceedPayment()
        val option: CardOption = if (paymentMode == "Sodexo") sodexoCardOption else cardOption
        option.cardNumber = cardNumberInput.replace(whitespace, "", true)
        option.expiryMonth = expiryMonth
        option.expiryYear = expiryYear
        option.cvv = cvvInput
        // For cardOption these lines reassign its own values; for the Sodexo option they copy the
        // payer's name and save choice over.
        option.nameOnCard = cardOption.nameOnCard
        option.shouldSaveCard = cardOption.shouldSaveCard
        updatePaymentWithOffer(option)
    }

    // region Card Number
    override fun onCardNumberChanged() {
        // Every edit marks the BIN for lookup; updateCardValidity starts one only while this is
        // set.
        shouldFetchBin = true
        val cardNumber = cardNumberInput.replace(whitespace, "", true)
        // An empty number clears the error instead of checking EMI support.
        if (cardNumber.isNotEmpty()) {
            checkCardSupportedForEmi(cardNumber)
        } else {
            cardNumberError.value = null
        }
        when {
            cardNumber.length > 5 -> {
                //reset flag on every bin input
                if (cardNumber.take(6) != lastCardBin) {
                    // Only the first appearance of a BIN is recorded here; typing a seventh digit
                    // keeps take(6) equal to lastCardBin, so the else branch checks the scheme
                    // against paymentMode instead.
                    lastCardBin = cardNumber.take(6)
                    isSchemeChanged = true
                }else
                {
                  // True when the scheme fits the mode: a Sodexo card in "Sodexo" mode, or any
                  // other known card outside it. A null scheme never fits. In "Sodexo" mode it
                  // gets the Sodexo error, and elsewhere it only clears cardNumberValid.
                  val isChange = if (cardScheme.value != null && ((cardScheme.value == CardScheme.SODEXO && paymentMode == "Sodexo") || (cardScheme.value != CardScheme.SODEXO && paymentMode != "Sodexo"))) {
                      true
                  } else {
                      false
                  }
                  if(!isChange){
                      cardNumberValid = false
                      if(cardScheme.value == CardScheme.SODEXO && paymentMode != "Sodexo") {
                          cardNumberError.value =
                              appContext.getString(R.string.payu_card_not_supported_error_for_ccdc)
                      }else if(cardScheme.value != CardScheme.SODEXO && paymentMode == "Sodexo")
                      {
                          cardNumberError.value =
                              appContext.getString(R.string.payu_card_not_supported_for_sodexo_payments)
                      }
                  }
                }

                // Runs after the checks above, so it replaces any error they set.
                if (!pendingMessage.isNullOrEmpty() && !isBinFetchPending && paymentMode != "EMI") {
                    cardNumberError.value = pendingMessage
                }
            }
            else -> {
                // Below six digits all BIN-derived state is reset so the next complete BIN is
                // treated as new.
                isBinDetailsShown.value = false
                cardNumberValid = false
                isBinFetchPending = true
                //reset flag if less than 6 digit entered
                if (paymentMode != "Sodexo") {
                    isCardNumberComplete = false
                    isSchemeChanged = true
                }
                pendingMessage = null
                // Amex is known before 6 digits, so its icon shows early. lastCardBin holds the
                // shorter prefix, e.g. "37". At 6 digits take(6) differs from it, so the new-BIN
                // branch runs.
                if (Utils.isAmexCard(cardNumber)) {
                    lastCardBin = cardNumber
                    // Show the Amex card icon for Amex cards
                    val cardBinInfo = CardBinInfo()
                    cardBinInfo.cardScheme = CardScheme.AMEX
                    updateCardScheme(cardBinInfo)
                } else {
                    lastCardBin = null
                    this.offerAppliedText.value = null
                    isBankDown  = false
                    cardNumberError.value = null
                    updateCardScheme(null)
                }
            }
        }
        // Runs after both branches so validity and submit state follow every edit.
        updateCardValidity()
    }

    override fun updateCardValidity() {
        val cardNumber = cardNumberInput.replace(whitespace, "", true)
        if (Utils.isValidNumberFormat(cardNumber) && Utils.isValidCardLength(
                cardScheme.value,
                cardNumber.length
            )
        ) {
            // All four must hold; any failure here clears the offer text, bank-down flag, error
            // and scheme, and sets lastCardBin to null.
            if (Utils.luhn(cardNumber) && isBinFetchPending && cardSupportedForEmi && isInputEnabled) {
                // While the field is focused, validity is signalled through cardNumberFocusError
                // and the existing error is left as it is.
                if (cardNumberFocused) {
                    cardNumberFocusError.value = true
                } else {
                    cardNumberError.value = null
                }
                cardNumberValid = true

                // Later validations without a new edit skip the lookup.
                if (shouldFetchBin) {
                    loading.value = Event(true)
                    // Offer data is requested only when offers are available and the cached BIN is
                    // not in use.
                    SdkUiInitializer.apiLayer?.fetchBinBaseDetails(
                        cardNumberInput.replace(whitespace, "", true),
                        null,
                        null,
                        null,
                        isOfferAvailable() && !useCachedBin,
                        BinLookupHandler(this)
                    )
                }
                InternalConfig.setPaymentOptionSelected(true)
                if(offerAppliedText.value==null){
                    cardNumberError.value = null
                }
            } else {
                cardNumberValid = false
                // A failed check withdraws an auto-applied offer with a false offerApplied event.
                if (null != InternalConfig.selectedOfferInfo && InternalConfig.selectedOfferInfo?.isAutoApply == true) offerApplied.value =
                    Event(false)
                if(cardNumberError.value.isNullOrEmpty())
                    this.offerAppliedText.value = null
                InternalConfig.setPaymentOptionSelected(false)
                lastCardBin = null
                this.offerAppliedText.value = null
                isBankDown  = false
                cardNumberError.value = null
                updateCardScheme(null)
            }
        } else {
            if (null != InternalConfig.selectedOfferInfo && InternalConfig.selectedOfferInfo?.isAutoApply == true) offerApplied.value =
                Event(false)
            cardNumberValid = false
            InternalConfig.setPaymentOptionSelected(false)
            lastCardBin = null
            this.offerAppliedText.value = null
            isBankDown = false
            cardNumberError.value = null
            // Only a format or length failure also clears cardType.
            cardType = null
            updateCardScheme(null)
        }
        // This replaces the bankDownStatus set by updateCardScheme with the view model's own
        // isBankDown flag.
        if(cardNumberError.value.isNullOrEmpty())
        {
            this.offerAppliedText.value=null
            bankDownStatus.value = isBankDown
        }

        // Every validation ends by recomputing whether submit is enabled.
        updateSubmitState()
    }

    override fun updateCardScheme(cardBinInfo: CardBinInfo?) {
        // Passing null clears the scheme, card type, category and bank-down status in one call.
        cardOption.cardBinInfo = cardBinInfo
        cardScheme.value = cardBinInfo?.cardScheme
        cardIconId.value = Utils.getCardIconId(cardBinInfo?.cardScheme)
        cvvInputLength.value = Utils.getCvvInputLength(cardBinInfo?.cardScheme)
        cardTypeLiveData.value = cardBinInfo?.cardType
        // The international flag is only kept in "Cards" mode; a null BIN counts as domestic
        // there, so clearing the number sets it to false.
        if (paymentMode == "Cards") {
            isInternationalCard.value =
                cardBinInfo != null && !cardBinInfo.isDomestic
        }
        // Charges come from the BIN info only while showEmiTenureLayout is false.
        if (showEmiTenureLayout.value == false) {
            additionalChargeLiveData.value = cardBinInfo?.additionalCharge
            gstCharges.value =
                Pair(cardBinInfo?.gstPercentageValue, cardBinInfo?.gstFlatValue)
        }
        bankDownStatus.value = cardBinInfo?.isBankDown
        cardCategory.value = cardBinInfo?.cardCategory
        // A CVV typed before the scheme was known is judged again against the new scheme's length.
        if (cvvInput.isNotEmpty()) {
            //do only if cvv is already entered
            cvvValid = if ((cvvInput.isNotEmpty() && Utils.isValidCvvLength(cardScheme.value, cvvInput.length))
                || (cvvInput.isEmpty() && Utils.isCvvLessCard(cardScheme.value))
            )
                true
            else
                false
            if (cvvValid) {
                cvvError.value = null
            } else {
                cvvError.value = appContext.getString(R.string.payu_cvv_error)
            }
            updateSubmitState()
        }
        // Outside Sodexo mode every scheme update keeps submit disabled through isSchemeChanged.
        if (paymentMode != "Sodexo")
            isSchemeChanged = true
    }
    // endregion

    fun checkSiParamsAvailable() {
        // False when the api layer, its payment params or the SI params are missing.
        siParamsAvailable.value = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams != null
    }

    // region Expiry Date & CVV
    override fun onExpiryChanged() {
        // Expiry edits revalidate only expiry and the submit state.
        validateExpiry()
        updateSubmitState()
    }

    override fun onCvvChanged() {
        // A CVV edit also surfaces an invalid expiry and revalidates the number if it is not yet
        // valid.
        if (!expiryValid) {
            expiryError.value = appContext.getString(R.string.payu_invalid_expiry)
        }

        if(!cardNumberValid)
            validateCardNumber()

        // An empty CVV counts as valid only for a CVV-less scheme.
        cvvValid = Utils.isValidCvv(cvvInput, cardScheme.value) || cvvInput.length == 0 && Utils.isCvvLessCard(
            cardScheme.value)

        // A required CVV is signalled through cvvFocusError. Otherwise any CVV error is cleared.
        if (cvvFocused) {
            cvvFocusError.value = true
        } else {
            cvvError.value = null
        }
        updateSubmitState()
    }
}
