/*
 * Runs a card-entry form. onCardNumberChanged, onCvvChanged and onExpiryChanged re-run validation,
 * and a number that passes the format, length and Luhn checks starts an asynchronous BIN lookup.
 * The lookup's callback fills cardOption and sodexoCardOption, sets scheme, EMI and SI
 * eligibility, and may reject the card for the current paymentMode. Results are published through
 * MutableLiveData fields inherited from CardEmiViewModel and declared here, and updateSubmitState
 * folds the shared flags (binValid, cardNumberIncomplete, isOfferApplied, domesticOnly and others)
 * into payEnabled. onCardNumberChanged records the six-digit prefix in lastBin before calling
 * updateCardValidity, and applyOfferKey hands the filled card option to the API layer.
 */
package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.payu.base.models.CardBinInfo
import com.payu.base.models.CardOption
import com.payu.base.models.CardScheme
import com.payu.base.models.CardType
import com.payu.base.models.EMIOption
import com.payu.base.models.ErrorResponse
import com.payu.base.models.InternalConfig
import com.payu.base.models.PayUSIParams
import com.payu.base.models.PaymentOption
import com.payu.base.models.SodexoCardOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils

/**
 * Passes null as the second constructor argument of CardEmiViewModel; the card number, CVV and
 * expiry input it validates are held by that base class.
 */
