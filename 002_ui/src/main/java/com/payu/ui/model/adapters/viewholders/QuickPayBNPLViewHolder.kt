/*
 * Quick pay row for a BNPL option, built on QuickPayViewHolder and reusing its title, logo,
 * container, pay button and callbacks. bind fills the title from the first option detail, applies
 * selected or unselected styling, wires clicks and requests the logo. On the selected row, the pay
 * button and eligibility indicators follow the option's three-valued isEligible flag.
 * handleNoSelection undoes every visual change that handleItemSelection makes.
 */
package com.payu.ui.model.adapters.viewholders

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.BnplOption
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentMode
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.ViewUtils

internal class QuickPayBNPLViewHolder (itemView: View) : QuickPayViewHolder(itemView) {

    private val progressBar = itemView.findViewById<ProgressBar>(R.id.progressBar)
    private val mobNum = itemView.findViewById<TextView>(R.id.tv_num)
    private val tvEligibility = itemView.findViewById<TextView>(R.id.tvEligibility)
    private val ivEligible = itemView.findViewById<ImageView>(R.id.ivEligible)

    private fun handleItemSelection(paymentMode: PaymentMode) {
        btnPay.visibility = View.VISIBLE
        mobNum.visibility = View.VISIBLE
        // Shows an empty string when optionDetail or its phoneNumber is null.
        mobNum.text = paymentMode.optionDetail?.get(0)?.phoneNumber ?: ""

        // Selected rows get left and right margins of 8, which handleNoSelection resets to 0. The
        // cast requires the container's layout params to be MarginLayoutParams.
        val params = clItemView.layoutParams as ViewGroup.MarginLayoutParams
        params.setMargins(
            8, 0, 8, 0
        )
        clItemView.layoutParams = params

        clItemView.background =
            clItemView.context.resources.getDrawable(R.drawable.rectangular_background)
        // The first option detail must be a BnplOption. A null optionDetail also fails here,
        // because the cast target is non-nullable.
        val eligibility: Boolean? =
            (paymentMode.optionDetail?.get(0) as BnplOption).isEligible
        // A null value means eligibility is still unknown: a spinner shows and payment is
        // disabled. True shows the eligible icon and enables the button. False disables the button
        // and shows the not-eligible label.
        when (eligibility) {
            null -> {
                progressBar.visibility = View.VISIBLE
                btnPay.let { ViewUtils.disableView(view = it) }
                tvEligibility.visibility = View.GONE
                ivEligible.visibility = View.GONE
            }
            true -> {
                progressBar.visibility = View.GONE
                btnPay.let { ViewUtils.enableView(view = it) }
                tvEligibility.visibility = View.GONE
                ivEligible.visibility = View.VISIBLE
            }
            else -> {
                progressBar.visibility = View.GONE
                btnPay.let { ViewUtils.disableView(view = it) }
                tvEligibility.visibility = View.VISIBLE
                ivEligible.visibility = View.GONE
                tvEligibility.text =
                    itemView.context.getString(R.string.payu_not_eligible)
                tvEligibility.background = itemView.context.getDrawable(R.drawable.ic_bnpl_no_eligibility)
            }
        }

    }

    private fun handleNoSelection() {
        btnPay.visibility = View.GONE
        progressBar.visibility = View.GONE
        mobNum.visibility = View.GONE
        tvEligibility.visibility = View.GONE
        ivEligible.visibility = View.GONE
        // Clearing the background and margins keeps a recycled holder from carrying the selected
        // styling into an unselected row.
        clItemView.background = null
        val params = clItemView.layoutParams as ViewGroup.MarginLayoutParams
        params.setMargins(
            0, 0, 0, 0
        )
        clItemView.layoutParams = params
    }


    private fun updateSelectedItem(
        paymentMode: PaymentMode, selectedPosition: Int
    ) {
        if (selectedPosition == adapterPosition) {
            handleItemSelection(paymentMode)
        } else {
            // As in QuickOptionViewHolder, only the selected item keeps its isOfferValid flag.
            paymentMode.isOfferValid = false
            handleNoSelection()
        }
    }

    override fun bind(item: PaymentMode, selectedPosition: Int) {
        val paymentOption = item.optionDetail?.get(0)

        tvTitle.text = paymentOption?.bankName
        // Selection styling is applied before updateBgColorView on every bind.
        updateSelectedItem(
            item, selectedPosition
        )
        updateBgColorView()

        clItemView.setOnClickListener {
            // The click callback receives the bound position, while the pay button below uses
            // adapterPosition.
            onItemClickListener?.invoke(item, position)
        }

        btnPay.setOnClickListener {
            // With no option detail, the pay click does nothing.
            paymentOption?.let { option ->
                makePayment?.invoke(option, adapterPosition)
            }
        }
        val imageParam =
            paymentOption?.let {
                // The second argument is given as false positionally, and payu_bnpl is the default
                // image. When there is no option, imageParam is null and no fetch is requested.
                ImageParam(
                    paymentOption = it,
                    false,
                    defaultImage = R.drawable.payu_bnpl
                )
            }

        val listener: OnFetchImageListener = object : OnFetchImageListener {
            override fun onImageGenerated(imageDetails: ImageDetails) {
                // Whenever the api layer delivers image details, the logo is set on this holder's
                // bankLogo.
                ImageViewUtils.setImage(bankLogo, imageDetails)
            }
        }
        imageParam?.let {
            SdkUiInitializer.apiLayer?.getImageForPaymentOption(
                it,
                listener
            )
        }
    }
}
