/*
 * RecyclerView view holders that draw recommended payment modes as tiles. The base class holds the
 * click callback, a phone number taken from the SDK payment params, and image loading. Two nested
 * subclasses each bind one PaymentMode. The verified holder shows a phone number or subtitle plus
 * an offer badge. The non-verified holder switches between an unlock tile and a non-verified tile
 * by toggling two view groups. Images are requested from SdkUiInitializer.apiLayer and applied in
 * a listener callback. Clicks forward the view, the bound mode and adapterPosition to
 * onItemClickListener; while that is null, clicks do nothing.
 */
package com.payu.ui.model.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils

open class RecommendationRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Read once when the holder is built; it is null if apiLayer or its params are null. A BNPL
     * bind in the verified holder can overwrite it, and that value stays for later binds of the
     * same holder.
     */
    internal var phoneNo: String? = SdkUiInitializer.apiLayer?.payUPaymentParams?.phone

     /**
      * Receives the clicked view, the bound PaymentMode and the holder's adapter position.
      */
     internal var onItemClickListener: ((View, PaymentMode, Int) -> Unit)? = null

    /**
     * Uses the first optionDetail entry, or an empty PaymentOption when the list is null or empty,
     * and passes a default drawable chosen by payment type. If apiLayer is null, no request is
     * made and the view keeps its current image.
     */
    internal fun setPaymentOptionImage(view: ImageView, paymentMode: PaymentMode, isCardScheme: Boolean) {
        val paymentOption = paymentMode.optionDetail?.let {
            if (it.isNotEmpty()) {
                it[0]
            } else {
                PaymentOption()
            }
        } ?: PaymentOption()

        SdkUiInitializer.apiLayer?.getImageForPaymentOption(
            ImageParam(paymentOption, isCardScheme, Utils.getDefaultDrawable(paymentMode.type)), object : OnFetchImageListener {
                override fun onImageGenerated(result: ImageDetails) {
                    ImageViewUtils.setImage(view, result)
                }
            }
        )
    }

    /**
     * Shows an already verified option; the whole llVerified container is the click target.
     */
    class VerifiedPaymentOptionViewHolder(itemView: View) : RecommendationRecyclerViewHolder(itemView) {

        internal var unlockSavedOptionsIcon: ImageView = itemView.findViewById(R.id.ivImage)
        internal var tvUnlockSavedOptionsTitle: TextView = itemView.findViewById(R.id.pay_using_s)
        private val phoneNoText: TextView = itemView.findViewById(R.id.phoneNo)
        private val llVerified : ConstraintLayout = itemView.findViewById(R.id.llVerified)
        private val tvOfferText : TextView = itemView.findViewById(R.id.tvOfferText)


        private fun updateOfferView(paymentMode: PaymentMode, view: View) {
            // The bank code comes from the first option's otherParams; a non-HashMap value is
            // passed on as null, and the helper's result is turned into a String.
            val bankCode = Utils.getValueFromPaymentOption("bankCode", paymentMode.optionDetail?.get(0)?.otherParams as? HashMap<*, *>).toString()
            // Needs a non-null paymentMode.type, otherParams!! throws here.
            val offerAvailable = Utils.isOfferAvailable(bankCode, paymentMode.type!!)

            // The badge is shown only when this bank and type have an offer and an offer is
            // selected; its background is tinted from the configured primary color, with the
            // library color resource also supplied.
            if (offerAvailable && Utils.isOfferSelected()) {
                view.visibility = View.VISIBLE
                ViewUtils.updateBackgroundColor(
                    view.context,
                    view,
                    SdkUiInitializer.apiLayer?.config?.primaryColor,
                    R.color.one_payu_colorPrimary
                )
            } else {
                view.visibility = View.GONE
            }
        }
        fun bind(paymentMode: PaymentMode) {
            val ctx = itemView.context

            setPaymentOptionImage(unlockSavedOptionsIcon, paymentMode, false)

            tvUnlockSavedOptionsTitle.text = paymentMode.name

            when (paymentMode.type) {
                PaymentType.BNPL -> {
                    // A non-empty second value from the stored user token replaces phoneNo;
                    // otherwise the current phoneNo is shown, which is the params phone or an
                    // earlier override.
                    if (!Utils.getGlobalVaultStoredUserToken(ctx).second.isNullOrEmpty()) {
                        phoneNo = Utils.getGlobalVaultStoredUserToken(ctx).second
                    }
                    phoneNoText.text = phoneNo
                    updateOfferView(paymentMode, tvOfferText)
                }

                PaymentType.WALLET, PaymentType.NB  -> {
                    phoneNoText.text = paymentMode.l1OptionSubText
                    updateOfferView(paymentMode, tvOfferText)
                }
                else -> {
                    // For other types, tvOfferText visibility is left as it was.
                    phoneNoText.text = paymentMode.l1OptionSubText
                }
            }

            // Each bind replaces the listener and captures the current paymentMode;
            // adapterPosition is read only when the click happens.
            llVerified.setOnClickListener { view ->
                onItemClickListener?.invoke(view, paymentMode, adapterPosition)
            }
        }
    }


    /**
     * Shows a mode that is not yet verified, in one of two tile layouts inside the same item view.
     */
    class NonVerifiedPaymentOptionViewHolder(itemView: View) : RecommendationRecyclerViewHolder(itemView) {
        internal var nonVerifiedTile: ConstraintLayout = itemView.findViewById(R.id.include2)
        internal var unlockTile: ConstraintLayout = itemView.findViewById(R.id.unlockTile)
        /**
         * Stays null until bind sets it from whichever tile is active.
         */
        internal var unlockSavedOptionsIcon: ImageView? = null
        internal var tvUnlockSavedOptionsTitle: TextView? = null
        private val tvUnlockVerifiedSubTitle: TextView = itemView.findViewById(R.id.view_your_s)
        private val tvUnlockUnVerifiedSubTitle: TextView = itemView.findViewById(R.id.view_your_unlock_s)
        private val rlUnlockSavedOptionsGlobalVault: ConstraintLayout =
            itemView.findViewById(R.id.rlUnlockSavedOptionsGlobalVault)
        private val tvOfferText: TextView = itemView.findViewById(R.id.tvOfferText)
        private val unlockTileGp: Group = itemView.findViewById(R.id.unlock_tile_gp)
        private val nonVerifiedRETileGp: Group = itemView.findViewById(R.id.non_verified_tile)


        fun bind(paymentMode: PaymentMode) {
            // For the unlock tile, the unverified subtitle is hidden when l1OptionSubText is null
            // or empty.
            if(paymentMode.unlockOptionsTile){
                itemView.background = ContextCompat.getDrawable(itemView.context, R.drawable.grey_gradient_bg)
                unlockSavedOptionsIcon = unlockTile.findViewById(R.id.ivImage)
                tvUnlockSavedOptionsTitle = unlockTile.findViewById(R.id.pay_using_s)
                unlockTileGp.visibility = View.VISIBLE
                nonVerifiedRETileGp.visibility = View.GONE
                if (paymentMode.l1OptionSubText.isNullOrEmpty()) {
                    tvUnlockUnVerifiedSubTitle.visibility = View.GONE
                } else {
                    tvUnlockUnVerifiedSubTitle.visibility = View.VISIBLE
                }
            }else{
                itemView.background = ContextCompat.getDrawable(itemView.context, R.drawable.components)
                unlockSavedOptionsIcon = nonVerifiedTile.findViewById(R.id.ivImage)
                tvUnlockSavedOptionsTitle = nonVerifiedTile.findViewById(R.id.pay_using_s)
                unlockTileGp.visibility = View.GONE
                nonVerifiedRETileGp.visibility = View.VISIBLE
            }
            // getOrNull keeps an empty optionDetail list from throwing; otherParams then becomes
            // null.
            val bankCode = Utils.getValueFromPaymentOption("bankCode", paymentMode.optionDetail?.getOrNull(0)?.otherParams as? HashMap<*, *>).toString()
            when (paymentMode.type) {
                PaymentType.CARD, PaymentType.WALLET , PaymentType.NB , PaymentType.BNPL, PaymentType.UPI ->{

                    // UPI uses a fixed drawable; the other listed types load their image through
                    // setPaymentOptionImage.
                    if (paymentMode.type == PaymentType.UPI) {
                        unlockSavedOptionsIcon?.setImageResource(R.drawable.powered_by_upi)
                    } else {
                        unlockSavedOptionsIcon?.let { setPaymentOptionImage(it, paymentMode, false) }
                    }

                    // The !! cannot fail here, because this branch matched a non-null type.
                    val offerAvailable = Utils.isOfferAvailable(bankCode, paymentMode.type!!)
                    if (offerAvailable && Utils.isOfferSelected()) {
                        tvOfferText.visibility = View.VISIBLE
                        ViewUtils.updateBackgroundColor(
                            tvOfferText.context,
                            tvOfferText,
                            SdkUiInitializer.apiLayer?.config?.primaryColor,
                            R.color.one_payu_colorPrimary
                        )
                    } else {
                        tvOfferText.visibility = View.GONE
                    }
                }
                else -> {
                    // Sets the icon's background, not its image source, to the unlock drawable, so
                    // an image set by an earlier bind stays on top.
                    unlockSavedOptionsIcon?.background = ViewUtils.getDrawable(itemView.context, R.drawable.payu_unlock)
                    tvOfferText.visibility = View.GONE
                }
            }

            tvUnlockSavedOptionsTitle?.text = paymentMode.name
            // Both subtitles get the same text; only the unverified one has its visibility
            // managed, and only in the unlock branch.
            tvUnlockVerifiedSubTitle.text = paymentMode.l1OptionSubText
            tvUnlockUnVerifiedSubTitle.text = paymentMode.l1OptionSubText
            // The click target is the global vault container, not the tile chosen above.
            rlUnlockSavedOptionsGlobalVault.setOnClickListener { view ->
                onItemClickListener?.invoke(view, paymentMode, adapterPosition)
            }
        }
    }
}