class CardInputViewModel(application: Application) :
    CardEmiViewModel(application, null) {

    val cardIconId = MutableLiveData<Int>()
    val cvvLength = MutableLiveData<Int>()
    val cardType = MutableLiveData<CardType?>()
    val bankDown = MutableLiveData<Boolean?>()
    val observableState = MutableLiveData<Any?>()
    val nonDomestic = MutableLiveData<Boolean>()
    val observableFlag = MutableLiveData<Any?>()
    /**
     * Read by updateSubmitState only when nonDomestic is true; a non-domestic card then leaves pay
     * enabled only if this is true.
     */
    var domesticOnly = false
    /**
     * Filled from the BIN lookup with bin info, bank code and fee combinations, then given an
     * offer key by applyOfferKey before being sent to the API layer.
     */
    val cardOption = CardOption()
    val sodexoCardOption = SodexoCardOption()
    /**
     * Set false by the BIN callback when SI params exist but the bin info lacks SI support; while
     * false, updateCardValidity treats the number as invalid.
     */
    var isCardAccepted = true
    /**
     * False while the last BIN lookup returned a bank message outside EMI mode; bankMessage then
     * holds that text so onCardNumberChanged can show it again.
     */
    var noBankMessage = true
    var bankMessage: String? = null
    var isOfferApplied = false
    val cardCategory = MutableLiveData<String?>()
    val siSupported = MutableLiveData<Boolean>()
    /**
     * Compared only against the literals "Cards", "EMI" and "Sodexo"; it decides which scheme,
     * bank-message and EMI rules the BIN callback applies.
     */
    var paymentMode: String? = ""
    /**
     * True only after a lookup returned bin info for at least six digits; reset below six digits
     * unless paymentMode is "Sodexo".
     */
    var binValid = false
    /**
     * Set true on a new six-digit prefix or when updateCardScheme runs outside Sodexo mode, and
     * cleared only by the BIN callback's accepting branch, so pay stays disabled until a lookup
     * accepts the card.
     */
    var cardNumberIncomplete = true
    val observableValue = MutableLiveData<Any?>()
    /**
     * True only when a "Cards" lookup returns eligible EMI tenures and the transaction is not SI.
     */
    val emiSelectable = MutableLiveData<Boolean>()
    val observableEvent = MutableLiveData<Any?>()


    /**
     * emiOptionsState must be non-null before updateSubmitState runs, since it is read with !!
     * there.
     */
    init {
        emiOptionsState.value = false
        cardNumberLabel.value = application.getString(R.string.payu_card_number)
        loadSiSupport()
    }


    /**
     * Example: with every other check passing but nonDomestic true and domesticOnly false,
     * payEnabled becomes false; with nonDomestic null or false that clause is true.
     */
    fun updateSubmitState() {
        payEnabled.value =
            isCvvValid() &&
                    cardNumberValid &&
                    isExpiryValid() &&
                    (if (emiOptionsState.value!!) emiSelected else true) &&
                    (if ((nonDomestic.value != null)) {
                        if (nonDomestic.value!!) {
                            domesticOnly
                        } else true
                    } else true) &&
                    !isOfferApplied && binValid && !cardNumberIncomplete

    }

    override fun updateCardValidity() {
        // Spaces are removed before the format, length and Luhn checks, so "4111 1111" is tested
        // as "41111111".
        val strippedCardNumber = cardNumber.replace(space, "", true)
        if (Utils.isValidNumberFormat(strippedCardNumber) &&
            Utils.isValidCardLength(
                cardScheme.value,
                strippedCardNumber.length
            )
        ) {
            // Beyond Luhn, a pending bank message, an unsupported card or an SI rejection from an
            // earlier lookup each keep the number invalid.
            if (Utils.luhn(strippedCardNumber) && noBankMessage && cardSupported && isCardAccepted) {
                // While the field has focus only cardFocused is raised; the error is cleared only
                // when focus is elsewhere.
                if (cardNumberFocused)
                    cardFocused.value = true
                else
                    cardNumberError.value = null
                cardNumberValid = true
                // The lookup runs only when cardDirty is set; the callback clears it, so later
                // validations skip the fetch until cardDirty is set again.
                if (cardDirty) {
                    loaderState.value = Event(true)
                    // The last argument asks for offer data only when offers exist and the BIN was
                    // not already fetched. The callback writes LiveData.value, which Android
                    // permits only on the main thread.
                    SdkUiInitializer.apiLayer?.fetchBinBaseDetails(
                        cardNumber.replace(space, "", true),
                        null,
                        null,
                        null,
                        isOfferAvailable() && !binFetched
                    ) {
                        // Reset first so the next edit can trigger a fresh lookup; the loader is
                        // hidden whether or not bin info came back.
                        binFetched = false
                        cardDirty = false
                        loaderState.value = Event(false)
                        // Re-read from cardNumber at callback time, so it reflects edits made
                        // while the request was in flight.
                        val number = cardNumber.replace(space.toString(), "", true)
                        cardOption.cardBinInfo = it?.cardBinInfo
                        cardOption.bankCode = it?.cardBinInfo?.bankCode
                        sodexoCardOption.cardBinInfo = it?.cardBinInfo
                        // With SI params present, a card whose bin info lacks SI support is
                        // flagged unacceptable, which sends the next updateCardValidity to its
                        // invalid branch.
                        val payUSIParams : PayUSIParams? =
                            SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams
                        if(payUSIParams != null) {
                            if ((it?.cardBinInfo != null && it.cardBinInfo!!.isSiSupported)) {
                                isCardAccepted = true
                            } else {
                                cardNumberError.value = application.getString(R.string.payu_card_not_supported_error)
                                isCardAccepted = false
                            }
                        }
                        // A null result or fewer than six digits falls to the else branch, which
                        // drops the BIN and scheme.
                        if (it?.cardBinInfo != null && number.length >= 6) {
                            binValid = true
                            lastBin = number.take(6)
                            it.cardBinInfo!!.binNumber = lastBin
                            // updateCardScheme resets cardNumberIncomplete to true outside Sodexo
                            // mode, so the branches below must run after it for the clear in the
                            // accepting branch to stick.
                            updateCardScheme(it.cardBinInfo)


                            // && binds tighter than ||, so this rejects a null scheme, a
                            // non-Sodexo card in "Sodexo" mode, or a Sodexo card in any other
                            // mode; a null scheme sets no message.
                            if (cardScheme.value == null || cardScheme.value != CardScheme.SODEXO && paymentMode == "Sodexo" || (cardScheme.value == CardScheme.SODEXO) && (paymentMode != "Sodexo")) {
                                cardNumberValid = false
                                if(cardScheme.value == CardScheme.SODEXO && paymentMode != "Sodexo")  {
                                    cardNumberError.value = application.getString(R.string.payu_card_not_supported_error_for_ccdc)
                                    } else if(cardScheme.value != CardScheme.SODEXO && paymentMode == "Sodexo"){
                                    cardNumberError.value = application.getString(R.string.payu_card_not_supported_for_sodexo_payments)
                                }
                            } else if (it.cardBinInfo!!.message != null && paymentMode != "EMI") {
                                cardNumberValid = false
                                bankMessage = it.cardBinInfo!!.message
                                cardNumberError.value = it.cardBinInfo!!.message
                                noBankMessage = false
                                cardNumberIncomplete = true
                            } else {
                                noBankMessage = true
                                bankMessage = null
                                cardNumberIncomplete = false
                            }

                            // EMI tenures are offered only in "Cards" mode; if the filtered tenure
                            // list is empty, emiSelectable is left unchanged.
                            if (it.cardBinInfo!!.emiOption != null && paymentMode == "Cards") {
                                val eligibleEmiList: ArrayList<PaymentOption>? =
                                    Utils.getEligibleEmiTenuresList(it.cardBinInfo!!.emiOption?.optionList)
                                if (!eligibleEmiList.isNullOrEmpty()) {
                                    emiSelectable.value = !Utils.isSiTxn()
                                    saveCardToggle.value = true
                                    // emiList is replaced on each response while emiOptions is
                                    // only appended to here; both receive clones of the EMIOption
                                    // entries, and entries that are not EMIOption are skipped.
                                    emiList = arrayListOf()
                                    for (emi in eligibleEmiList) {
                                        val emiOption: EMIOption? = (emi as? EMIOption)?.clone() as? EMIOption
                                        if (emiOption != null) {
                                            emiOptions.add(emiOption)
                                        }
                                        if (emiOption != null) {
                                            emiList?.add(emiOption)
                                        }
                                    }

                                    // filteredOptions gets the eligible list itself, not the
                                    // clones.
                                    filteredOptions.value = eligibleEmiList
                                    tenureEnabled.value = false
                                }

                            } else {
                                emiSelectable.value = false
                            }
                        } else {
                            // Clearing lastBin lets the next six-digit prefix count as new in
                            // onCardNumberChanged, since null never equals a prefix.
                            it?.cardBinInfo?.emiOption = null
                            lastBin = null
                            // In "Sodexo" mode binValid and cardNumberIncomplete keep their
                            // previous values.
                            if (paymentMode != "Sodexo") {
                                binValid = false
                                cardNumberIncomplete = true
                            }
                            cardNumberValid = false
                            updateCardScheme(null)
                        }
                        // Needed because the callback arrives after the synchronous
                        // updateSubmitState at the end of updateCardValidity.
                        updateSubmitState()
                        cardOption.feeCombinations = it?.feeCombinations
                        cardOption.feeCombinationsSI = it?.feeCombinationsSi
                        // Read from cardOption, which updateCardScheme has just set, so it is null
                        // when no bin info came back.
                        selectedCardType = cardOption.cardBinInfo?.cardType
                        applyOffer(it?.selectedOfferInfo)
                        emiSelectionLive.value = it
                    }
                }
                // Set as soon as the number passes the local checks, before the lookup returns.
                InternalConfig.paymentOptionSelected = true
                if (offerAppliedText.value == null) {
                    cardNumberError.value = null
                }
            } else {
                // Failed Luhn or an earlier rejection: any auto-applied offer is withdrawn and the
                // BIN, offer and scheme state are cleared.
                cardNumberValid = false
                if (InternalConfig.selectedOfferInfo?.isAutoApply == true) {
                    offerApplied.value = Event(false)
                }
                if (cardNumberError.value.isNullOrEmpty())
                    offerAppliedText.value = null
                InternalConfig.paymentOptionSelected = false
                lastBin = null
                offerAppliedText.value = null
                isOfferApplied = false
                cardNumberError.value = null
                updateCardScheme(null)
            }
        } else {
            // Wrong format or length for the current scheme: the same reset as above, also
            // dropping selectedCardType.
            if (InternalConfig.selectedOfferInfo?.isAutoApply == true) {
                offerApplied.value = Event(false)
            }
            cardNumberValid = false
            InternalConfig.paymentOptionSelected = false
            lastBin = null
            offerAppliedText.value = null
            isOfferApplied = false
            cardNumberError.value = null
            selectedCardType = null
            updateCardScheme(null)
        }
        // Runs on every path; when no error is shown, offer text is cleared and bankDown mirrors
        // isOfferApplied, replacing any value updateCardScheme set earlier in this call.
        if (cardNumberError.value.isNullOrEmpty()) {
            offerAppliedText.value = null
            bankDown.value = isOfferApplied
        }
        updateSubmitState()
    }

    /**
     * Called with null to clear: icon, CVV length, card type and category reset, and an entered
     * CVV is re-checked against the new scheme.
     */
    override fun updateCardScheme(info: CardBinInfo?) {
        cardOption.cardBinInfo = info
        cardScheme.value = info?.cardScheme
        cardIconId.value = Utils.getCardIconId(info?.cardScheme)
        cvvLength.value = Utils.getCvvInputLength(info?.cardScheme)
        cardType.value = info?.cardType
        // nonDomestic is only updated in "Cards" mode, so in other modes it keeps its last value.
        if (paymentMode == "Cards")
            nonDomestic.value = info != null && !info.isDomestic
        // Charges and GST come from bin info only while EMI options are hidden.
        if (emiOptionsState.value == false) {
            additionalCharge.value = info?.additionalCharge
            gstPair.value = Pair(info?.gstPercentageValue, info?.gstFlatValue)
        }
        bankDown.value = info?.isBankDown
        cardCategory.value = info?.cardCategory
        // Re-validation happens only when CVV text exists; an empty CVV keeps its validity until
        // onCvvChanged.
        if (cvvInput.isNotEmpty()) {
            cvvValid = (cvvInput.isNotEmpty()) && Utils.isValidCvvLength(
                cardScheme.value,
                cvvInput.length
            ) || (cvvInput.isEmpty() && Utils.isCvvLessCard(cardScheme.value))

            if (cvvValid) {
                cvvError.value = null
            } else {
                cvvError.value = application.getString(R.string.payu_cvv_error)
            }
            updateSubmitState()
        }
        // Setting or clearing the scheme marks the number incomplete again outside Sodexo mode.
        if (paymentMode != "Sodexo") {
            cardNumberIncomplete = true
        }

    }


    /**
     * Also surfaces the expiry error and re-validates the card number when either is still invalid
     * as the CVV is typed.
     */
    override fun onCvvChanged() {
        if (!expiryValid)
            expiryError.value = application.getString(R.string.payu_invalid_expiry)
        if (!cardNumberValid)
            validateCardNumber()
        // The CVV fails only when Utils.isValidCvv rejects it and it is either non-empty or the
        // scheme requires a CVV; an empty CVV on a CVV-less scheme is therefore valid.
        val cvvCondition =
            if (!Utils.isValidCvv(cvvInput, cardScheme.value) &&
                (cvvInput.isNotEmpty() || !Utils.isCvvLessCard(cardScheme.value))
            ) false
            else true
        cvvValid = cvvCondition

        // While focused, cvvRequired is set to true; otherwise the CVV error is cleared.
        if (cvvFocused)
            cvvRequired.value = true
        else
            cvvError.value = null
        updateSubmitState()
    }

    /**
     * Does the prefix bookkeeping first, then updateCardValidity, which relies on the lastBin and
     * cardNumberIncomplete values set here.
     */
    override fun onCardNumberChanged() {
        val number = cardNumber.replace(space, "", true)
        if (number.isNotEmpty())
            validateEmiSupport(number)
        else
            cardNumberError.value = null
        // Six or more digits: a changed first six marks the number incomplete pending a lookup,
        // while an unchanged prefix re-applies the scheme and mode check.
        if (number.length > 5) {

            if(number.take(6) != lastBin) {
                lastBin = number.take(6)
                cardNumberIncomplete = true
            }else if (cardScheme.value == null || !((cardScheme.value == CardScheme.SODEXO  && paymentMode == "Sodexo") || (cardScheme.value != CardScheme.SODEXO) && (paymentMode != "Sodexo"))) {
                cardNumberValid = false
                if(cardScheme.value == CardScheme.SODEXO && paymentMode != "Sodexo") {
                    cardNumberError.value = application.getString(R.string.payu_card_not_supported_error_for_ccdc)
                } else if(cardScheme.value != CardScheme.SODEXO && paymentMode == "Sodexo"){
                    cardNumberError.value = application.getString(R.string.payu_card_not_supported_for_sodexo_payments)
                }
            }

            // A bank message from the lookup for this prefix is shown again after each edit,
            // outside "EMI" mode.
            if (!bankMessage.isNullOrEmpty() && !noBankMessage && paymentMode != "EMI"
            ) {
                cardNumberError.value = bankMessage
            }
        } else {
            // Fewer than six digits: every BIN-derived flag is reset.
            emiSelectable.value = false
            cardNumberValid = false
            noBankMessage = true
            if (paymentMode != "Sodexo") {
                binValid = false
                cardNumberIncomplete = true
            }
            bankMessage = null

            // An Amex prefix gets a CardBinInfo holding only the AMEX scheme, so the icon and CVV
            // length switch before six digits exist; lastBin then holds the partial number.
            if (Utils.isAmexCard(number)) {
                lastBin = number

                val info = CardBinInfo().apply {
                    cardScheme = CardScheme.AMEX
                }

                updateCardScheme(info)
            } else {
                lastBin = null
                offerAppliedText.value = null
                isOfferApplied = false
                cardNumberError.value = null
                updateCardScheme(null)
            }

        }
        // Always ends in updateCardValidity, which may start a BIN lookup.
        updateCardValidity()
    }

    /**
     * Expiry changes leave card state alone; only the submit state is recomputed.
     */
    override fun onExpiryChanged() {
        validateExpiry()
        updateSubmitState()
    }

    /**
     * SI support here means only that SI params were given to the API layer; called from init.
     */
    fun loadSiSupport(){
        siSupported.value = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams != null
    }


    /**
     * With one offer the key is that entry; with several, all keys are joined by commas, so keys A
     * and B give "A,B". An empty or missing map leaves offerKey untouched, and the payment state
     * is sent either way.
     */
    fun applyOfferKey(cardOption: CardOption) {
        if (InternalConfig.selectedOfferInfo?.offerMap?.isNotEmpty() == true) {
            val offerMapSet = InternalConfig.selectedOfferInfo?.offerMap?.keys
            for (offerKey in offerMapSet!!) {
                if (InternalConfig.selectedOfferInfo?.offerMap?.size!! > 1) {
                    cardOption.offerKey = offerMapSet.joinToString(",")
                } else {
                    cardOption.offerKey = offerKey
                }
            }
        }
        SdkUiInitializer.apiLayer?.updatePaymentState(
            Utils.getPaymentModel(cardOption, null),
            ViewUtils.getToolbar(application, additionalCharge.value)
        )
    }

    /**
     * No-op override; progress for the BIN lookup is shown through loaderState.
     */
    override fun showProgressDialog(show: Boolean) {
        // Do nothing
    }

    /**
     * Errors passed here are dropped without changing any state.
     */
    override fun onError(errorResponse: ErrorResponse) {
        // Do nothing
    }


}
