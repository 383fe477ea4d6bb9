/*
 * Renders one quick payment option row in one of three display states: bank down, offer badge or
 * default. The proceed button is shown only on the row whose adapter position equals the selected
 * position. Button colors come from the SDK config when the holder is built. Selecting a row
 * writes the shared InternalConfig.isPaymentOptionSelected flag, which showOfferView reads, so the
 * offer badge reflects whichever row last ran updateSelectedItem as the selected one. makePayment
 * passes the api layer a payment model built from the option and a toolbar built from its
 * additional charge.
 */
package com.payu.ui.model.adapters.viewholders

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils

/**
 * ViewHolder for quick payment options.
 *
 * @property ivPaymentOptionIcon Image view for the payment option icon.
 * @property tvPaymentOptionName Text view for the payment option name.
 * @property tvOfferText Text view for offer text.
 * @property btnProceedToPay Button to proceed to payment.
 * @property rlQuickOptions Layout for quick options.
 * @constructor Creates an instance of [QuickOptionViewHolder] with the provided item view.
 */
open class QuickOptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val ivPaymentOptionIcon: ImageView = itemView.findViewById(R.id.ivPaymentOptionIcon)
    val tvPaymentOptionName: TextView = itemView.findViewById(R.id.tvPaymentOptionName)
    val tvOfferText: TextView = itemView.findViewById(R.id.tvOfferText)
    val btnProceedToPay: Button = itemView.findViewById(R.id.btnProceedToPay)
    val rlQuickOptions: ConstraintLayout = itemView.findViewById(R.id.rlQuickOptions)

    /**
     * Private and toggled only by the three show methods, which keep it and tvOfferText from being
     * visible at the same time.
     */
    private val tvBankDown: TextView = itemView.findViewById(R.id.tvBankDown)

    /**
     * Functional interface for handling item clicks in the quick option view holder.
     */
    var onItemClickListener: ((PaymentMode, Int, Boolean) -> Unit)? = null

    init{
        // Colors are applied once per holder. When apiLayer or its config is null, the configured
        // value passed is null alongside the bundled color resource.
        btnProceedToPay.context?.let {
            val btnColor = SdkUiInitializer.apiLayer?.getConfig()?.primaryColor
            ViewUtils.updateBackgroundColor(
                it,
                btnProceedToPay,
                btnColor,
                R.color.one_payu_colorPrimary
            )

            val textColor = SdkUiInitializer.apiLayer?.getConfig()?.baseTextColor
            ViewUtils.updateTextColor(
                it,
                btnProceedToPay,
                textColor,
                R.color.one_payu_baseTextColor
            )

        }
    }


    /**
     * Shows "Bank Down" view.
     */
    internal fun showBankDownView() {
        // The bank-down state hides the offer badge and disables the row container, then disables
        // the icon and name views so the option cannot be used.
        tvBankDown.visibility = View.VISIBLE
        tvOfferText.visibility = View.GONE
        rlQuickOptions.isEnabled = false
        ViewUtils.disableViews(
            listOf(
                ivPaymentOptionIcon,
                tvPaymentOptionName
            )
        )
    }

    /**
     * Shows the offer view.
     *
     * @param isOfferValid Indicates whether the offer is valid.
     */
    internal fun showOfferView(isOfferValid: Boolean = false) {
        // Reverses everything showBankDownView changed before choosing the badge text, so a
        // recycled holder that was bank-down becomes usable again.
        tvBankDown.visibility = View.GONE
        tvOfferText.visibility = View.VISIBLE
        rlQuickOptions.isEnabled = true
        ViewUtils.enableViews(
            listOf(
                ivPaymentOptionIcon,
                tvPaymentOptionName
            )
        )

        // Both conditions are required. For example, if isOfferValid is true but the global flag
        // is false because the last selected row was a CARD option, the generic offers text and
        // primary color are shown.
        if (isOfferValid && InternalConfig.isPaymentOptionSelected) {
            tvOfferText.text = tvOfferText.context?.getString(R.string.payu_offer_applied)
            tvOfferText.context?.let { context ->
                ViewUtils.updateBackgroundColor(
                    context, tvOfferText,
                    R.color.payu_color_36b37e.toString(),
                    R.color.payu_color_36b37e
                )
            }
        } else {
            tvOfferText.text = tvOfferText.context?.getString(R.string.payu_offers)
            tvOfferText.context?.let {
                val btnColor = SdkUiInitializer.apiLayer?.getConfig()?.primaryColor
                ViewUtils.updateBackgroundColor(
                    it,
                    tvOfferText,
                    btnColor,
                    R.color.one_payu_colorPrimary
                )
            }
        }
    }

    /**
     * Shows the default view.
     */
    internal fun showDefaultView() {
        // Same enabling as the offer state but with no badge at all.
        tvBankDown.visibility = View.GONE
        tvOfferText.visibility = View.GONE
        rlQuickOptions.isEnabled = true
        ViewUtils.enableViews(
            listOf(
                ivPaymentOptionIcon,
                tvPaymentOptionName
            )
        )

    }


    private fun handleItemSelection(paymentType: PaymentType) {
        // CARD rows never show the proceed button here. For CARD the result is GONE and the flag
        // becomes false; for any other type it is VISIBLE and the flag becomes true.
        val visibility = if (paymentType ==   PaymentType.CARD) View.GONE else View.VISIBLE
        btnProceedToPay.visibility = visibility
        InternalConfig.isPaymentOptionSelected = (visibility == View.VISIBLE)
    }


    private fun handleNoSelection() {
        // Leaves InternalConfig.isPaymentOptionSelected untouched, so the flag keeps the value
        // written by the selected row.
        btnProceedToPay.visibility = View.GONE
    }

    internal fun makePayment(context: Context, paymentOption: PaymentOption) {
        // No second argument is given to getPaymentModel. The toolbar shown during payment is
        // built from the option's additionalCharge.
        SdkUiInitializer.apiLayer?.updatePaymentState(
            Utils.getPaymentModel(paymentOption, null), ViewUtils.getToolbar(
                context, paymentOption.additionalCharge
            )
        )
    }

    internal fun updateSelectedItem(
        paymentMode: PaymentMode, selectedPosition: Int
    ) {
        // Unselected rows also clear isOfferValid on the shared PaymentMode model, so an offer
        // marked valid survives only on the selected item.
        if (selectedPosition == adapterPosition) {
            handleItemSelection(paymentMode.type)
        } else {
            paymentMode.isOfferValid = false
            handleNoSelection()
        }
    }

}
