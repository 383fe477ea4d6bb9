/*
 * Handles fetched offer details: it hides progress, clears the applied coupon key, and applies the
 * first offer from the PayU, reward or SKU list, checked in that order.
 */
package com.payu.ui.viewmodel

import android.os.Handler
import com.payu.base.models.FetchOfferDetails
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import kotlin.jvm.internal.Ref

internal class BottomSheetViewModel(
    private val offerRef: Ref.ObjectRef<OfferInfo?>,
    private val viewModel: CheckoutViewModel2
) : (FetchOfferDetails?) -> Unit {
    override fun invoke(fetchOfferDetails: FetchOfferDetails?) {
        // A zero delay still posts the hide, so it runs after the current message rather than
        // inline.
        Handler().postDelayed({ postHideProgress(viewModel) }, 0)
        InternalConfig.setAppliedCouponOfferKey(null)
        // Null details or empty lists store null, which is still passed to applyOffer.
        offerRef.element =
            fetchOfferDetails?.payuOfferArrayList?.firstOrNull()
                ?: fetchOfferDetails?.payuRewardOfferArrayList?.firstOrNull()
                    ?: fetchOfferDetails?.payuSkuOfferList?.firstOrNull()
        viewModel.applyOffer(offerRef.element)
    }

    companion object {
        internal fun postHideProgress(viewModel: CheckoutViewModel2) {
            viewModel.loading.value = Event(false)
        }
    }
}
