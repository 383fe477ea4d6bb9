/*
 * Binds one quick-pay row for non-card options such as net banking, wallet and UPI, with the same
 * selection, click and pay wiring as the card row but no CVV step. Bind shows the offer view,
 * expands or collapses the row by comparing the adapter position with the selected position, then
 * picks a placeholder drawable and title suffix from the option's payment type. Title and logo are
 * set only when the first option detail is a PaymentOption, and the pay button forwards that
 * option with the adapter position.
 */
package com.payu.ui.model.adapters.viewholders

import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.ImageViewUtils

internal class QuickPayNBViewHolder(itemView: View) :
    QuickPayViewHolder(itemView) {

    private fun handleItemSelection(paymentType: PaymentType) {
        btnPay.visibility = View.VISIBLE
        clItemView.background = clItemView.context.resources
            .getDrawable(R.drawable.rectangular_background)
        val clViewParams = clItemView.layoutParams as ViewGroup.MarginLayoutParams
        clViewParams.setMargins(8, 0, 8, 0)
        clItemView.layoutParams = clViewParams
    }

    private fun handleNoSelection() {
        btnPay.visibility = View.GONE
        clItemView.background = null
        val clViewParams = clItemView.layoutParams as ViewGroup.MarginLayoutParams
        clViewParams.setMargins(0, 0, 0, 0)
        clItemView.layoutParams = clViewParams
    }

    /**
     * Unselected rows clear isOfferValid; since showOfferView reads the flag before this call, the
     * cleared value only shows on a later bind.
     */
    private fun updateSelectedItem(paymentMode: PaymentMode, selectedPosition: Int) {
        if (selectedPosition == adapterPosition) {
            handleItemSelection(paymentMode.type)
        } else {
            paymentMode.isOfferValid = false
            handleNoSelection()
        }
    }

    private fun updateUI(
        paymentOption: PaymentOption?,
        @DrawableRes defaultDrawable: Int,
        paymentTypeName: String = ""
    ) {
        // A null option leaves title and logo untouched, so a recycled holder keeps what its
        // previous bind showed.
        paymentOption?.let {
            tvTitle.text = "${paymentOption.bankName} $paymentTypeName"
            val param = ImageParam(paymentOption, false, defaultDrawable)
            SdkUiInitializer.getApiLayer()
                ?.getImageForPaymentOption(param, object : OnFetchImageListener {
                    override fun onImageGenerated(result: ImageDetails) {
                        ImageViewUtils.setImage(bankLogo, result)
                    }
                })
        }
    }

    override fun bind(item: PaymentMode, selectedPosition: Int) {
        val paymentOption = (item.optionDetail?.get(0)) as? PaymentOption
        showOfferView(item.isOfferValid)
        updateSelectedItem(item, selectedPosition)
        updateBgColorView()
        // UPI rows get no title suffix; every other type, including a null or unlisted one, falls
        // to the BNPL placeholder with no suffix.
        when (paymentOption?.paymentType) {
            PaymentType.NB -> updateUI(
                paymentOption,
                R.drawable.payu_netbanking,
                tvTitle.context.getString(R.string.payu_netbanking)
            )
            PaymentType.WALLET -> updateUI(
                paymentOption,
                R.drawable.payu_wallet,
                tvTitle.context.getString(R.string.payu_wallet)
            )
            PaymentType.UPI, PaymentType.UPI_INTENT -> updateUI(paymentOption, R.drawable.payu_upi)
            else -> updateUI(
                paymentOption, R.drawable.payu_bnpl
            )
        }
        tvTitle.setOnClickListener { onItemClickListener?.invoke(item, position) }
        bankLogo.setOnClickListener { onItemClickListener?.invoke(item, position) }
        btnPay.setOnClickListener { paymentOption?.let { makePayment?.invoke(it,adapterPosition) } }
    }
}
