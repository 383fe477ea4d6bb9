/*
 * Handles the convenience-fee and offer response for a UpiViewModel by posting the work to the
 * main thread, where applyCharges updates the selected payment option and then publishes it on
 * feeLiveData. The bank code is held in a Ref.ObjectRef, so its element is read when the charges
 * are applied, not when the callback is built.
 */
package com.payu.ui.viewmodel

import android.os.Handler
import android.os.Looper
import com.payu.base.models.CFandAdditionalCharges
import com.payu.base.models.SelectedOfferInfo
import kotlin.jvm.internal.Ref

/**
 * Callback to handle charges
 */
internal class ChargesCallback(
    private val bankCode: Ref.ObjectRef<String?>,
    private val viewModel: UpiViewModel,
    private val shouldApplyOffer: Boolean
) : (CFandAdditionalCharges, SelectedOfferInfo) -> Unit {

    override fun invoke(
        cFandAdditionalCharges: CFandAdditionalCharges,
        selectedOfferInfo: SelectedOfferInfo
    ) {
        handleCharges(cFandAdditionalCharges, selectedOfferInfo)
    }

    private fun handleCharges(cFandAdditionalCharges: CFandAdditionalCharges, selectedOfferInfo: SelectedOfferInfo) {
        val handler = Handler(Looper.getMainLooper())
        // LiveData values are set inside applyCharges, and that setter must run on the main
        // thread; the response may arrive on another thread.
        handler.post { applyCharges(cFandAdditionalCharges, bankCode, viewModel, shouldApplyOffer, selectedOfferInfo) }
    }

    companion object {
        @JvmStatic
        fun applyCharges(
            cFandAdditionalCharges: CFandAdditionalCharges,
            bankCode: Ref.ObjectRef<String?>,
            viewModel: UpiViewModel,
            shouldApplyOffer: Boolean,
            selectedOfferInfo: SelectedOfferInfo
        ) {
            val charges = cFandAdditionalCharges.additionalCharge
            val combinations = cFandAdditionalCharges.feeCombinations
            val combinationsSi = cFandAdditionalCharges.feeCombinationsSi
            viewModel.run {
                // Direct charges take priority; the GST percentage is nulled because an absolute
                // GST value is given, and non-numeric strings become null.
                if (charges != null) {
                    selectedPaymentOption?.additionalCharge = charges.convenienceFee?.toDoubleOrNull()
                    selectedPaymentOption?.gstValue = charges.gst?.toDoubleOrNull()
                    selectedPaymentOption?.gstPercentageValue = null
                }

                // Per-bank fee combinations are used only when no direct charge came back and the
                // current bank code is a key; otherwise the previous values stay.
                if (charges == null && combinations != null && combinations.containsKey(bankCode.element)) {
                    selectedPaymentOption?.feeCombinations = combinations[bankCode.element]
                }

                if (charges == null && combinationsSi != null && combinationsSi.containsKey(bankCode.element)) {
                    selectedPaymentOption?.feeCombinationsSI = combinationsSi[bankCode.element]
                }

                loading.value = Event(false)
                if (shouldApplyOffer) {
                    // setSelectedOffer also schedules another loading-false event one second
                    // later.
                    setSelectedOffer(selectedOfferInfo)
                }
                // The option is published last so observers see all of the fields updated above.
                feeLiveData.value = selectedPaymentOption
            }
        }
    }
}
