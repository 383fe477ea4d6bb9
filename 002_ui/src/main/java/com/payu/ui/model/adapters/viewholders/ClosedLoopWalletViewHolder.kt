/*
 * Renders one closed-loop wallet or Sodexo row in the quick-options list, using views and helpers
 * inherited from QuickOptionViewHolder. bind treats the first option detail as a SodexoCardOption,
 * sets the logo, and picks the bank-down, offer or default styling. It then shows the balance
 * according to the option's fetch status. The balance is compared with the payment amount from
 * SdkUiInitializer.apiLayer, and the result either relabels the pay button or disables the row. A
 * tap on the row reports whether the balance is fetched (status 1), and the pay button starts a
 * payment with the same option.
 */
package com.payu.ui.model.adapters.viewholders

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentType
import com.payu.base.models.SodexoCardOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils

class ClosedLoopWalletViewHolder(itemView: View) : QuickOptionViewHolder(itemView) {

    private val tvWalletBalance: TextView = itemView.findViewById(R.id.tvWalletBalance)
    private val tvErrorButton: TextView = itemView.findViewById(R.id.tvErrorButton)
    private val tvLowBalance: TextView = itemView.findViewById(R.id.tvLowBalance)
    private val tvCvvText: TextView = itemView.findViewById(R.id.tv_cvv_text)

    /**
     * Only the icon and the pay button are passed to ViewUtils.disableViews. The row container
     * rlQuickOptions is not in the list.
     */
    private fun showBankDownViewForClosedLoopWallet() {
        ViewUtils.disableViews(
            listOf(
                ivPaymentOptionIcon, btnProceedToPay
            )
        )
    }

    /**
     * Used on a tap while the balance is not yet fetched. It shows the fetching message in the
     * same grey as the balance text.
     */
    private fun showFetchingTextForClw(tvPaymentOptionDetail: TextView) {
        tvPaymentOptionDetail.setTextColor(
            ContextCompat.getColor(tvPaymentOptionDetail.context, R.color.payu_color_7b7b7b)
        )
        tvPaymentOptionDetail.text = tvPaymentOptionDetail.context?.getString(R.string.payu_fetching_details)
    }

    /**
     * A fetchedStatus of -1 shows the fetching message and 0 shows the tap-to-retry message. Any
     * other value renders the real balance through updateBalanceView.
     */
    private fun updateFetchStatusBasedText(
        fetchedStatus: Int,
        sodexoCardOption: SodexoCardOption
    ) {
        tvWalletBalance.run {
            visibility = View.VISIBLE
            setTextColor(ContextCompat.getColor(context, R.color.payu_color_7b7b7b))
            when (fetchedStatus) {
                -1 -> text = context.getString(R.string.payu_fetching_details)
                0 -> text = context?.getString(R.string.payu_tap_to_try_again_clw)
                else -> updateBalanceView(sodexoCardOption)
            }
        }
    }

    private fun lowBalanceView() {
        tvLowBalance.visibility = View.VISIBLE
        ViewUtils.disableViews(
            listOf(
                rlQuickOptions,
                ivPaymentOptionIcon,
                tvPaymentOptionName
            )
        )
    }

    /**
     * A missing amount, or a balance that is missing or does not parse, counts as 0.0, and a
     * balance equal to the amount counts as too low. For a closed-loop wallet with amount 100, a
     * balance of "80" shows the error button and relabels the pay button as recharge-and-pay,
     * while "150" hides the error button and shows pay now. For other types, a balance at or below
     * the amount calls lowBalanceView instead.
     */
    private fun updateBalanceView(sodexoCardOption: SodexoCardOption) {
        val amount =
            SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDouble() ?: 0.0
        val balance = sodexoCardOption.balance?.toDoubleOrNull() ?: 0.0
        if (sodexoCardOption.paymentType == PaymentType.CLOSED_LOOP_WALLET) {
            if (balance <= amount) {
                tvErrorButton.visibility = View.VISIBLE
                btnProceedToPay.text =
                    btnProceedToPay.context?.getString(R.string.payu_recharge_and_pay)
            } else {
                tvErrorButton.visibility = View.GONE
                btnProceedToPay.text = btnProceedToPay.context?.getString(R.string.payu_pay_now)
            }
        } else {
            if (balance <= amount)
                lowBalanceView()
        }
        tvWalletBalance.text =
            tvWalletBalance.context.getString(R.string.payu_balance, balance)
    }

