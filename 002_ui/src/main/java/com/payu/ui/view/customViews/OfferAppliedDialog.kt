/*
 * Builds and shows a dialog that summarises the offer applied to a payment. It reads the selected
 * offer from InternalConfig and works out the payable amount as the merchant amount plus any
 * convenience fee and tax for the chosen payment option. It then fills and shows text views
 * according to which discount kinds are non-zero. showOfferAppliedDialog drives everything and
 * calls the private calculatePayableAmount for the fee arithmetic. InternalConfig's
 * selectedOfferInfo, emiOfferInfo and userSelectedOfferInfo are read as shared state, and
 * userSelectedOfferInfo may be cleared here. The dialog closes on the close icon or by itself
 * after 15 seconds.
 */
package com.payu.ui.view.customViews

import android.app.Dialog
import android.content.Context
import android.graphics.Paint
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer.apiLayer
import com.payu.ui.model.managers.CFManager
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.Utils.getFormattedAmountValue
import com.payu.ui.model.utils.ViewUtils

class OfferAppliedDialog(private val context: Context) {


    fun showOfferAppliedDialog(paymentOption: PaymentOption?) {
        val offerInfo =
            InternalConfig.selectedOfferInfo
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.offer_applied_layout)

        val displayMetrics = context.resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        // Dialog width is 95% of the screen width, for example 1080 px becomes 1026 px.
        val dialogWindowWidth = (screenWidth * 0.95).toInt()
        val window = dialog.window
        val attributes = window?.attributes
        if (window != null && attributes != null) {
            // Only the width changes; the height already in the window attributes is passed back
            // unchanged.
            val height = attributes.height
            dialog.window?.setLayout(dialogWindowWidth, height)
        }
        dialog.window?.setBackgroundDrawable(
            ViewUtils.getDrawable(
                context,
                R.drawable.payu_rounded_corner_white_inset
            )
        )

        val tvBestOffer: TextView = dialog.findViewById(R.id.tvBestOffer)
        val tvPayableNow: TextView = dialog.findViewById(R.id.tvPayableNow)
        val tvDiscountedAmt: TextView = dialog.findViewById(R.id.tvDiscountedAmt)
        val tvPayableAmount: TextView = dialog.findViewById(R.id.tvPayableAmount)
        val tvBestOfferDiscount: TextView = dialog.findViewById(R.id.tvBestOfferDiscount)
        val tvBestOfferDiscountWithCashBack: TextView =
            dialog.findViewById(R.id.tvBestOfferDiscountWithCashBack)
        val ivCloseIcon: ImageView = dialog.findViewById(R.id.ivCloseIcon)
        val tvtOfferNotApplied: TextView = dialog.findViewById(R.id.tvtOfferNotApplied)

        // Because && binds tighter than ||, this reads as (an SKU offer whose offer map has
        // exactly one entry) or (an offer that is not auto-applied); either case changes the
        // heading text.
        if (offerInfo != null && offerInfo.isSkuOffer() && offerInfo.getOfferMap()?.size == 1 ||
            offerInfo != null && !offerInfo.isAutoApply()
        ) {
            tvBestOffer.text = context.getString(R.string.payu_offer_apply)
        }

        var amount = apiLayer?.payUPaymentParams?.amount?.toDouble()

        paymentOption?.apply {
            val additionalChargeByMerchant = Utils.isAdditionalChargePassedByMerchant()
            // Fee combinations win unless the merchant passed the additional charge. The second
            // path needs both a non-zero additionalCharge and a non-zero gstValue, otherwise
            // amount stays at the base value.
            if (feeCombinations != null && !additionalChargeByMerchant) {
                // The pair is read as (convenience fee, tax); a null result leaves amount
                // unchanged.
                CFManager.getCFandTaxAmountFromFeeComb(feeCombinations)
                    ?.let { (first, second) ->
                        amount = calculatePayableAmount(
                            amount,
                            cfAmount = first,
                            taxAmount = second
                        )
                    }
            } else if (this.additionalCharge != null && this.additionalCharge != 0.0
                && this.gstValue != null && this.gstValue != 0.0
            ) {
                amount = calculatePayableAmount(
                    amount,
                    additionalCharge = this.additionalCharge,
                    gstValue = gstValue, gstPercentage = gstPercentageValue
                )
            }
        }

