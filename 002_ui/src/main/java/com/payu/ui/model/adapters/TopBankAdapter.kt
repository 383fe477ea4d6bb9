package com.payu.ui.model.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.BottomSheetType
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.listeners.BottomSheetValidateApiListener
import com.payu.ui.model.listeners.BottomSheetValidateResultListener
import com.payu.ui.model.listeners.OfferApplyListener
import com.payu.ui.model.listeners.OnBankAdapterListener
import com.payu.ui.model.listeners.ValidateOfferResultListener
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.MultipleClickHandler
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.view.customViews.BottomSheetCloseListener
import com.payu.ui.view.customViews.BottomSheetShower
import com.payu.ui.view.customViews.PhoneUpiSheetView
import java.lang.ref.WeakReference

/**
 * @property paymentType - paymentType calling this class.
 * @property banksList  List of banks.
 * @property paymentState  State of payment.
 * @property bankCode Bank code of the bound item, used to look up the bank name and offer availability
 */
class TopBankAdapter(val paymentType: PaymentType, var banksList: ArrayList<PaymentOption>,
                     var paymentState: PaymentState? = null, var childFragmentManager: FragmentManager,
                     val offerApplyListener: OfferApplyListener,
                     val onBankAdapterListener: OnBankAdapterListener?) :
    RecyclerView.Adapter<TopBankAdapter.ViewHolder>() {

    private var TAG = "TopBankAdapter"
    private var selectedPosition: Int = -1
    /**
     * This is the same list instance as banksList, not a copy. Reassigning banksList later does
     * not change what this adapter displays.
     */
    private var banksFilteredList: ArrayList<PaymentOption> = banksList
    private var isOfferValid = false
    private var bankCode: String? = null
    /**
     * Held weakly so the adapter does not keep the FragmentManager alive. It is cleared on detach,
     * after which clicks no longer open any sheet.
     */
    private var fragmentManagerRef: WeakReference<FragmentManager> = WeakReference(childFragmentManager)
    /**
     * Holders are tracked weakly, so this list never keeps a holder alive. It is used only to
     * clear sheet references on detach.
     */
    private val viewHolders: ArrayList<WeakReference<ViewHolder>> = arrayListOf()

    /**
     * Displays the offer label of the item, tinted with the configured primary color.
     * @param holder ViewHolder of the item.
     */
    private fun showOfferView(holder: ViewHolder) {
        holder.tvUseOffer.visibility = View.VISIBLE
        ViewUtils.updateBackgroundColor(
            holder.itemView.context,
            holder.tvUseOffer,
            SdkUiInitializer.apiLayer?.config?.primaryColor,
            R.color.one_payu_colorPrimary
        )
    }

    /**
     * Shows the bank down icon and disables the UI elements of the item.
     * @param holder ViewHolder of the item.
     */
    private fun showBankDownView(holder: ViewHolder) {
        holder.ivBankDown.visibility = View.VISIBLE
        holder.tvUseOffer.visibility = View.GONE
        ViewUtils.disableView(holder.ivPaymentOptionIcon)
        ViewUtils.disableView(holder.tvUseOffer)
        ViewUtils.disableView(holder.tvPaymentOptionName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.top_bank_list_item, parent, false)
        val viewHolder = ViewHolder(view)

        // Store weak reference for cleanup
        viewHolders.add(WeakReference(viewHolder))

        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun getItemCount(): Int {
        return banksFilteredList.size
    }

    /**
     * Calls make payment with the currently selected bank.
     * @param itemView : view whose context is used for the toolbar.
     */
    internal fun makePayment(itemView: View, paymentModel: PaymentModel? = null) {
        SdkUiInitializer.apiLayer?.let {
            // Requires selectedPosition to have been set by a click. With the initial value of -1,
            // this lookup throws.
            val paymentOption = banksFilteredList[selectedPosition]
            val paymentFlowState = PaymentFlowState()
            // Only the payment state is carried over from paymentModel. It stays null when no
            // model is passed.
            paymentFlowState.paymentState = paymentModel?.paymentFlowState?.paymentState
            it.updatePaymentState(
                Utils.getPaymentModel(paymentOption, paymentFlowState),
                ViewUtils.getToolbar(
                    itemView.context, banksFilteredList[selectedPosition].additionalCharge
                )
            )
        }
    }

    /**
     * ViewHolder for a top bank item.
     * @property tvPaymentOptionName - name of the bank.
     * @property ivBankDown - icon shown when the bank is down.
     * @property tvUseOffer offer label.
     * @property clTopBankDetail root layout
     * @property ivPaymentOptionIcon icon of the bank
     * @property bottomSheet sheet shown when user clicks on the bank
     * @property nbBottomSheet payment sheet shown when user click on net banking option
     * @property validateOfferResultListener listener callback for offer validation
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener, BottomSheetValidateApiListener {
        val ivPaymentOptionIcon: ImageView = itemView.findViewById(R.id.ivPaymentOptionIcon)
        val tvUseOffer: TextView = itemView.findViewById(R.id.tvUseOffer)
        val tvPaymentOptionName: TextView = itemView.findViewById(R.id.tvPaymentOptionName)
        val ivBankDown: ImageView = itemView.findViewById(R.id.ivBankDown)
        val clTopBankDetail: ConstraintLayout = itemView.findViewById(R.id.clTopBankDetail)
        var bottomSheet: PhoneUpiSheetView? = null
        var nbBottomSheet: BottomSheetShower? = null
        var validateOfferResultListener: ValidateOfferResultListener? = null

        override fun onClick(v: View?) {}

        init {
            ivBankDown.setOnClickListener {
                val fragmentManager = fragmentManagerRef.get()
                // The sheet opens only when MultipleClickHandler accepts the click and the
                // fragment manager has not been cleared.
                if (MultipleClickHandler.isSafeOnClickListener() && fragmentManager != null) {
                    RoundedCornerBottomSheet.newInstance(R.layout.bank_down_bottom_sheet).apply {
                        this.setListener(
                            BottomSheetCloseListener(fragmentManager, TAG)
                        )
                    }.show(fragmentManager, TAG)
                }
            }


            clTopBankDetail.setOnClickListener {

                if (ViewUtils.isInternetAvailable(it.context)) {
                    if (MultipleClickHandler.isSafeOnClickListener()) {
                        // A bank-down item shows the bank-down sheet instead of starting payment.
                        // selectedPosition is left unchanged.
                        if (ivBankDown.visibility == View.VISIBLE) {
                            fragmentManagerRef.get()?.let { fragmentManager ->
                                RoundedCornerBottomSheet.newInstance(R.layout.bank_down_bottom_sheet).apply {
                                    this.setListener(
                                        BottomSheetCloseListener(fragmentManager, TAG)
                                    )
                                }.show(fragmentManager, TAG)
                            }
                            return@setOnClickListener
                        }

                        // Stored adapter-wide because the sheet callbacks, validate and
                        // makePayment all read the bank through selectedPosition rather than
                        // through this holder.
                        selectedPosition = adapterPosition
                        proceedToPayClicked(it)
                    }
                } else
                    ViewUtils.showNetworkError(it.context)
            }
        }

        /**
         * Shows the net banking payment sheet when the user clicks on a bank
         * @property view View passed on to the payment call
         */
        private fun proceedToPayClicked(view: View) {
            InternalConfig.paymentOptionSelected = true
            onBankAdapterListener?.itemSelected(
                banksFilteredList[adapterPosition],
                isOfferValid = false,
                isTopItem = true
            )
            SdkUiInitializer.apiLayer?.let {
                // The CF is fetched only when SI params are present in the payment params.
                if (it.payUPaymentParams?.payUSIParams != null)
                    onBankAdapterListener?.fetchCf(banksFilteredList[adapterPosition])
            }
            val nbOption = banksFilteredList[adapterPosition]
            val fragmentManager = fragmentManagerRef.get()
            // A pre-auth SI pays from the mandate sheet that itemSelected opened: no sheet on top of it.
            if (fragmentManager != null && SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams?.isPreAuthTxn != true) {
                bottomSheet = PhoneUpiSheetView(fragmentManager, TAG).apply {
                    bnplTitle =
                        StringBuilder("You will be redirected to ").append(nbOption.bankName)
                            .append(" page")
                            .toString()
                }
                val imageParam =
                    ImageParam(nbOption, false, R.drawable.payu_netbanking)
                bottomSheet?.apply {
                    this.message = ""
                    this.paymentOptionImage = imageParam
                    this.validateListener = this@ViewHolder
                    // This is the same item as nbOption, because selectedPosition was just set
                    // from adapterPosition.
                    paymentOption = banksFilteredList[selectedPosition]
                    proceedClickListener = View.OnClickListener { makeNbPayment(view) }
                    onCloseCallback = { this@ViewHolder.bottomSheet = null }
                }

                nbBottomSheet =
                    bottomSheet?.apply {
                        this.bottomSheetType = BottomSheetType.L2_TOP_BANKS
                        this.offerApplyListener = this@TopBankAdapter.offerApplyListener
                        // This replaces the callback set above, since both apply blocks configure
                        // the same PhoneUpiSheetView. Closing unselects the item and drops the
                        // sheet and offer-listener references.
                        this.onCloseCallback = {
                            onBankAdapterListener?.itemUnSelected(isTopItem = true)
                            this@ViewHolder.nbBottomSheet = null
                            this@ViewHolder.validateOfferResultListener = null
                        }
                    }?.createBottomSheet(true)
                nbBottomSheet?.show()
            }
        }

        /**
         * Triggered when user click on the pay button of the net banking sheet
         * @param View the parent view
         */
        private fun makeNbPayment(view: View) {
            // The sheet is dismissed before paying. dismissAllowingStateLoss lets this run even
            // after the host state has been saved.
            InternalConfig.removeOfferIfNeeded = false
            nbBottomSheet?.roundedCornerBottomSheet?.dismissAllowingStateLoss()
            isOfferValid = false

            onBankAdapterListener?.let {
                // Payment goes ahead only while the activity is alive and the device is online.
                // The sheet references are cleared in every case.
                if (it.isActivityAlive()) {
                    if (ViewUtils.isInternetAvailable(view.context)) {
                        ViewUtils.dismissSnackBar()
                        val paymentOption = banksFilteredList[selectedPosition]
                        AnalyticsUtils.logMakePaymentEvent(view.context, paymentOption)
                        makePayment(view)
                    } else
                        ViewUtils.showNetworkError(view.context)
                }
            }
            cleanupBottomSheetReferences()
        }

        /**
         * Displays the bank at the given position
         * @param position Position of item in array list.
         */
        fun bind(position: Int) {

            // bankCode is a single adapter field, so each bind overwrites it. It holds the bank
            // code of the item bound most recently, not of any particular holder.
            bankCode = Utils.getValueFromPaymentOption(
                "bankCode",
                banksFilteredList[position].otherParams as? HashMap<String?, Any>
            ).toString()


            tvPaymentOptionName.text = Utils.getBankNameByBankCode(bankCode.toString())

            ivBankDown.visibility = View.GONE
            tvUseOffer.visibility = View.GONE
            ViewUtils.enableView(ivPaymentOptionIcon)
            ViewUtils.enableView(tvUseOffer)
            ViewUtils.enableView(tvPaymentOptionName)

            // Bank-down takes priority over the offer label. The label appears only when an offer
            // exists for the bank, the user has selected an offer, and the payment type is not
            // EMI.
            if (banksFilteredList[position].isBankDown) {
                showBankDownView(this)
            } else if (Utils.isOfferAvailable(bankCode!!, paymentType) &&
                    InternalConfig.userSelectedOfferInfo != null && paymentType != PaymentType.EMI) {

                showOfferView(this)
            }

            // Bank icons are fetched only for NB. For other payment types the icon keeps whatever
            // the layout or an earlier bind set.
            val imageParam: ImageParam? = if (paymentType == PaymentType.NB) {
                ImageParam(
                    banksFilteredList[position],
                    false,
                    Utils.getDefaultDrawable(banksFilteredList[position].paymentType)
                )
            } else
                null

            val apiLayer = SdkUiInitializer.apiLayer
            val boundOption = banksFilteredList[position]
            if (imageParam != null && apiLayer != null) {
                apiLayer.getImageForPaymentOption(
                    imageParam, object : OnFetchImageListener {
                        override fun onImageGenerated(imagePayload: ImageDetails) {
                            // The image arrives asynchronously and may come after the view has
                            // left the window or after the holder was rebound to another bank.
                            // In those cases it is dropped.
                            if (ivPaymentOptionIcon.isAttachedToWindow &&
                                adapterPosition != RecyclerView.NO_POSITION &&
                                banksFilteredList.getOrNull(adapterPosition) === boundOption) {
                                ImageViewUtils.setImage(
                                    ivPaymentOptionIcon, imagePayload
                                )
                            }
                        }
                    })
            }

        }

        /**
         * Called by the sheet to validate the offer for the bank at selectedPosition.
         */
        override fun validate(
            paymentOption: PaymentOption?,
            bsResultListener: BottomSheetValidateResultListener
        ) {
            val resultListener = object : ValidateOfferResultListener {
                override fun onValidateOfferResponse(isOfferValid: Boolean) {
                    // The result is forwarded only while this holder is still bound to an adapter
                    // position. Otherwise it is discarded.
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        bsResultListener.onValidateResultListener(isOfferValid)
                    }
                }
            }
            // The listener is kept on the holder until the sheet closes, payment starts, or the
            // holder is recycled.
            validateOfferResultListener = resultListener
            onBankAdapterListener?.validateOffer(banksFilteredList[selectedPosition], resultListener)
        }

        /**
         * Clears the bottom sheet and listener references.
         * Called when ViewHolder is recycled or detached
         */
        fun cleanupBottomSheetReferences() {
            bottomSheet = null
            nbBottomSheet = null
            validateOfferResultListener = null
        }
    }


    /**
     * Called when the adapter is detached from RecyclerView.
     * Cleans the bottom sheet references of all tracked view holders.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Clean up all tracked bottom sheet references
        viewHolders.forEach { weakRef ->
            weakRef.get()?.cleanupBottomSheetReferences()
        }
        // Holders created after this point are tracked again by onCreateViewHolder.
        viewHolders.clear()
        // After this, the bank-down sheet and the payment sheet can no longer be opened from this
        // adapter.
        fragmentManagerRef.clear()
    }

    /**
     * Clean up ViewHolder references when view is recycled
     */
    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        // Drops sheet references so a recycled holder, once rebound to another bank, does not keep
        // or reuse the previous bank's sheet.
        holder.cleanupBottomSheetReferences()
    }
}
