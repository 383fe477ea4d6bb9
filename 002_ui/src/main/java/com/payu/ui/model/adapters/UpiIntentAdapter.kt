/*
 * Displays a RecyclerView row of UPI apps taken from upiTopApps, with each item showing the app
 * name and a logo. A tap is acted on only when the device is online and the multi-click guard
 * allows it. The "Others" entry hands the adapter's paymentMode to the listener. Any other app is
 * marked as the selected option, the header amount is refreshed, and a confirmation bottom sheet
 * opens. Proceeding from that sheet dismisses it and sends a payment model to the api layer.
 * upiIntentBottomSheet keeps the sheet most recently shown so that its proceed handler can dismiss
 * it.
 */
package com.payu.ui.model.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.BottomSheetType
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.listeners.BottomSheetValidateApiListener
import com.payu.ui.model.listeners.OfferApplyListener
import com.payu.ui.model.listeners.OnOtherPaymentOptionsAdapterListener
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.MultipleClickHandler
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.view.customViews.BottomSheetShower
import com.payu.ui.view.customViews.PhoneUpiSheetView

class UpiIntentAdapter(
    val offerApplyListener: OfferApplyListener,
    val bottomSheetValidateApiListener: BottomSheetValidateApiListener?,
    private val upiTopApps: ArrayList<PaymentOption>,
    val onOtherPaymentOptionsAdapterListener: OnOtherPaymentOptionsAdapterListener,
    val paymentMode: PaymentMode,
    private var childFragmentManager: FragmentManager
) :
    RecyclerView.Adapter<UpiIntentAdapter.HorizontalViewHolder>() {

    private val TAG = "UpiIntentAdapter"

    var bottomSheet: PhoneUpiSheetView =
        PhoneUpiSheetView(childFragmentManager, TAG)

    inner class HorizontalViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        val tvIntentAppName: TextView = itemView.findViewById(R.id.tvIntentAppName)
        val ivIntentLogo: ImageView = itemView.findViewById(R.id.ivIntentLogo)
        val rlTopUpiAppItem : ConstraintLayout = itemView.findViewById(R.id.rlTopUpiAppItem)

        // The click listener set here captures the position passed at bind time, so later taps
        // index upiTopApps by that position.
        fun bind(position: Int) {
            tvIntentAppName.text = upiTopApps[position].bankName
            val imageParam = ImageParam(
                upiTopApps[position],
                false,
                Utils.getDefaultDrawable(upiTopApps[position].paymentType)
            )

            // The label must equal "Others" exactly to get the bundled drawable; every other entry
            // asks the api layer for its logo.
            if (upiTopApps[position].bankName == "Others") {
                val drawable = itemView.context?.getDrawable(R.drawable.payu_upi_lightened)
                ivIntentLogo.setImageDrawable(drawable)
            } else {
                // The logo arrives through the callback. If getApiLayer() returns null, nothing is
                // requested and the ImageView keeps whatever it showed before, which may be a
                // recycled row's logo.
                SdkUiInitializer.getApiLayer()?.getImageForPaymentOption(imageParam, object : OnFetchImageListener {
                    override fun onImageGenerated(result: ImageDetails) {
                        ImageViewUtils.setImage(ivIntentLogo, result)
                    }
                })
            }
            rlTopUpiAppItem.setOnClickListener(View.OnClickListener {
                it.context?.let { context ->
                    if (ViewUtils.isInternetAvailable(context)) {
                        // A tap rejected by the guard is dropped silently; unlike the offline
                        // case, no error is shown.
                        if (MultipleClickHandler.isSafeOnClickListener()){
                            AnalyticsUtils.logCheckoutL1CTAClickEvent(context,
                                upiTopApps[position].bankName, "UPI")

                            // For "Others", no PaymentOption is selected; the listener only
                            // receives the adapter-wide paymentMode.
                            if (upiTopApps[position].bankName == "Others") {
                                onOtherPaymentOptionsAdapterListener.setSelectedPaymentMode(
                                    paymentMode
                                )
                                onOtherPaymentOptionsAdapterListener.otherOptionSelected(paymentMode)
                            } else {
                                onOtherPaymentOptionsAdapterListener.updateSelectedPaymentOption(
                                    upiTopApps[position]
                                )
                                onOtherPaymentOptionsAdapterListener.updateHeaderAmount(
                                    upiTopApps[position]
                                )

                                // This flag is set before the sheet appears, so it stays true even
                                // if the user closes the sheet without paying.
                                InternalConfig.paymentOptionSelected = true

                                makePaymentByBottomsheet(it, position)
                            }
                        }

                    } else {
                        ViewUtils.showNetworkError(context)
                    }
                }
            })
        }
    }

    /**
     * This is overwritten on each sheet opening, so it refers only to the latest sheet.
     */
    private var upiIntentBottomSheet: BottomSheetShower? = null

    // Make payment by displaying Bottom Sheet
    private fun makePaymentByBottomsheet(itemView: View, position: Int) {
        // A new sheet is built on every tap and configured field by field before createBottomSheet
        // is called.
        val bottomSheet = PhoneUpiSheetView(childFragmentManager, TAG)
        bottomSheet.bnplTitle = "You will be redirected to ${upiTopApps[position].bankName} page"
        bottomSheet.message = ""
        bottomSheet.paymentOptionImage = ImageParam(
            upiTopApps[position],
            false,
            Utils.getDefaultDrawable(upiTopApps[position].paymentType)
        )
        bottomSheet.paymentOption = upiTopApps[position]
        // Closing the sheet calls updateHeaderAmount again for the same option, this time with
        // true as the second argument.
        bottomSheet.onCloseCallback = {
            onOtherPaymentOptionsAdapterListener.updateHeaderAmount(
                upiTopApps[position],
                true
            )
        }
        // The cast assumes the shown sheet's roundedCornerBottomSheet is a
        // BottomSheetDialogFragment. dismissAllowingStateLoss avoids the exception a plain dismiss
        // throws after the host's state has been saved.
        bottomSheet.proceedClickListener = View.OnClickListener {
            if (upiIntentBottomSheet != null){
                (upiIntentBottomSheet?.roundedCornerBottomSheet as BottomSheetDialogFragment).dismissAllowingStateLoss()
            }
            makeUpiIntentPayment(itemView, position)
        }
        bottomSheet.bottomSheetType = BottomSheetType.L1_BOTTOM_SHEET
        bottomSheet.offerApplyListener = offerApplyListener
        // The non-null assertion means a null validate listener throws a NullPointerException on
        // any non-"Others" tap.
        bottomSheet.validateListener = bottomSheetValidateApiListener!!

        upiIntentBottomSheet = bottomSheet.createBottomSheet(true)
        upiIntentBottomSheet?.show()
    }


    /**
     * When paymentModel is omitted, the PaymentFlowState sent onward has a null paymentState.
     */
    private fun makeUpiIntentPayment(
        itemView: View,
        position: Int,
        paymentModel: PaymentModel? = null
    ) {

        // This is cleared just before the payment state is handed off.
        InternalConfig.removeOfferIfNeeded = false

        // Attach the UPI user agent, then hand the payment state to the api layer
        upiTopApps[position].userAgent = itemView.context?.let { Utils.getUpiAnalyticsString(it) } ?: ""
        // The toolbar built from the app's additionalCharge is null when the view has no context.
        // In that case the user agent above also falls back to an empty string.
        SdkUiInitializer.getApiLayer()?.updatePaymentState(
            Utils.getPaymentModel(
                upiTopApps[position],
                PaymentFlowState().apply { paymentState = paymentModel?.paymentFlowState?.paymentState },
            ), itemView.context?.let {
                ViewUtils.getToolbar(it, upiTopApps[position].additionalCharge)
            }
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HorizontalViewHolder {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        val view: View =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.upi_intent_layout_item, parent, false)
        return HorizontalViewHolder(view)
    }

    override fun onBindViewHolder(holder: HorizontalViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun getItemCount(): Int {
        // The adapter adds no rows of its own, so an "Others" tile appears only if upiTopApps
        // contains such an entry.
        return upiTopApps.size
    }
}
