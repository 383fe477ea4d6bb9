/*
 * Fills one row of the saved payment options list from a PaymentMode, reusing the views, pay
 * button, click listener and state helpers that QuickOptionViewHolder supplies. bind reads only
 * the first entry of the mode's optionDetail and resets the shared visibilities. It then branches
 * on the mode type to pick a bank-down, offer or default state and to fill the name, type and
 * detail texts. Icons arrive asynchronously through SdkUiInitializer.apiLayer. A BNPL option whose
 * eligibility is still unknown starts a check and binds again when the result comes back, but only
 * while boundPaymentOption still refers to that option.
 */
package com.payu.ui.model.adapters.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.listeners.VerifyServiceListener
import com.payu.base.models.ApiResponse
import com.payu.base.models.BnplOption
import com.payu.base.models.CardOption
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.UPIOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.managers.OfferFilterManager
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils

class SavedOptionViewHolder(itemView: View) : QuickOptionViewHolder(itemView) {

    private val tvPaymentOptionType: TextView = itemView.findViewById(R.id.tvPaymentOptionType)
    private val tvPaymentOptionDetail: TextView = itemView.findViewById(R.id.tvPaymentOptionDetail)
    private val ivVerified: ImageView = itemView.findViewById(R.id.ivVerified)
    private val tvCvvText: TextView = itemView.findViewById(R.id.tv_cvv_text)
    private val tvCvvImg: ImageView = itemView.findViewById(R.id.tv_cvv_img)
    private val tvBNPLNotEligible: TextView = itemView.findViewById(R.id.tvBNPLNotEligible)
    /**
     * Records the option this holder last bound, so an asynchronous callback can tell, by
     * identity, whether the row has since been bound to a different option.
     */
    private var boundPaymentOption: PaymentOption? = null

    /**
     * Called after every non-bank-down state in the UPI, netbanking and wallet branches and after
     * the non-bank-down card path; the BNPL branch never calls it.
     */
    private fun enableView() {
        ViewUtils.enableViews(
            listOf(
                tvPaymentOptionType,
                tvPaymentOptionDetail
            )
        )
    }

