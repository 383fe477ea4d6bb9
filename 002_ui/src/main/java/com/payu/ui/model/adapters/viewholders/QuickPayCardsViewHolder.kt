/*
 * Binds one saved-card row in the quick-pay list, showing the bank, card type and the last nine
 * characters of the formatted card number, with a logo fetched through the API layer. A row
 * expands with a CVV field and pay button only when its adapter position equals the selected
 * position; other rows collapse and have their offer flag cleared. A CVV TextWatcher, kept in a
 * field so each bind can swap it, enables the pay button and stores the CVV once the input length
 * matches the card scheme's CVV length. The pay button hands the saved card and its adapter
 * position to makePayment.
 */
package com.payu.ui.model.adapters.viewholders

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentMode
import com.payu.base.models.SavedCardOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.Utils

internal class QuickPayCardsViewHolder(itemView: View) :
    QuickPayViewHolder(itemView) {

    private val cvvLable: TextView = itemView.findViewById(R.id.tv_cv)
    private val cvvValue: TextView = itemView.findViewById(R.id.et_cvv)
    /**
     * Holds the watcher attached on the last bind so the next bind can detach it; recycled holders
     * would otherwise stack watchers tied to earlier cards.
     */
    private var cvvWatcher: TextWatcher? = null
    /**
     * Expands the selected row: clears any earlier CVV, starts with pay disabled at half alpha,
     * and applies 8-pixel side margins with a bordered background.
     */
    private fun handleItemSelection() {
        btnPay.isEnabled = false
        btnPay.alpha = 0.5F
        cvvValue.text = ""
        btnPay.visibility = View.VISIBLE
        cvvLable.visibility = View.VISIBLE
        cvvValue.visibility = View.VISIBLE
        val clViewParams = clItemView.layoutParams as ViewGroup.MarginLayoutParams
        clViewParams.setMargins(8, 0, 8, 0)
        clItemView.layoutParams = clViewParams
        clItemView.background = clItemView.context.resources
            .getDrawable(R.drawable.rectangular_background)
    }

    private fun handleNoSelection() {
        btnPay.visibility = View.GONE
        cvvLable.visibility = View.GONE
        cvvValue.visibility = View.GONE
        clItemView.background = null
        val clViewParams = clItemView.layoutParams as ViewGroup.MarginLayoutParams
        clViewParams.setMargins(0, 0, 0, 0)
        clItemView.layoutParams = clViewParams
    }

    private fun updateSelectedItem(paymentMode: PaymentMode, selectedPosition: Int) {
        if (selectedPosition == adapterPosition) {
            handleItemSelection()
        } else {
            // A row that is not selected also loses its offer flag on the shared PaymentMode.
            paymentMode.isOfferValid = false
            handleNoSelection()
        }
    }

    override fun bind(item: PaymentMode, selectedPosition: Int) {
        // Only the first option detail is used; a null list or a non-SavedCardOption leaves
        // paymentOption null, so the logo fetch, CVV storage and payment are skipped.
        val paymentOption = (item.optionDetail?.get(0)) as? SavedCardOption
        tvTitle.text = "${paymentOption?.bankName} ${paymentOption?.cardBinInfo?.cardType?.typeName} " +
                (Utils.getFormattedString(
                    paymentOption?.cardNumber,
                    paymentOption?.cardBinInfo?.cardScheme
                )?.takeLast(9))
        updateSelectedItem(item, selectedPosition)
        updateBgColorView()
        paymentOption?.let {
            val param = ImageParam(
                paymentOption,
                true,
                R.drawable.payu_cards_placeholder
            )
            SdkUiInitializer.getApiLayer()
                ?.getImageForPaymentOption(param, object : OnFetchImageListener {
                    override fun onImageGenerated(result: ImageDetails) {
                        ImageViewUtils.setImage(bankLogo, result)
                    }
                })
        }
        val cvvLength = Utils.getCvvInputLength(paymentOption?.cardBinInfo?.cardScheme)
        cvvWatcher?.let { cvvValue.removeTextChangedListener(it) }
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // No implementation needed
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // No implementation needed
            }

            override fun afterTextChanged(s: Editable?) {
                // With a required length of 3, typing the third digit enables pay at full alpha
                // and saves the CVV on the option; deleting a digit disables pay again but leaves
                // the saved CVV as it was.
                if (cvvValue.text.length == cvvLength) {
                    btnPay.isEnabled = true
                    btnPay.alpha = 1F
                    paymentOption?.cvv = cvvValue.text.toString()
                } else {
                    btnPay.isEnabled = false
                    btnPay.alpha = 0.5F
                }
            }
        }
        cvvValue.addTextChangedListener(watcher)
        cvvWatcher = watcher
        tvTitle.setOnClickListener { onItemClickListener?.invoke(item, position) }
        bankLogo.setOnClickListener { onItemClickListener?.invoke(item, position) }
        btnPay.setOnClickListener { paymentOption?.let { makePayment?.invoke(it,adapterPosition) } }
    }
}
