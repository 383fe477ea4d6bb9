/*
 * Shows a list of payment modes as rows, each with an icon, a name, an optional offer badge, an
 * optional no-cost EMI badge and a disabled "down" state. UPI rows can also show a horizontal
 * strip of top UPI apps. Because holders are recycled, each bind first resets the row to its
 * active, plain state and then applies the changes for that mode's type. Taps go to the adapter
 * listener, which gets setSelectedPaymentMode and then otherOptionSelected. Single-option
 * NEFT/RTGS rows also update the selected option and validate the offer. Icons fetched
 * asynchronously are applied only if the holder still shows the option that asked for them.
 */
package com.payu.ui.model.adapters

import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.listeners.BottomSheetValidateApiListener
import com.payu.ui.model.listeners.OfferApplyListener
import com.payu.ui.model.listeners.OnOtherPaymentOptionsAdapterListener
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils

/**
 * The list and fragment manager are public vars, but nothing here calls notifyDataSetChanged, so
 * the caller must notify the adapter after replacing or editing otherOptionList. The offer,
 * validate-API and fragment-manager references are only passed on to the nested UpiIntentAdapter.
 */
class OtherPaymentOptionsAdapter(val offerApplyListener: OfferApplyListener,
                                 val bottomSheetValidateApiListener: BottomSheetValidateApiListener?,
                                 var otherOptionList : ArrayList<PaymentMode>,
                                 var childFragmentManager : FragmentManager,
                                 val onOtherPaymentOptionsAdapterListener: OnOtherPaymentOptionsAdapterListener) :
    RecyclerView.Adapter<OtherPaymentOptionsAdapter.ViewHolder>() {

    /**
     * The row's down message comes from the mode's l1OptionSubText and not from a string resource.
     */
    private fun showPaymentModeDownView(paymentMode: PaymentMode, holder: ViewHolder) {
        holder.tvBankDown.text = paymentMode.l1OptionSubText
        showBankDownView(holder)
    }

    /**
     * Hides the offer badge and disables the container, so its click listener gets no tap. The
     * icon, name and arrow are greyed through ViewUtils.
     */
    private fun showBankDownView(holder: ViewHolder) {
        holder.tvBankDown.visibility = View.VISIBLE
        holder.tvOfferText.visibility = View.GONE
        holder.clOtherOptions.isEnabled = false
        ViewUtils.disableView(holder.ivPaymentOptionIcon)
        ViewUtils.disableView(holder.tvPaymentOptionName)
        ViewUtils.disableView(holder.ivRightArrow)
    }

    /**
     * Undoes every change made by showBankDownView. bind calls it first so that a recycled holder
     * that last showed a down row starts out enabled again.
     */
    private fun showBankActiveView(holder: ViewHolder) {
        holder.tvBankDown.visibility = View.GONE
        holder.tvOfferText.visibility = View.VISIBLE
        holder.clOtherOptions.isEnabled = true
        ViewUtils.enableView(holder.ivPaymentOptionIcon)
        ViewUtils.enableView(holder.tvPaymentOptionName)
        ViewUtils.enableView(holder.ivRightArrow)
    }


    companion object {
        /**
         * This is the UPI app count at which a row switches behaviour. With exactly 1 app, a tap
         * on the row selects the mode. With more than 1 app, the strip and the arrow handle
         * selection.
         */
        private const val MINIMUM_TOP_APP_LIST = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        System.currentTimeMillis()
        val view = inflater.inflate(R.layout.other_option_list_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * Each PaymentMode in otherOptionList is one row; there are no view types or headers.
     */
    override fun getItemCount(): Int = otherOptionList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(position)

    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val ivPaymentOptionIcon: ImageView = itemView.findViewById(R.id.ivPaymentOptionIcon)
        val ivRightArrow: ImageView = itemView.findViewById(R.id.ivRightArrow)
        val tvPaymentOptionName: TextView = itemView.findViewById(R.id.tvPaymentOptionName)
        val tvOfferText: TextView = itemView.findViewById(R.id.tvOfferText)
        val tvBankDown: TextView = itemView.findViewById(R.id.tvBankDown)
        val clOtherOptions: ConstraintLayout = itemView.findViewById(R.id.clOtherOptions)
        val rvTopUpiIntent: RecyclerView = itemView.findViewById(R.id.rvTopUpiIntent)
        val tvNoCostEmi: TextView = itemView.findViewById(R.id.tvNoCostEmi)
        /**
         * Time of the last tap that was accepted, used for the one-second guard. A tap that is
         * ignored does not move this value.
         */
        private var mLastClickTime = 0L
        /**
         * Records which option this holder last started an image fetch for. A callback that
         * arrives after the holder has been rebound is then dropped.
         */
        private var boundImageOption: PaymentOption? = null

        fun bind(position: Int) {
            tvPaymentOptionName.text = otherOptionList[position].name
            showBankActiveView(this)
            // The offer badge is tinted with the configured primary colour. When the API layer or
            // its config is null, ViewUtils gets a null colour along with the default colour
            // resource.
            if (otherOptionList[position].isOfferValid) {
                tvOfferText.visibility = View.VISIBLE

                itemView.context?.let {
                    val primaryColor = SdkUiInitializer.apiLayer?.config?.primaryColor
                    ViewUtils.updateBackgroundColor(
                        it,
                        tvOfferText,
                        primaryColor,
                        R.color.one_payu_colorPrimary
                    )
                }
            } else {
                tvOfferText.visibility = View.GONE
            }
            // These views are cleared on every bind because only the EMI and UPI branches turn
            // them back on. Without this, a recycled row would keep the badge or strip of an
            // earlier mode.
            rvTopUpiIntent.visibility = View.GONE
            tvNoCostEmi.visibility = View.GONE
            // Removes the arrow handler left by an earlier UPI row. Only the UPI branch with more
            // than one top app sets a new one, and setting it makes the arrow clickable again.
            ivRightArrow.setOnClickListener(null)
            ivRightArrow.isClickable = false
            // Cleared before the switch so that a pending fetch from an earlier bind can no longer
            // match, even when this row shows no fetched image.
            boundImageOption = null
            when (otherOptionList[position].type) {
                PaymentType.NB -> {
                    ivPaymentOptionIcon.setImageResource(R.drawable.payu_netbanking)
                }
                PaymentType.WALLET -> {
                    ivPaymentOptionIcon.setImageResource(R.drawable.payu_wallet)
                }
                PaymentType.EMI -> {
                    // The badge shows whenever InternalConfig.noCostEmi holds any entry. The mode
                    // itself is not checked for no-cost EMI support.
                    if (!InternalConfig.noCostEmi.isNullOrEmpty()) {
                        tvNoCostEmi.visibility = View.VISIBLE
                        itemView.context?.let {
                            val primaryColor =
                                SdkUiInitializer.apiLayer?.config?.primaryColor
                            ViewUtils.updateBackgroundColor(
                                it,
                                tvNoCostEmi,
                                primaryColor,
                                R.color.one_payu_colorPrimary
                            )
                        }
                    }
                    ivPaymentOptionIcon.setImageResource(R.drawable.payu_emi)
                }

                PaymentType.BNPL -> {
                    ivPaymentOptionIcon.setImageResource(R.drawable.payu_bnpl)
                }
                PaymentType.CARD -> {
                    ivPaymentOptionIcon.setImageResource(R.drawable.payu_credit_debit_cards)
                }
                PaymentType.L1_OPTION -> {
                    // Only the first option detail supplies the icon and the down flag.
                    val optionDetail = otherOptionList[position].optionDetail
                    val paymentOption = optionDetail?.firstOrNull()
                    // With no option detail, the return leaves bind with the generic UPI icon.
                    // boundImageOption stays null, so no fetched image can replace that icon.
                    paymentOption ?: run {
                        ivPaymentOptionIcon.setImageResource(R.drawable.payu_upi)
                        return
                    }
                    // The default drawable chosen for the option's own payment type is passed
                    // along as the fallback image.
                    val imageParam = ImageParam(paymentOption, false, Utils.getDefaultDrawable(paymentOption.paymentType))
                    boundImageOption = paymentOption
                    SdkUiInitializer.apiLayer?.getImageForPaymentOption(imageParam, object : OnFetchImageListener {
                        override fun onImageGenerated(imageDetails: ImageDetails) {
                            // The identity check keeps a slow callback from an old bind from
                            // overwriting the icon of a recycled row.
                            if (boundImageOption === paymentOption) {
                                ImageViewUtils.setImage(ivPaymentOptionIcon, imageDetails)
                            }
                        }
                    })
                    // The down state is decided by the first option's isBankDown. It is applied
                    // after showBankActiveView, so it wins for this bind.
                    if (otherOptionList[position].optionDetail?.get(0)?.isBankDown == true) {
                        showBankDownView(this)
                    }
                }
                PaymentType.NEFTRTGS -> {
                    ivPaymentOptionIcon.setImageResource(R.drawable.payu_neft_rtgs)
                }
                PaymentType.UPI -> {
                    // A mode marked down is disabled and shows its sub-text, but the top-app strip
                    // and arrow below are still set up.
                    if (otherOptionList[position].isPaymentModeDown) {
                        showPaymentModeDownView(otherOptionList[position], this)
                    }
                    ivPaymentOptionIcon.setImageResource(R.drawable.payu_upi)
                    val otherOption = otherOptionList[position]
                    if (otherOption.optionDetail != null) {
                        val optionDetail = otherOption.optionDetail
                        if (optionDetail != null) {
                            if (optionDetail.size > 0) {
                                // The option holding the UPI apps is the last of up to three entries
                                val paymentOption = when {
                                    optionDetail.size == 3 -> {
                                        optionDetail[2]
                                    }
                                    optionDetail.size == 2 -> {
                                        optionDetail[1]
                                    }
                                    else -> {
                                        optionDetail[0]
                                    }
                                }
                                // Utils.prepareTopUpiAppList gets the chosen entry's optionList,
                                // which may be null. When it returns null, the row shows no strip.
                                val topAppList: ArrayList<PaymentOption>? =
                                    Utils.prepareTopUpiAppList(paymentOption?.optionList)
                                if (topAppList != null) {
                                    // For example, a list of 3 apps shows the strip and wires the
                                    // arrow, while a list of 1 shows neither. In the one-app case
                                    // the container tap selects the mode instead.
                                    if (topAppList.size > MINIMUM_TOP_APP_LIST) {
                                        rvTopUpiIntent.visibility = View.VISIBLE
                                        rvTopUpiIntent.layoutManager = LinearLayoutManager(
                                            itemView.context,
                                            LinearLayoutManager.HORIZONTAL,
                                            false
                                        )
                                        // A new layout manager and adapter are created on each
                                        // bind. The strip therefore always reflects this row's
                                        // apps and the parent mode passed in.
                                        rvTopUpiIntent.adapter = UpiIntentAdapter(
                                            offerApplyListener,
                                            bottomSheetValidateApiListener,
                                            topAppList,
                                            onOtherPaymentOptionsAdapterListener,
                                            otherOption,
                                            childFragmentManager
                                        )
                                        // The arrow performs the same two listener calls, in the
                                        // same order, as a container tap on a non-UPI row.
                                        ivRightArrow.setOnClickListener {
                                            onOtherPaymentOptionsAdapterListener.setSelectedPaymentMode(
                                                otherOption
                                            )
                                            onOtherPaymentOptionsAdapterListener.otherOptionSelected(
                                                otherOption
                                            )
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
                else -> {
                    ivPaymentOptionIcon.setImageResource(R.drawable.payu_credit_debit_cards)
                }
            }
        }

        init {
            // This listener is set once per holder and reads the row through
            // adapterPosition, so it follows the holder across rebinds. A disabled
            // container (down state) does not deliver the click.
            clOtherOptions.setOnClickListener {
                // Ignore repeated clicks within one second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return@setOnClickListener
                } else {
                    mLastClickTime = SystemClock.elapsedRealtime()
                }
                val onOtherPaymentOptionsAdapterListener = this@OtherPaymentOptionsAdapter.onOtherPaymentOptionsAdapterListener
                // The mode is read from the list at tap time, so the list must still match the
                // adapter's current positions.
                val paymentMode = otherOptionList[adapterPosition]

                // Every non-UPI mode is selected straight away, before any NEFT/RTGS-specific
                // handling.
                if (paymentMode.type != PaymentType.UPI) {
                    onOtherPaymentOptionsAdapterListener.setSelectedPaymentMode(paymentMode)
                    onOtherPaymentOptionsAdapterListener.otherOptionSelected(paymentMode)
                    // Only when NEFT/RTGS has exactly one option is that option selected, and then
                    // the offer is validated for it. With several options, the choice is left to
                    // the listener.
                    if (paymentMode.type == PaymentType.NEFTRTGS && paymentMode.optionDetail?.size == 1) {
                        paymentMode.optionDetail?.first()?.let {
                            onOtherPaymentOptionsAdapterListener.updateSelectedPaymentOption(it)
                            onOtherPaymentOptionsAdapterListener.validateOffer()
                        }
                    }
                } else {
                    // A UPI mode whose optionDetail is null or empty produces the "no payment mode
                    // available" toast and no selection.
                    paymentMode.optionDetail?.takeIf {
                        it.isNotEmpty()
                    }?.let {
                        // This picks the second entry when there are exactly two, and the first
                        // otherwise. A three-entry list therefore uses index 0 here, while bind
                        // uses index 2.
                        var paymentOption = it[0]
                        if (it.size == 2) {
                            paymentOption = it[1]
                        }
                        val topAppList: ArrayList<PaymentOption>? =
                            Utils.prepareTopUpiAppList(paymentOption.optionList)
                        // When the list is null, empty or holds more than one app, the tap does
                        // nothing. Selection then happens through the strip or the arrow set up in
                        // bind.
                        topAppList?.let { topAppList ->
                            if (topAppList.size == MINIMUM_TOP_APP_LIST) {
                                onOtherPaymentOptionsAdapterListener.setSelectedPaymentMode(paymentMode)
                                onOtherPaymentOptionsAdapterListener.otherOptionSelected(paymentMode)
                            }
                        }
                    } ?: run {
                        Toast.makeText(
                            clOtherOptions.context,
                            clOtherOptions.context.getString(R.string.payu_no_payment_mode_available),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }

    }
}
