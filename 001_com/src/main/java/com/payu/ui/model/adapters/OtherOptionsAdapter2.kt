/*
 * Shows the "More Options" payment modes in a list and sends a tap on a row to the right checkout
 * step. Each bind first resets the row to enabled, full-opacity views, because holders are
 * recycled. It then picks an icon by PaymentType and greys out UPI or L1 rows that are marked
 * down. For L1 rows, the icon is requested from SdkUiInitializer.apiLayer, and BitmapFetchListener
 * sets it on the holder later. Each holder has one click listener, set in init, which ignores
 * repeat taps within one second. The listener logs the tap through CheckoutEventTracker and then,
 * depending on the type, loads a fragment, asks the view model to open options, or calls the API
 * layer.
 */
package com.payu.ui.model.adapters

import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.CheckoutEventTracker
import com.payu.ui.model.utils.PayuUiHelper
import com.payu.ui.model.utils.PaymentUtils
import com.payu.ui.view.fragments.AddCardFragment
import com.payu.ui.view.fragments.SavedCardsFragment
import com.payu.ui.view.fragments.WalletFragment
import com.payu.ui.viewmodel.CheckoutViewModel

/**
 * Adapter for displaying other payment options (Cards, Net Banking, Wallets, UPI, etc.)
 * Supports click events, dynamic icons, offers, and bank down scenarios
 */
