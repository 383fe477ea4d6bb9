/*
 * Fills RecyclerView rows from a list of offers, showing each offer's SKU name, description, total
 * amount and an optional discount label. onCreateViewHolder inflates the row layout, and
 * onBindViewHolder fills it for each position. getDiscountText builds the discount label and
 * switches to a resource-formatted variant when the plain text is longer than a limit based on
 * screen width. No-cost EMI offers take their discount from InternalConfig instead of from the
 * offer.
 */
package com.payu.ui.model.adapters

import android.app.Activity
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import com.payu.ui.R
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils

internal class SkuDetailsAdapter(val context: Activity, var offersList: ArrayList<OfferInfo>) :
    RecyclerView.Adapter<SkuDetailsAdapter.ViewHolder>() {
    /**
     * The view references are looked up once when a row is inflated, then reused each time the row
     * is rebound.
     */
    internal inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvOfferName: TextView = itemView.findViewById(R.id.tvOfferName)
        val tvOfferDetails: TextView = itemView.findViewById(R.id.tvOfferDetails)
        val tvSKUAmount: TextView = itemView.findViewById(R.id.tvSKUAmount)
        val tvSkuDiscount: TextView = itemView.findViewById(R.id.tvSkuDiscount)
    }

    private fun getDiscountText(discount: Double, resId: Int): String {
        var originalString = Utils.getFormattedAmount(
            discount,
            context,
            R.string.payu_amount_text
        ) + " " + context.getString(resId)
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels
        // The limit grows with the screen width in pixels. For example, 1080 px gives 12.96, so a
        // label of 13 or more characters uses the alternative format.
        val limit = screenWidth * .012

        // Text too long for the screen width: use the alternative discount format
        if (originalString.length > limit) {
            originalString = context.getString(
                R.string.payu_sku_discount_string,
                Utils.getFormattedAmount(
                    discount,
                    context,
                    R.string.payu_amount_text
                ),
                context.getString(resId)
            )
        }
        return originalString
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.sku_details_list_item, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return offersList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvOfferName.text = offersList[position].sku?.skuName?.trim()
        holder.tvOfferDetails.visibility = View.VISIBLE
        holder.tvOfferDetails.text = offersList[position].description?.trim()
        holder.tvSKUAmount.visibility = View.VISIBLE
        // A null amount or quantity makes the total 0.0. For example, amount 250 and quantity 2
        // give 500.0.
        holder.tvSKUAmount.text = Utils.getFormattedAmount(
            ((offersList[position].sku?.skuAmount?.toDouble()) ?: 0.0) * ((offersList[position].sku?.quantity?.toDouble()) ?: 0.0),
            context
        )

        // Every no-cost EMI row shows the same global discount total.
        val discount: Double? = if (offersList[position].isNoCostEmi) {
            InternalConfig.emiOfferInfo?.nceDiscount?.total
        } else {
            offersList[position].discountDetailsOfOffers?.discount
        }

        // With a null discount, tvSkuDiscount is hidden and its text is not set here.
        discount?.let {
            // A recycled holder may have been hidden by an earlier bind with a null discount.
            holder.tvSkuDiscount.visibility = View.VISIBLE
            // Only an exact, case-sensitive "CASHBACK" match selects the payu_cashback suffix.
            if (offersList[position].offerType == "CASHBACK") {
                holder.tvSkuDiscount.text = getDiscountText(it, R.string.payu_cashback)

            } else {
                holder.tvSkuDiscount.text = getDiscountText(it, R.string.payu_off_text)
            }
        } ?: run { holder.tvSkuDiscount.visibility = View.GONE }
        // This runs on every bind, even when the label is hidden.
        ViewUtils.updateBackgroundColor(
            context,
            holder.tvSkuDiscount,
            ContextCompat.getColor(context, R.color.payu_color_34A853).toString(),
            R.color.payu_color_34A853
        )
    }

}