        // Branches are checked in order: cashback and instant discount both non-zero, then
        // cashback only, then instant only, then neither.
        if ((offerInfo?.getTotalCashbackDiscount() ?: 0.0) != 0.0 &&
            (offerInfo?.getTotalInstantDiscount() ?: 0.0) != 0.0
        ) {
            tvBestOfferDiscountWithCashBack.text =
                context.getString(
                    R.string.payu_cashback_with_instant_text,
                    getFormattedAmountValue(offerInfo?.getTotalInstantDiscount()),
                    getFormattedAmountValue(offerInfo?.getTotalCashbackDiscount())
                )
            // The struck-through figure is the raw merchant amount, without fees.
            tvPayableAmount.text = context.getString(
                R.string.payu_amount_text,
                getFormattedAmountValue(apiLayer?.payUPaymentParams?.amount?.toDouble())
            )
            // A non-zero EMI revised principal is shown as its raw toString, without the
            // payu_amount_text format. Otherwise the fee-inclusive amount minus the instant
            // discount is shown, for example 1000 + 20 fee − 100 discount = 920.
            tvDiscountedAmt.text = when (InternalConfig.emiOfferInfo?.revisedPrincipalAmount) {
                null, 0.0 -> context.getString(
                    R.string.payu_amount_text,
                    getFormattedAmountValue(
                        amount?.minus(
                            InternalConfig.selectedOfferInfo?.getTotalInstantDiscount() ?: 0.0
                        )
                    )
                )

                else -> InternalConfig.emiOfferInfo?.revisedPrincipalAmount.toString()
            }
            // Assigning paintFlags replaces every existing flag instead of adding strike-through
            // to them.
            tvPayableAmount.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
            tvBestOfferDiscountWithCashBack.visibility = View.VISIBLE
            tvDiscountedAmt.visibility = View.VISIBLE
            tvPayableAmount.visibility = View.VISIBLE
        } else if ((offerInfo?.getTotalCashbackDiscount() ?: 0.0) != 0.0) {
            // This is the cashback-only case; the cashback value is shown both as the amount and
            // in the discount line.
            tvPayableNow.text = context.getString(R.string.payu_cashback_received)
            // If the font fails to load, the exception is logged and the view keeps its current
            // typeface.
            try {
                tvPayableAmount.typeface =
                    ResourcesCompat.getFont(context, R.font.roboto_medium)
            } catch (e: Exception) {
                Log.d("OfferAppliedDialog", "Exception ${e.message}")
            }
            tvPayableAmount.visibility = View.VISIBLE
            tvPayableAmount.text = context.getString(
                R.string.payu_amount_text,
                getFormattedAmountValue(offerInfo?.getTotalCashbackDiscount())
            )
            tvBestOfferDiscount.visibility = View.VISIBLE
            tvBestOfferDiscount.text = context.getString(
                R.string.payu_offer_discount_text,
                getFormattedAmountValue(offerInfo?.getTotalCashbackDiscount())
            )
        } else if ((offerInfo?.getTotalInstantDiscount() ?: 0.0) != 0.0) {
            // This is the instant-only case; it shows the same struck-through and discounted pair
            // as the combined branch, but without the cashback text.
            tvBestOfferDiscount.visibility = View.VISIBLE
            tvDiscountedAmt.visibility = View.VISIBLE
            tvPayableAmount.visibility = View.VISIBLE
            tvBestOfferDiscount.text =
                context.getString(
                    R.string.payu_offer_discount_text,
                    getFormattedAmountValue(offerInfo?.getTotalInstantDiscount())
                )
            tvPayableAmount.paintFlags =
                Paint.STRIKE_THRU_TEXT_FLAG
            tvPayableAmount.text = context.getString(
                R.string.payu_amount_text,
                getFormattedAmountValue(apiLayer?.payUPaymentParams?.amount?.toDouble())
            )
            tvDiscountedAmt.text = when (InternalConfig.emiOfferInfo?.revisedPrincipalAmount) {
                null, 0.0 -> context.getString(
                    R.string.payu_amount_text,
                    getFormattedAmountValue(
                        amount?.minus(
                            InternalConfig.selectedOfferInfo?.getTotalInstantDiscount() ?: 0.0
                        )
                    )
                )

                else -> InternalConfig.emiOfferInfo?.revisedPrincipalAmount.toString()
            }
        } else if ((offerInfo?.getTotalCashbackDiscount() ?: 0.0) == 0.0) {
            // This branch is reached when both discounts are zero or offerInfo is null. It prompts
            // with the bank name and hides the amount and discount views.
            tvPayableNow.text = context.getString(
                R.string.you_will_get_best_cashback_on,
                paymentOption?.bankName
            )
            try {
                tvPayableAmount.typeface =
                    ResourcesCompat.getFont(context, R.font.roboto_medium)
            } catch (e: Exception) {
                Log.d("OfferAppliedDialog", "Exception ${e.message}")
            }
            tvPayableAmount.visibility = View.GONE
            tvBestOfferDiscount.visibility = View.GONE
        }

