package com.payu.ui.model.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.BnplOption
import com.payu.base.models.CardOption
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.UPIOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.ImageViewUtils

class SavedOptionsListAdapter(
    private var savedCardsList: ArrayList<PaymentMode>,
    private val savedOptionListener: SavedOptionsListener
) :
    RecyclerView.Adapter<SavedOptionsListAdapter.ViewHolder>() {

    /**
     * Receives the row position at click time and the first option of that row's mode.
     */
    interface SavedOptionsListener {
        fun onDeleteClicked(deleteIndex: Int, savedCardOption: PaymentOption)
    }

    /**
     * This is a view holder class for saved options adapter.
     *
     * @param itemView of value [View].
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val ivPaymentOptionIcon: ImageView = itemView.findViewById(R.id.ivPaymentOptionIcon)
        private val tvPaymentOptionName: TextView = itemView.findViewById(R.id.tvPaymentOptionName)
        private val tvPaymentOptionDetail: TextView =
            itemView.findViewById(R.id.tvPaymentOptionDetail)
        private val ivRightArrow: ImageView = itemView.findViewById(R.id.ivRightArrow)
        private var boundParam: ImageParam? = null

        /**
         * Registered once per holder; the position is read when clicked, so recycled holders
         * report their current row.
         */
        init {
            ivRightArrow.setOnClickListener {
                val pos = adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                // Nothing is reported when the mode's optionDetail is null.
                savedCardsList[pos].optionDetail?.first()?.let { paymentOption ->
                    savedOptionListener.onDeleteClicked(pos, paymentOption)
                }
            }
        }

        fun bind(
            paymentMode: PaymentMode,
        ) {

            val paymentOption = paymentMode.optionDetail?.first()
            // Every row shows the delete icon in place of an arrow.
            ivRightArrow.setImageResource(R.drawable.payu_delete)
            // Null for types not listed here, or for NB and WALLET when no option is present; then
            // no icon is fetched.
            val imageParam: ImageParam? = when (paymentMode.type) {

                PaymentType.CARD -> {
                    // Assumes a CARD mode's first option is a CardOption; any other class throws
                    // here.
                    val cardOption = paymentOption as CardOption
                    // The name text is skipped only when the mode's name is the literal string
                    // "null", compared ignoring case.
                    if (!paymentMode.name.equals("null", true)) {
                        tvPaymentOptionName.text = "${cardOption.bankName} ${
                            cardOption.cardBinInfo?.cardType?.typeName
                        }"
                    }
                    tvPaymentOptionDetail.text = cardOption.cardNumber
                    // Cards pass true for the second argument; all other types pass false.
                    ImageParam(
                        paymentOption,
                        true,
                        R.drawable.payu_cards_placeholder
                    )
                }

                PaymentType.UPI, PaymentType.UPI_INTENT -> {
                    // Assumes UPI and UPI_INTENT modes hold a UPIOption first.
                    val upiOption = paymentOption as UPIOption
                    tvPaymentOptionDetail.text = upiOption.vpa
                    tvPaymentOptionName.text = upiOption.bankName
                    ImageParam(
                        paymentOption,
                        false,
                        R.drawable.payu_upi
                    )
                }


                PaymentType.NB -> {
                    tvPaymentOptionDetail.text = tvPaymentOptionDetail.context?.getString(
                        R.string.payu_pay_using_nb_text
                    )

                    // A null option yields the text "null" before the netbanking label.
                    tvPaymentOptionName.text =
                        "${paymentOption?.bankName} ${
                            tvPaymentOptionName.context.getString(R.string.payu_netbanking)
                        }"
                    paymentOption?.let {
                        ImageParam(
                            paymentOption,
                            false,
                            R.drawable.payu_netbanking
                        )
                    }
                }

                PaymentType.WALLET -> {
                    tvPaymentOptionDetail.text = tvPaymentOptionDetail.context?.getString(
                        R.string.pay_using_wallet_text
                    )
                    tvPaymentOptionName.text =
                        "${paymentOption?.bankName} ${
                            tvPaymentOptionName.context.getString(R.string.payu_wallet)
                        }"
                    paymentOption?.let {
                        ImageParam(
                            paymentOption,
                            false,
                            R.drawable.payu_wallet
                        )
                    }
                }

                PaymentType.BNPL -> {
                    // Assumes a BNPL mode's first option is a BnplOption; BNPL reuses the wallet
                    // drawable.
                    val bnplOption = paymentOption as BnplOption
                    tvPaymentOptionDetail.text = bnplOption.phoneNumber
                    tvPaymentOptionName.text = bnplOption.bankName
                    ImageParam(
                        paymentOption,
                        false,
                        R.drawable.payu_wallet
                    )
                }

                else -> null
            }
            // Fetch runs only when both the api layer and imageParam exist; otherwise the icon
            // keeps whatever it showed before.
            boundParam = imageParam
            SdkUiInitializer.apiLayer?.let {
                if (imageParam != null)
                    it.getImageForPaymentOption(
                        imageParam,
                        object : OnFetchImageListener {
                            // The image is applied to this holder's icon when the result arrives,
                            // only if the holder has not been rebound to another row meanwhile.
                            override fun onImageGenerated(result: ImageDetails) {
                                if (boundParam === imageParam) ImageViewUtils.setImage(
                                    ivPaymentOptionIcon,
                                    result
                                )
                            }
                        })
            }
        }
    }

    /**
     * This method is used to inflate the layout of the saved option adapter.
     *
     * @param parent of value [ViewGroup].
     * @param viewType is the view type of the view holder.
     * @return instance of [ViewHolder] class.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.saved_options_list, parent, false
        )
        return ViewHolder(view)
    }

    /**
     * This method returns the number of items in the options list.
     *
     * @return an integer representing the size of the options list.
     */
    override fun getItemCount() = savedCardsList.size


    /**
     * This method is used to bind data to the view holder's views based on the item's position.
     *
     * @param holder is a [ViewHolder] to which the data is bound.
     * @param position is the position of the item in the adapter.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val savedOption = savedCardsList[position]

        holder.bind(savedOption)
    }
}