class OtherOptionsAdapter2(
    val viewModel: CheckoutViewModel,
    var otherOptionList: java.util.ArrayList<PaymentMode>
) : RecyclerView.Adapter<OtherOptionsAdapter2.OtherOptionViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OtherOptionViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.other_option_list_item, parent, false)
        return OtherOptionViewHolder(itemView)
    }

    /**
     * Every flag changed by the down branches below is set back to its normal value first. Without
     * this, a recycled holder that last showed a down row would stay disabled and faded on a
     * healthy row.
     */
    override fun onBindViewHolder(holder: OtherOptionViewHolder, position: Int) {
        // Bind data from PaymentMode object
        holder.nameTextView.text = otherOptionList[position].name
        holder.detailsTextView.text = otherOptionList[position].l1OptionSubText
        holder.detailsTextView.visibility = View.VISIBLE
        holder.bankDownTextView.visibility = View.GONE
        holder.containerLayout.isEnabled = true
        holder.iconImageView.apply {
            alpha = 1f
            isEnabled = true
        }
        holder.nameTextView.apply {
            alpha = 1f
            isEnabled = true
        }
        holder.rightArrowImageView.apply {
            alpha = 1f
            isEnabled = true
        }

        // Handle offer display: show or hide based on offer availability
        if (otherOptionList[position].isOfferAvailable) {
            holder.offerTextView.visibility = View.VISIBLE
        } else {
            holder.offerTextView.visibility = View.GONE
        }

        // Set icon based on payment mode type
        when (otherOptionList[position].type) {
            PaymentType.CARD -> {
                holder.iconImageView.setImageResource(R.drawable.payu_credit_debit_cards)
            }
            PaymentType.NB -> {
                holder.iconImageView.setImageResource(R.drawable.payu_netbanking)
            }
            PaymentType.WALLET -> {
                holder.iconImageView.setImageResource(R.drawable.payu_wallet)
            }
            PaymentType.UPI -> {
                // Special handling if UPI payment mode is down
                if (otherOptionList[position].isPaymentModeDown) {
                    val paymentMode = otherOptionList[position]
                    holder.bankDownTextView.text = paymentMode.l1OptionSubText
                    holder.bankDownTextView.visibility = View.VISIBLE

                    // Hide all details for down option
                    holder.offerTextView.visibility = View.GONE
                    holder.detailsTextView.visibility = View.GONE

                    // Disable the option and gray out all elements
                    holder.containerLayout.isEnabled = false
                    holder.iconImageView.apply {
                        alpha = 0.5f
                        isEnabled = false
                    }
                    holder.nameTextView.apply {
                        alpha = 0.5f
                        isEnabled = false
                    }
                    holder.rightArrowImageView.apply {
                        alpha = 0.5f
                        isEnabled = false
                    }
                }
                holder.iconImageView.setImageResource(R.drawable.payu_upi)
            }
            PaymentType.EMI -> {
                holder.iconImageView.setImageResource(R.drawable.payu_emi)
            }
            PaymentType.NEFTRTGS -> {
                holder.iconImageView.setImageResource(R.drawable.payu_neft_rtgs)
            }
            PaymentType.L1_OPTION -> {
                // Dynamically fetch icon for L1 options
                val optionDetails = otherOptionList[position].optionDetail
                // L1 rows require optionDetail to be non-null and non-empty. The !! and [0] throw
                // otherwise. Only the first option decides the icon and the bank-down state.
                val option = optionDetails!![0]

                // Map payment type to appropriate fallback icon
                val iconType = when (option.paymentType) {
                    PaymentType.NB -> R.drawable.payu_netbanking
                    PaymentType.UPI -> R.drawable.payu_upi
                    PaymentType.WALLET -> R.drawable.payu_wallet
                    PaymentType.EMI -> R.drawable.payu_emi
                    else -> R.drawable.payu_netbanking
                }

                // Request icon fetch from API layer
                val imageData = ImageParam(option, false, iconType)
                // The ?. skips the request when apiLayer is null. Otherwise the bitmap arrives
                // later through BitmapFetchListener, which writes it to this holder's
                // ivPaymentOptionIcon.
                SdkUiInitializer.apiLayer?.getImageForPaymentOption(
                    imageData,
                    BitmapFetchListener(holder)
                )

                // Handle bank down scenario for L1 options
                if (otherOptionList[position].optionDetail!![0].isBankDown) {
                    holder.bankDownTextView.visibility = View.VISIBLE

                    // Hide all details and disable the option
                    holder.offerTextView.visibility = View.GONE
                    holder.detailsTextView.visibility = View.GONE
                    holder.containerLayout.isEnabled = false
                    holder.iconImageView.apply {
                        alpha = 0.5f
                        isEnabled = false
                    }
                    holder.nameTextView.apply {
                        alpha = 0.5f
                        isEnabled = false
                    }
                    holder.rightArrowImageView.apply {
                        alpha = 0.5f
                        isEnabled = false
                    }
                }
            }
            else -> {
                // Default icon for unknown types
                holder.iconImageView.setImageResource(R.drawable.payu_credit_debit_cards)
            }
        }
    }

    /**
     * The row count follows otherOptionList directly. Replacing or changing the list needs a
     * matching notify call for the rows to refresh.
     */
    override fun getItemCount(): Int = otherOptionList.size

    /**
     * This is an inner class so the click listener can read the adapter's current otherOptionList
     * and viewModel. The listener is attached once per holder, not on every bind.
     */
    inner class OtherOptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameTextView: TextView = itemView.findViewById(R.id.tvPaymentOptionName)
        val detailsTextView: TextView = itemView.findViewById(R.id.tvPaymentOptionDetails)
        val offerTextView: TextView = itemView.findViewById(R.id.tvOfferText)
        val bankDownTextView: TextView = itemView.findViewById(R.id.tvBankDown)
        val iconImageView: ImageView = itemView.findViewById(R.id.ivPaymentOptionIcon)
        val rightArrowImageView: ImageView = itemView.findViewById(R.id.ivRightArrow)
        val containerLayout: RelativeLayout = itemView.findViewById(R.id.rlOtherOption)
        /**
         * The debounce timestamp lives on each holder, so the one-second window applies per row.
         * Tapping two different rows quickly is not blocked.
         */
        var lastClickTime: Long = 0

        init {
            // Set click listener with debounce mechanism to prevent rapid multiple clicks
            containerLayout.setOnClickListener {
                // Only accepted clicks update lastClickTime. For example, taps at 5000 ms and 5600
                // ms: the second is dropped, since 600 < 1000. A tap at 6100 ms passes, since 1100
                // ≥ 1000.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return@setOnClickListener // Ignore clicks within 1 second
                }
                lastClickTime = SystemClock.elapsedRealtime()

                // The position is read at click time, so the click acts on whatever mode is bound
                // to the row now, not the one bound when the listener was attached.
                val paymentMode = otherOptionList[adapterPosition]
                // This flag is cleared on every accepted click. Only the EMI branch sets it back
                // to true.
                viewModel.isEmiSelected = false
                when (paymentMode.type) {
                    PaymentType.CARD -> {
                        CheckoutEventTracker.trackPaymentOptionClick(
                            viewModel.application, "Cards", "More Options", paymentMode.isOfferAvailable
                        )
                        // Show saved cards when available, otherwise open the add card screen
                        val savedCardsState = viewModel.savedCardsState
                        // Saved cards open only if the state exists, its list is non-empty and
                        // hideSavedCards is false. The !! on hideSavedCards throws if it is null.
                        // Example: two saved cards with hideSavedCards false open
                        // SavedCardsFragment; an empty list opens AddCardFragment.
                        if (savedCardsState.value != null &&
                            !savedCardsState.value!!.savedCards.isNullOrEmpty() &&
                            !savedCardsState.value?.hideSavedCards!!
                        ) {
                            val fragment: Fragment = SavedCardsFragment()
                            val bundle = Bundle()
                            // The saved cards list and the add-card flag are passed to
                            // SavedCardsFragment as arguments under these keys.
                            bundle.putParcelableArrayList("PayUSavedCards", savedCardsState.value?.savedCards!!)
                            bundle.putBoolean("should_hide_add_card", false)
                            fragment.arguments = bundle
                            viewModel.loadFragment(fragment, null)
                        } else {
                            viewModel.loadFragment(AddCardFragment(), null)
                        }
                    }
                    PaymentType.NB, PaymentType.WALLET -> {
                        val optionName = if (paymentMode.type == PaymentType.NB) "NetBanking" else "Wallet"
                        CheckoutEventTracker.trackPaymentOptionClick(
                            viewModel.application, optionName, "More Options", paymentMode.isOfferAvailable
                        )
                        // The modes are scanned from viewModel.otherOptions, not from this
                        // adapter's list. This requires its value to be non-null.
                        val paymentModesList = viewModel.otherOptions.value!!
                        val paymentType = paymentMode.type!!

                        // Take the first option of the last matching payment mode
                        var paymentOption: PaymentOption? = null
                        for (mode in paymentModesList) {
                            if (mode.type == paymentType && !mode.optionDetail.isNullOrEmpty()) {
                                paymentOption = mode.optionDetail?.get(0)
                            }
                        }

                        // The offer check runs only when an option was found and the tapped mode
                        // shows an offer. selectedPaymentMode is stored on the view model before
                        // the request goes out. Without an offer, the mode's options open
                        // directly.
                        if (paymentOption != null && paymentMode.isOfferAvailable) {
                            viewModel.selectedPaymentMode = paymentMode
                            SdkUiInitializer.apiLayer?.checkOfferDetails(
                                paymentOption,
                                viewModel.offerDetailsListener
                            )
                        } else {
                            viewModel.openPaymentModeOptions(paymentMode)
                        }
                    }
                    PaymentType.EMI -> {
                        CheckoutEventTracker.trackPaymentOptionClick(
                            viewModel.application, "EMI", "More Options", paymentMode.isOfferAvailable
                        )
                        // The flag is set before emiDetails is called, and the view model itself
                        // is the argument to that call.
                        viewModel.isEmiSelected = true
                        SdkUiInitializer.apiLayer?.emiDetails(viewModel)
                    }
                    PaymentType.UPI -> {
                        CheckoutEventTracker.trackPaymentOptionClick(
                            viewModel.application, "UPI", "More Options", paymentMode.isOfferAvailable
                        )
                        val paymentOptionList = PaymentUtils.getOptionsForType(
                            viewModel.otherOptions.value!!,
                            paymentMode.type!!
                        )
                        // Example: three UPI options show the option list. A single UPI option
                        // opens VPA entry. A single non-UPI option shows the list only if it is a
                        // UPI_INTENT option with non-empty intent options. A null or empty result
                        // does nothing.
                        if (paymentOptionList != null && paymentOptionList.size > 0) {
                            if (paymentOptionList.size != 1) {
                                viewModel.showPaymentOptionList(paymentOptionList, paymentMode.type!!)
                            } else if (PaymentUtils.containsPaymentType(paymentOptionList, PaymentType.UPI)) {
                                // Single UPI option: open VPA entry directly
                                val paymentOption = PaymentUtils.getUpiOption(paymentOptionList)
                                if (paymentOption != null) {
                                    // The new flow state is set to VPA before getPaymentModel
                                    // builds the model, and the model is sent to WalletFragment in
                                    // its arguments.
                                    val paymentFlowState = PaymentFlowState()
                                    paymentFlowState.paymentState = PaymentState.VPA
                                    val paymentModel = PaymentUtils.getPaymentModel(paymentOption, paymentFlowState)
                                    val fragment: Fragment = WalletFragment()
                                    val bundle = Bundle()
                                    bundle.putParcelable("paymentModel", paymentModel)
                                    fragment.arguments = bundle
                                    // This is the only branch that loads its fragment with a tag.
                                    // The card branch passes null.
                                    viewModel.loadFragment(fragment, "WalletFragment")
                                }
                            } else {
                                val intentOptions = PaymentUtils.getIntentOptions(paymentOptionList)
                                if (PaymentUtils.containsPaymentType(paymentOptionList, PaymentType.UPI_INTENT) &&
                                    intentOptions != null && intentOptions.size > 0
                                ) {
                                    viewModel.showPaymentOptionList(paymentOptionList, paymentMode.type!!)
                                }
                            }
                        }
                    }
                    PaymentType.L1_OPTION -> {
                        CheckoutEventTracker.trackPaymentOptionClick(
                            viewModel.application, paymentMode.name, "More Options", paymentMode.isOfferAvailable
                        )
                        // The view model receives the type and the first option. The option is
                        // null when optionDetail is null, and the get throws if the list is empty.
                        viewModel.openPaymentOption(paymentMode.type, paymentMode.optionDetail?.get(0))
                    }
                    PaymentType.NEFTRTGS -> {
                        val optionDetail = paymentMode.optionDetail
                        // With more than one option, the list opens for the user to choose.
                        // Otherwise the first option is paid at once, so optionDetail must be
                        // non-null and non-empty. For example, one NEFT option goes straight to
                        // makePayment.
                        if (optionDetail!!.size > 1) {
                            viewModel.openPaymentModeOptions(paymentMode)
                        } else {
                            // Single option: pay directly
                            SdkUiInitializer.apiLayer?.let { apiLayer ->
                                val paymentOption = optionDetail[0]!!
                                val paymentModel = PaymentModel()
                                paymentModel.paymentOption = paymentOption
                                // There is no flow state for this direct payment. The
                                // additional-charge info is built from the same first option that
                                // is being paid.
                                paymentModel.paymentFlowState = null
                                apiLayer.makePayment(
                                    paymentModel,
                                    PayuUiHelper.getAdditionalChargeInfo(
                                        viewModel.application,
                                        paymentMode.optionDetail?.get(0)?.additionalCharge
                                    )
                                )
                            }
                        }
                    }
                    else -> {
                    }
                }
            }
        }
    }


}