        // The lookup key for the user's own choice is offerKey alone, or offerKey followed by
        // skuId for SKU offers, so it can match keys in the offer map.
        val bestOffer = if (InternalConfig.userSelectedOfferInfo?.isSkuOffer() == true)
            InternalConfig.userSelectedOfferInfo?.offerKey + InternalConfig.userSelectedOfferInfo?.sku?.skuId
        else InternalConfig.userSelectedOfferInfo?.offerKey
        // If the user's chosen offer is not in the current offer map, the choice is cleared
        // globally. The "better offer found" text then overrides any heading set earlier.
        if (InternalConfig.userSelectedOfferInfo != null &&
            offerInfo?.getOfferMap()?.get(bestOffer) == null
        ) {
            InternalConfig.userSelectedOfferInfo = null
            tvtOfferNotApplied.visibility = View.VISIBLE
            tvBestOffer.text = context.getText(R.string.payu_better_offer_found)
        }
        dialog.show()
        ivCloseIcon.setOnClickListener {
            dialog.dismiss()
        }
        // The delayed dismiss is posted on a view of the dialog and fires 15000 ms after showing,
        // even if the dialog was already closed by the close icon.
        tvBestOffer.postDelayed({
            dialog.dismiss()
        }, 15000L)
    }

    // Adds the convenience fee and its tax to the given amount.
    private fun calculatePayableAmount(
        amount: Double? = apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull(),
        additionalCharge: Double? = null,
        gstValue: Double? = null,
        gstPercentage: Double? = null,
        cfAmount: Double? = null,
        taxAmount: Double? = null,
    ): Double? {
        // Fees are added only when both fee-combination values are given or the additional charge
        // is non-zero; otherwise the amount is returned unchanged.
        if (cfAmount != null && taxAmount != null ||
            additionalCharge != null && additionalCharge != 0.0
        ) {
            // The base fee starts as the whole charge. When a GST percentage is set, the base is
            // the charge minus gstValue, or the tax is backed out of the charge: 118 at 18% gives
            // 118 / 1.18 = 100.0.
            var amountWithoutTax = "$additionalCharge"
            if (gstPercentage != null && gstPercentage != 0.0) {
                amountWithoutTax = if (gstValue != null && gstValue != 0.0) {
                    additionalCharge?.minus(gstValue)?.toString() ?: "0.0"
                } else {
                    (additionalCharge ?: 0.0).div((gstPercentage / 100).plus(1)).toString()
                }
            }
            // The tax is whatever the base leaves of the charge, for example 118 − 100 = 18.
            // Without a percentage, gstValue is used directly.
            val taxAmountValue: String = if (gstPercentage != null && gstPercentage != 0.0) {
                (additionalCharge?.minus(amountWithoutTax.toDouble())).toString()
            } else if (gstValue != null) {
                "$gstValue"
            } else {
                "0.0"
            }
            val cfAmountValue = "${cfAmount ?: 0.0}"
            val taxAmountValueFromFeeCombination = "${taxAmount ?: 0.0}"
            // On the fee-combination path (no additional charge), the passed cfAmount and
            // taxAmount are used instead, for example fee 10 and tax 1.8.
            val originalCFAmount = if (additionalCharge == null || additionalCharge == 0.0)
                cfAmountValue
            else amountWithoutTax
            val originalTaxAmount = if (additionalCharge == null || additionalCharge == 0.0)
                taxAmountValueFromFeeCombination
            else taxAmountValue
            // This combined fee-plus-tax string is only a fallback for when originalCFAmount does
            // not parse as a number.
            var amountToBePayChargedValue = additionalCharge.toString()
            if (gstPercentage == null || gstPercentage != 0.0) {
                amountToBePayChargedValue =
                    originalCFAmount.toDoubleOrNull()?.let { cfAmount ->
                        val gstValueInDouble = originalTaxAmount.toDoubleOrNull() ?: 0.0
                        (cfAmount + gstValueInDouble).toString()
                    } ?: (additionalCharge ?: 0.0).toString()
            }
            // The total is amount + base fee + tax: 1000 + 100 + 18 = 1118, or 500 + 10 + 1.8 =
            // 511.8 on the fee-combination path. A null amount yields null.
            return amount?.plus(
                originalCFAmount?.toDoubleOrNull() ?: amountToBePayChargedValue.toDouble()
            )
                ?.plus(originalTaxAmount?.toDoubleOrNull() ?: 0.0)
        }
        return amount
    }

}
