/*
 * Applies a BIN lookup response to a CardInputViewModel. It stores the bin details on the card
 * options and validates the card against SI support, the payment mode and any server message. It
 * also exposes eligible EMI tenures, then pushes fees, the offer and the raw response to the view
 * model. invoke is the only entry point; a null response or a number shorter than six digits takes
 * the reset path, which clears the bin and the scheme. updateSubmitState runs after all validity
 * flags are set, so the submit state reflects them.
 */
package com.payu.ui.viewmodel

import com.payu.base.models.BinBaseDetails
import com.payu.base.models.CardScheme
import com.payu.base.models.EMIOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.Utils

class BinLookupHandler(private val viewModel: CardInputViewModel) : (BinBaseDetails?) -> Unit {

    override fun invoke(apiResponse: BinBaseDetails?) {
        // These fields and the loading indicator are cleared on every response, including a null
        // one.
        viewModel.useCachedBin = false
        viewModel.shouldFetchBin = false
        viewModel.loading.value = Event(false)
        var cardBinInfo = apiResponse?.cardBinInfo

        // Separators are stripped before digits are counted. For example, "4111 1111 11" becomes
        // "4111111111", and its first six characters, "411111", become lastCardBin below.
        val cardNumberNoSeparator =
            viewModel.cardNumberInput.replace(viewModel.whitespace, "", true)
        viewModel.cardOption.cardBinInfo = cardBinInfo
        viewModel.cardOption.bankCode = cardBinInfo?.bankCode
        viewModel.sodexoCardOption.cardBinInfo = cardBinInfo
        val payUSIParams = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams
        // Runs only when SI params are present. A card without SI support disables input and gets
        // the not-supported error, even if the later checks pass.
        payUSIParams?.run {
            if (cardBinInfo?.isSiSupported == true) {
                viewModel.isInputEnabled = true
            } else {
                viewModel.isInputEnabled = false
                viewModel.cardNumberError.value =
                    viewModel.appContext.getString(R.string.payu_card_not_supported_error)
            }
        }

        // A bin needs at least six digits; shorter input or null bin info falls to the reset
        // branch.
        if (cardBinInfo != null && cardNumberNoSeparator.length >= 6) {
            viewModel.isCardNumberComplete = true
            viewModel.lastCardBin = cardNumberNoSeparator.take(6)
            cardBinInfo.binNumber = viewModel.lastCardBin
            viewModel.updateCardScheme(cardBinInfo)

            // A Sodexo scheme must go with Sodexo mode, and any other scheme with any other mode.
            // A null scheme counts as invalid.
            val schemeValid = viewModel.cardScheme.value?.let {
                (it == CardScheme.SODEXO && viewModel.paymentMode == "Sodexo") || (it != CardScheme.SODEXO && viewModel.paymentMode != "Sodexo")
            } ?: false

            if (!schemeValid) {
                val scheme = viewModel.cardScheme.value
                viewModel.cardNumberValid = false
                if (scheme == CardScheme.SODEXO && viewModel.paymentMode != "Sodexo") {
                    viewModel.cardNumberError.value =
                        viewModel.appContext.getString(R.string.payu_card_not_supported_error_for_ccdc)
                } else if (scheme != CardScheme.SODEXO && viewModel.paymentMode == "Sodexo") {
                    viewModel.cardNumberError.value = viewModel.appContext.getString(
                        R.string.payu_card_not_supported_for_sodexo_payments
                    )
                }
            } else if (cardBinInfo.message != null && viewModel.paymentMode != "EMI") {
                viewModel.cardNumberValid = false
                viewModel.pendingMessage = cardBinInfo.message
                viewModel.cardNumberError.value = cardBinInfo.message
                viewModel.isBinFetchPending = false
                viewModel.isSchemeChanged = true
            } else {
                // A valid card with no message clears any pending message and marks the bin fetch
                // as pending.
                viewModel.isBinFetchPending = true
                viewModel.pendingMessage = null
                viewModel.isSchemeChanged = false
            }

            // EMI tenures are offered only in Cards mode; in other modes the bin details panel is
            // hidden.
            if (cardBinInfo.emiOption != null && viewModel.paymentMode == "Cards") {
                val utils = Utils
                val emiTenures = utils.getEligibleEmiTenuresList(
                    cardBinInfo.emiOption?.optionList
                )

                if (!emiTenures.isNullOrEmpty()) {
                    // The bin details panel stays hidden during SI transactions.
                    viewModel.isBinDetailsShown.value = !utils.isSiTxn()
                    viewModel.emiOptionsVisible.value = true
                    viewModel.initialEmiOptions = ArrayList()
                    // Items that are not EMIOption are skipped. Each clone is added to both
                    // paymentOptionList and initialEmiOptions.
                    emiTenures.forEach { item ->
                        (item as? EMIOption)?.let { emiOption ->
                            val clonedOption = emiOption.clone() as? EMIOption
                            clonedOption?.apply {
                                viewModel.paymentOptionList.add(this)
                            }?.let {
                                viewModel.initialEmiOptions?.add(it)
                            }
                        }
                    }

                    // The original tenure list is published; the clones go only to the two lists
                    // above.
                    viewModel.emiOptionsLiveData.value = emiTenures
                    viewModel.tenureLayoutVisible.value = false
                }
            } else {
                viewModel.isBinDetailsShown.value = false
            }
        } else {
            // In Sodexo mode, isCardNumberComplete and isSchemeChanged keep their earlier values.
            // In every mode the bin, the EMI option and the scheme are cleared.
            cardBinInfo?.emiOption = null
            viewModel.lastCardBin = null
            if (viewModel.paymentMode != "Sodexo") {
                viewModel.isCardNumberComplete = false
                viewModel.isSchemeChanged = true
            }
            viewModel.cardNumberValid = false
            viewModel.updateCardScheme(null)
        }
        viewModel.updateSubmitState()

        // These run on every response. A null response sets both fee lists to null and passes null
        // to setSelectedOffer.
        viewModel.cardOption.feeCombinations = apiResponse?.feeCombinations
        viewModel.cardOption.feeCombinationsSI = apiResponse?.feeCombinationsSi
        viewModel.cardType = viewModel.cardOption.cardBinInfo?.cardType
        viewModel.setSelectedOffer(apiResponse?.selectedOfferInfo)
        viewModel.binDetailsLiveData.value = apiResponse
    }
}