    /**
     * Only the first entry of optionDetail is used, and a null optionDetail leaves the option
     * null. Each call rewrites texts, visibilities and listeners, so it can run again on the same
     * holder, as the BNPL check does.
     */
    fun bind(paymentMode: PaymentMode, selectedPosition: Int) {
        val paymentOption: PaymentOption? = paymentMode.optionDetail?.get(0)
        boundPaymentOption = paymentOption
        updateSelectedItem(paymentMode, selectedPosition)
        // These resets run before the branch because a reused row keeps the last state; CARD turns
        // the CVV views back on, while UPI and BNPL show the verified icon.
        tvCvvImg.visibility = View.GONE
        tvCvvText.visibility = View.GONE
        tvPaymentOptionType.visibility = View.VISIBLE
        ivVerified.visibility = View.GONE

        when (paymentMode.type) {
            PaymentType.CARD -> {
                // A CARD mode is expected to carry a CardOption here.
                val cardOption: CardOption = paymentOption as CardOption
                // The bank name is skipped when the mode name is the literal text "null" in any
                // case, such as "NULL", and the name view then keeps whatever text it already had.
                if (!paymentMode.name.equals("null", true)) {
                    tvPaymentOptionName.text = cardOption.bankName
                }
                tvPaymentOptionType.text = cardOption.cardBinInfo?.cardType?.typeName
                if (paymentMode.isBankDown) {
                    showBankDownView()
                } else {
                    showDefaultView()
                    enableView()
                }

                // The detail view is only made visible when the masked number is non-empty;
                // otherwise its visibility is left as it was and only the text is cleared.
                val maskedCardNumber = Utils.splitCardNumber(cardOption.cardNumber)
                if (maskedCardNumber.isNotEmpty()) {
                    tvPaymentOptionDetail.visibility = View.VISIBLE
                }
                tvPaymentOptionDetail.text = maskedCardNumber
                val imageParam = ImageParam(
                    paymentOption = paymentOption,
                    shouldRedirectDeeplink = true,
                    defaultDrawableRes = R.drawable.payu_cards_placeholder
                )
                // Card icons ask for deeplink redirection and fall back to the card placeholder;
                // the later icon request skips options whose own paymentType is CARD.
                SdkUiInitializer.apiLayer?.getImageForPaymentOption(imageParam, object : OnFetchImageListener {
                    override fun onImageGenerated(result: ImageDetails) {
                        ImageViewUtils.setImage(ivPaymentOptionIcon, result)
                    }
                })

                tvCvvImg.visibility = View.VISIBLE
                tvCvvText.visibility = View.VISIBLE
            }

            PaymentType.UPI, PaymentType.UPI_INTENT -> {
                // The state has a fixed priority: bank down first, then an offer marked valid on
                // the mode (shown with true), then an offer matching this option, then the default
                // view.
                if (paymentOption?.isBankDown == true) {
                    showBankDownView()
                } else if (paymentMode.isOfferValid && InternalConfig.selectedOfferInfo != null) {
                    showOfferView(true)
                    enableView()
                } else {
                    // The option is filtered alone against the user-selected UPI offer list, so a
                    // non-empty result means this option itself has an offer.
                    val offerList: MutableList<PaymentOption>? =
                        paymentOption?.let { OfferFilterManager.filterPaymentOption(InternalConfig.userSelectedOfferInfo?.upiOptionOfferInfoList, arrayListOf(it)) }
                    if (offerList?.isNotEmpty() == true && InternalConfig.selectedOfferInfo != null) {
                        showOfferView()
                        enableView()
                    } else {
                        showDefaultView()
                        enableView()
                    }
                }

                val upiOption: UPIOption = paymentOption as UPIOption
                val vpa = upiOption.vpa

                if (vpa.isNotEmpty()) {
                    tvPaymentOptionDetail.visibility = View.VISIBLE
                }
                tvPaymentOptionDetail.text = vpa
                tvPaymentOptionName.text = upiOption.bankName
                // UPI rows always show the verified icon and hide the type label, whatever state
                // was chosen above.
                ivVerified.visibility = View.VISIBLE
                tvPaymentOptionType.visibility = View.GONE
            }

            PaymentType.NB -> {
                // The bank code is read from otherParams and is used only for the offer check
                // below.
                val netbankingCode =
                    Utils.getValueFromPaymentOption("bankCode", paymentOption?.otherParams as? HashMap<String, Any?>).toString()
                tvPaymentOptionType.text =
                    tvPaymentOptionType.context.getString(R.string.payu_netbanking)
                if (paymentOption?.isBankDown == true) {
                    showBankDownView()
                } else if (paymentMode.isOfferValid && InternalConfig.selectedOfferInfo != null) {
                    showOfferView(true)
                    enableView()
                } else if (paymentOption?.paymentType?.let { Utils.isOfferAvailable(netbankingCode, it) } == true
                    && InternalConfig.selectedOfferInfo != null
                ) {
                    showOfferView()
                    enableView()
                } else {
                    showDefaultView()
                    enableView()
                }
                // Netbanking always shows the detail line, with a fixed pay-using-netbanking text
                // instead of account data.
                tvPaymentOptionDetail.visibility = View.VISIBLE
                tvPaymentOptionDetail.text =
                    tvPaymentOptionDetail.context.getString(R.string.payu_pay_using_nb_text)
                tvPaymentOptionName.text = paymentOption?.bankName
            }

            PaymentType.WALLET -> {
                // This mirrors the netbanking branch, with the wallet code and wallet strings.
                val walletCode =
                    Utils.getValueFromPaymentOption("bankCode", paymentOption?.otherParams as? HashMap<String, Any?>).toString()
                tvPaymentOptionType.text =
                    tvPaymentOptionType.context.getString(R.string.payu_wallet)
                if (paymentOption?.isBankDown == true) {
                    showBankDownView()
                } else if (paymentMode.isOfferValid && InternalConfig.selectedOfferInfo != null) {
                    showOfferView(true)
                    enableView()
                } else if (paymentOption?.paymentType?.let { Utils.isOfferAvailable(walletCode, it) } == true
                    && InternalConfig.selectedOfferInfo != null
                ) {
                    showOfferView()
                    enableView()
                } else {
                    showDefaultView()
                    enableView()
                }
                tvPaymentOptionDetail.visibility = View.VISIBLE
                tvPaymentOptionDetail.text =
                    tvPaymentOptionDetail.context.getString(R.string.pay_using_wallet_text)
                tvPaymentOptionName.text = paymentOption?.bankName
            }

            PaymentType.BNPL -> {
                val bnplOptionDetails: BnplOption = paymentOption as BnplOption
                val bnplNumber = bnplOptionDetails.phoneNumber
                if (bnplNumber.isNotEmpty()) {
                    tvPaymentOptionDetail.visibility = View.VISIBLE
                }
                tvPaymentOptionDetail.text = bnplNumber
                tvPaymentOptionName.text = bnplOptionDetails.bankName

                // isEligible works as three states: null means not yet checked, true allows paying
                // and false shows the not-eligible message.
                when (bnplOptionDetails.isEligible) {
                    null -> {
                        // The pay button stays disabled while the check runs, so no payment starts
                        // before eligibility is known.
                        ViewUtils.disableView(btnProceedToPay)
                        ivVerified.visibility = View.GONE
                        tvBNPLNotEligible.visibility = View.GONE
                        // Eligibility is unknown yet: verify it, then bind again with the result
                        SdkUiInitializer.apiLayer?.verifyEligibilityAPI(bnplOptionDetails, object : VerifyServiceListener {
                            override fun eligibilityDetails(apiResponse: ApiResponse) {
                                val error = Utils.getEligibilityDetails(
                                    apiResponse,
                                    bnplOptionDetails.paymentType!!
                                )
                                // The option counts as eligible exactly when getEligibilityDetails
                                // returns no error. The flag is stored on the option object
                                // itself, so later binds of that option take the true or false
                                // branch.
                                bnplOptionDetails.isEligible = error == null
                                // If the row was rebound to another option meanwhile, redrawing
                                // here would overwrite it; the stored flag still takes effect on
                                // the next bind.
                                if (boundPaymentOption === bnplOptionDetails) {
                                    // On this second pass isEligible is no longer null, so no new
                                    // check starts.
                                    bind(paymentMode, selectedPosition)
                                }
                            }
                        })
                    }

                    true -> {
                        ViewUtils.enableView(btnProceedToPay)
                        ivVerified.visibility = View.VISIBLE
                        tvBNPLNotEligible.visibility = View.GONE
                    }

                    false -> {
                        ViewUtils.disableView(btnProceedToPay)
                        ivVerified.visibility = View.GONE
                        tvBNPLNotEligible.visibility = View.VISIBLE
                    }
                }
                tvPaymentOptionType.visibility = View.GONE
            }

            else -> {}
        }

        // The listeners are set again on each bind and replace the earlier ones; when the option
        // is null, a tap on pay does nothing.
        btnProceedToPay.setOnClickListener {
            paymentOption?.let { option ->
                makePayment(btnProceedToPay.context, option)
            }
        }

        rlQuickOptions.setOnClickListener {
            // The position is read at click time through adapterPosition, not taken from
            // the bind-time selectedPosition, so it stays right after list changes.
            onItemClickListener?.invoke(paymentMode, adapterPosition, true)
        }

        // Non-card icons ask for no deeplink redirection and fall back to a drawable chosen by the
        // mode type. A BNPL rebind requests the icon again.
        if (paymentOption?.paymentType != PaymentType.CARD) {
            paymentOption?.let { option ->
                val imageParam = ImageParam(
                    paymentOption = option,
                    shouldRedirectDeeplink = false,
                    defaultDrawableRes = Utils.getDefaultDrawable(paymentMode.type)
                )
                SdkUiInitializer.apiLayer?.getImageForPaymentOption(imageParam, object :
                    OnFetchImageListener {
                    override fun onImageGenerated(result: ImageDetails) {
                        ImageViewUtils.setImage(ivPaymentOptionIcon, result)
                    }
                })
            }
        }
    }
}
