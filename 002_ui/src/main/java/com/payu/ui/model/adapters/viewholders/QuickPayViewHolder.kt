/*
 * Abstract base for quick-pay list rows: it looks up the bank logo, title, offer text, pay button
 * and container views once when the holder is built, so subclasses only supply bind. It also holds
 * two callbacks that stay null until something assigns them. updateBgColorView styles the pay
 * button from the SDK's shared apiLayer config, and showOfferView toggles the offer label.
 */
package com.payu.ui.model.adapters.viewholders

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.ViewUtils

abstract class QuickPayViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
    /**
     * Callback taking a payment option and an Int; null until assigned, so callers must check
     * before invoking.
     */
    var makePayment: ((PaymentOption, Int) -> Unit)? = null
    var onItemClickListener: ((PaymentMode, Int) -> Unit)? = null
    internal val bankLogo = itemView.findViewById<ImageView>(R.id.iv_bank)
    internal val tvTitle = itemView.findViewById<TextView>(R.id.tv_title)
    internal val tvOfferText = itemView.findViewById<TextView>(R.id.tvOfferText)
    internal val btnPay = itemView.findViewById<Button>(R.id.btn_pay)
    internal val clItemView = itemView.findViewById<ConstraintLayout>(R.id.clItemView)

    internal fun updateBgColorView() {
        // If apiLayer or its config is null, a null color is passed, with
        // R.color.one_payu_colorPrimary supplied next to it as the resource color.
        ViewUtils.updateBackgroundColor(
                btnPay.context,
                btnPay,
                SdkUiInitializer.apiLayer?.config?.primaryColor,
                R.color.one_payu_colorPrimary
        )
        ViewUtils.updateButtonTextColor(btnPay, SdkUiInitializer.apiLayer?.config?.baseTextColor )
    }

    /** Binds the row's payment mode; selectedPosition is the adapter's selected row. */
    abstract fun bind(item: PaymentMode, selectedPosition: Int)

    internal fun showOfferView(isOfferAvailable: Boolean) {
        // GONE rather than INVISIBLE, so a hidden offer label takes no layout space.
        if (isOfferAvailable) tvOfferText.visibility = View.VISIBLE else tvOfferText.visibility =
                View.GONE
    }

}