    /**
     * The URL in InternalConfig.logo is preferred and fetched as a bitmap through apiLayer, with
     * the callback setting it on the icon. If that URL is null or empty, the config's merchantLogo
     * drawable resource is used instead. If neither exists, nothing is set.
     */
    private fun setPaymentIcon() {
        if (!InternalConfig.logo.isNullOrEmpty()) {
            SdkUiInitializer.apiLayer?.getBitmapImageFormURL(
                InternalConfig.logo!!,
                object : OnFetchImageListener {
                    override fun onImageGenerated(result: ImageDetails) {
                        ImageViewUtils.setImage(ivPaymentOptionIcon, result)
                    }
                })
        } else {
            SdkUiInitializer.apiLayer?.getConfig()?.merchantLogo?.let { logoId ->
                ivPaymentOptionIcon.context?.let { context ->
                    ivPaymentOptionIcon.setImageDrawable(
                        ContextCompat.getDrawable(
                            context, logoId
                        )
                    )
                }
            }
        }
    }

    fun bind(
        paymentMode: PaymentMode,
        selectedPosition: Int
    ) {
        // Only the first entry of optionDetail is used. If it is not a SodexoCardOption,
        // paymentOption is null, and the balance, image and payment steps below are skipped.
        val paymentOption = (paymentMode.optionDetail?.get(0) as? SodexoCardOption)
        tvPaymentOptionName.text = paymentMode.name
        tvCvvText.visibility = View.GONE
        setPaymentIcon()
        updateSelectedItem(paymentMode, selectedPosition)
        // bankCode is read from the option's otherParams map. Together with the mode type, it
        // drives the offer check below.
        val bankCode: String? = Utils.getValueFromPaymentOption(
            "bankCode",
            (paymentOption?.otherParams as? HashMap<*, *>)
        ) as String?
        if (paymentMode.isBankDown) {
            showBankDownViewForClosedLoopWallet()
        } else if (paymentMode.isOfferValid && InternalConfig.selectedOfferInfo != null) {
            showOfferView(true)
        } else {
            val type = paymentMode.type
            if (bankCode != null && type != null && Utils.isOfferAvailable(bankCode, type) &&
                InternalConfig.selectedOfferInfo != null
            ) {
                showOfferView()
            } else {
                showDefaultView()
            }
        }
        paymentOption?.run {
            updateFetchStatusBasedText(this.fetchedStatus, this)
            // Sodexo cards show the card image as the payment option icon
            if (paymentMode.type == PaymentType.SODEXO) {
                // The option's image is requested through apiLayer with payu_cards_placeholder in
                // the ImageParam, and any result that arrives is set on the payment icon.
                ImageParam(this, false, R.drawable.payu_cards_placeholder).let {
                    SdkUiInitializer.apiLayer?.getImageForPaymentOption(it,
                        object : OnFetchImageListener {
                            override fun onImageGenerated(result: ImageDetails) {
                                ImageViewUtils.setImage(ivPaymentOptionIcon, result)
                            }
                        })
                }
            }
        }
        rlQuickOptions.setOnClickListener {
            // Only status 1 counts as fetched. For any other status, or when there is no option,
            // the fetching text is shown before the click is forwarded, and the third argument
            // tells the listener whether the balance is ready.
            if (paymentOption == null || paymentOption.fetchedStatus != 1) {
                showFetchingTextForClw(tvWalletBalance)
            }
            onItemClickListener?.invoke(
                paymentMode,
                adapterPosition,
                paymentOption != null && paymentOption.fetchedStatus == 1
            )
        }
        // Without a SodexoCardOption the button does nothing. Otherwise makePayment receives the
        // button's context and the option.
        btnProceedToPay.setOnClickListener {
            paymentOption?.run {
                makePayment(this@ClosedLoopWalletViewHolder.btnProceedToPay.context, this)
            }
        }
    }
}
