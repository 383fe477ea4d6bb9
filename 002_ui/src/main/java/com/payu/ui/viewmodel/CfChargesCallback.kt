/*
 * Applies a charges response to the bank view model's selected payment option on the main thread,
 * then republishes that option. The callback holds the view model, a shared reference to the bank
 * code that keys the fee maps, and a flag for whether to apply the offer. invoke only forwards to
 * dispatchCharges.
 */
package com.payu.ui.viewmodel

import android.os.Handler
import android.os.Looper
import com.payu.base.models.CFandAdditionalCharges
import com.payu.base.models.SelectedOfferInfo
import kotlin.jvm.internal.Ref

class CfChargesCallback(
    private val target: BankViewModel,
    private val ibiboCode: Ref.ObjectRef<String>,
    private val applyOffer: Boolean
) : (CFandAdditionalCharges, SelectedOfferInfo) -> Unit {

    override fun invoke(charges: CFandAdditionalCharges, offerInfo: SelectedOfferInfo) {
        dispatchCharges(charges, offerInfo)
    }

    fun dispatchCharges(cFandAdditionalCharges: CFandAdditionalCharges, selectedOfferInfo: SelectedOfferInfo) {
        // LiveData values may only be set on the main thread, so every write below is posted to
        // the main looper instead of running inline.
        Handler(Looper.getMainLooper()).post {
            target.loading.value = Event(false)

            // A direct additional charge is used first: the convenience fee and GST strings are
            // parsed, a non-numeric string becomes null, and the GST percentage is cleared.
            cFandAdditionalCharges.additionalCharge?.let { additionalCharge ->
                target.selectedPaymentOption?.additionalCharge =
                    additionalCharge.convenienceFee?.toDoubleOrNull()
                target.selectedPaymentOption?.gstValue =
                    additionalCharge.gst?.toDoubleOrNull()
                target.selectedPaymentOption?.gstPercentageValue = null
            }

            if (cFandAdditionalCharges.additionalCharge == null) {
                cFandAdditionalCharges.feeCombinations?.let { feeCombinations ->
                    if (feeCombinations.containsKey(ibiboCode.element)) {
                        target.selectedPaymentOption?.feeCombinations =
                            feeCombinations[ibiboCode.element]
                    }
                }
            }

            // This runs after the plain fee combinations and fills the SI fee combinations
            // separately.
            if (cFandAdditionalCharges.additionalCharge == null) {
                cFandAdditionalCharges.feeCombinationsSi?.let { feeCombinationsSi ->
                    if (feeCombinationsSi.containsKey(ibiboCode.element)) {
                        target.selectedPaymentOption?.feeCombinationsSI =
                            feeCombinationsSi[ibiboCode.element]
                    }
                }
            }

            if (applyOffer) {
                target.setSelectedOffer(selectedOfferInfo)
            }

            // The same option object is set again so that observers see the changed fields.
            target.selectedOption.value = target.selectedPaymentOption
        }
    }
}
