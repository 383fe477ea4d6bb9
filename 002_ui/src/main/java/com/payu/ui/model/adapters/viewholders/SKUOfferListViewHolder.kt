/*
 * Binds one SKU offer row: the SKU name, the description, the total SKU amount and a discount
 * label. The discount comes either from the shared InternalConfig no-cost EMI info or from the
 * offer's own discount details. getDiscountText formats that discount with a cashback or off
 * suffix and switches to a compact string resource when the text is long compared with the screen
 * width.
 */
package com.payu.ui.model.adapters.viewholders

import android.content.Context
import android.content.res.Resources
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import com.payu.ui.R
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils

class SKUOfferListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val tvOfferName: TextView = itemView.findViewById(R.id.tvOfferName)
    private val tvOfferDetails: TextView = itemView.findViewById(R.id.tvOfferDetails)
    private val tvSKUAmount: TextView = itemView.findViewById(R.id.tvSKUAmount)
    private val tvSkuDiscount: TextView = itemView.findViewById(R.id.tvSkuDiscount)

    /**
     * The length limit is widthPixels times 0.012; for example, a 1080 px screen gives 12.96, so
     * any text over 12 characters is rebuilt with payu_sku_discount_string.
     */
    private fun getDiscountText(context: Context, discount:Double, offText: Int): String {
        var discountStr = Utils.getFormattedAmount(discount, context, R.string.payu_amount_text) + " " + context.getString(offText)
        // Switch to the compact format when the text is too long for the screen width
        if (discountStr.length > Resources.getSystem().displayMetrics.widthPixels * 0.012)
            discountStr = context.getString(R.string.payu_sku_discount_string,Utils.getFormattedAmount(discount, context, R.string.payu_amount_text),context.getString(offText))
        return discountStr
    }

    fun bind(offerInfo: OfferInfo?) {
        tvOfferName.text = offerInfo?.sku?.skuName?.trim()
        tvOfferDetails.visibility = View.VISIBLE
        tvOfferDetails.text = offerInfo?.description?.trim()

        tvSKUAmount.visibility = View.VISIBLE
        // Total is skuAmount times quantity, and a missing value counts as 0; for example, 250 and
        // 2 show 500.
        tvSKUAmount.text = Utils.getFormattedAmount(
            (offerInfo?.sku?.skuAmount?.toDouble() ?: 0.0) * (offerInfo?.sku?.quantity
                ?: 0.0), itemView.context
        )

        // No-cost EMI offers read the total from global InternalConfig state rather than from this
        // offer.
        var discount =
            if (offerInfo?.isNoCostEmi == true) InternalConfig.emiOfferInfo?.nceDiscount?.total
            else offerInfo?.discountDetailsOfOffers?.discount

        // Only null hides the label; a discount of 0.0 still shows.
        if (discount != null) {
            tvSkuDiscount.visibility = View.VISIBLE
            // The match is exact and case-sensitive; any other offerType gets the off text.
            if (offerInfo?.offerType == "CASHBACK")
                tvSkuDiscount.text = getDiscountText(itemView.context,discount, R.string.payu_cashback)
            else
                tvSkuDiscount.text = getDiscountText(itemView.context,discount, R.string.payu_off_text)
        } else {
            tvSkuDiscount.visibility = View.GONE
        }

        // Runs even when the label is GONE, passing the color int as a decimal string together
        // with the same resource.
        ViewUtils.updateBackgroundColor(itemView.context, tvSkuDiscount, ContextCompat
            .getColor(itemView.context, R.color.payu_color_34A853).toString(), R.color.payu_color_34A853)
    }

}
