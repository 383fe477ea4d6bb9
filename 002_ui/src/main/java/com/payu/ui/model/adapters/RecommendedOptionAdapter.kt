/*
 * Shows recommended payment modes in a RecyclerView, using one of two row layouts per mode.
 * getItemViewType decides which layout a row gets, onCreateViewHolder inflates the matching
 * holder, and onBindViewHolder hands that holder the row's PaymentMode and the current click
 * listener.
 */
package com.payu.ui.model.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.BnplOption
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer

class RecommendedOptionAdapter(private var quickOptionList: ArrayList<PaymentMode>) :
    RecyclerView.Adapter<RecommendationRecyclerViewHolder>() {

    companion object {
        private const val TYPE_MOBILE_ELIGIBLE = 1
        private const val TYPE_MOBILE_NOT_ELIGIBLE = 2
    }

    var phone = SdkUiInitializer.apiLayer?.payUPaymentParams?.phone
    var onItemClickListener: ((View, PaymentMode, Int) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecommendationRecyclerViewHolder {

        // Any view type other than TYPE_MOBILE_ELIGIBLE, including TYPE_MOBILE_NOT_ELIGIBLE, gets
        // the not-verified layout.
        return if (viewType == TYPE_MOBILE_ELIGIBLE) {
            RecommendationRecyclerViewHolder.VerifiedPaymentOptionViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.payu_recommended_option_isverified,
                    parent,
                    false
                )
            );
        } else
            RecommendationRecyclerViewHolder.NonVerifiedPaymentOptionViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.payu_recommended_not_verified,
                    parent,
                    false
                )
            );
    }

    override fun onBindViewHolder(holder: RecommendationRecyclerViewHolder, position: Int) {
        val diff = quickOptionList[position]
        // The listener is copied into the holder on every bind, so replacing onItemClickListener
        // later only reaches rows bound after that.
        holder.onItemClickListener = onItemClickListener

        if (holder is RecommendationRecyclerViewHolder.NonVerifiedPaymentOptionViewHolder) {
            holder.bind(diff)
        } else if (holder is RecommendationRecyclerViewHolder.VerifiedPaymentOptionViewHolder) {
            holder.bind(diff);
        }
    }

    override fun getItemCount(): Int {
        return quickOptionList.size
    }

    override fun getItemViewType(position: Int): Int {
        val paymentMode = quickOptionList[position]
        // The row is eligible only when the mode is BNPL, optionDetail has at least one entry, and
        // the first entry's isEligible is true. A null isEligible, an empty list or a non-BNPL
        // mode all give TYPE_MOBILE_NOT_ELIGIBLE.
        return if (paymentMode.type === PaymentType.BNPL && paymentMode.optionDetail?.isNotEmpty() == true && (paymentMode.optionDetail?.get(
                0
            ) as BnplOption).isEligible == true
        ) TYPE_MOBILE_ELIGIBLE else TYPE_MOBILE_NOT_ELIGIBLE
    }
}
