/*
 * Renders one payment option row in a RecyclerView (bank, net banking, EMI, UPI, wallet or MCP
 * card) and turns taps into selection changes or payment requests. bind copies the option, payment
 * state, list positions and adapter callbacks into fields, then picks the expanded, auto-selected
 * or collapsed layout and the bank-down, offer or normal look. onClick sends row taps to
 * setSelection, which reports through changeSelection and notifyItemChanged so the adapter can
 * redraw rows. It sends pay taps to proceedToPayClicked, which hands EMI and wallet options to the
 * listener or builds a PaymentModel for makePayment. In the mobile eligibility flow, a watcher on
 * the phone field calls the eligibility API, and its result enables or disables the pay button.
 * bind must run before any click, because every handler reads the fields it sets.
 */
package com.payu.ui.model.adapters.viewholders

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.View.GONE
import android.view.View.OnClickListener
import android.view.View.OnFocusChangeListener
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.listeners.VerifyServiceListener
import com.payu.base.models.ApiResponse
import com.payu.base.models.CardOption
import com.payu.base.models.EMIOption
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.InternalConfig
import com.payu.base.models.NBOptions
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.listeners.OnBankAdapterListener
import com.payu.ui.model.listeners.ValidateOfferResultListener
import com.payu.ui.model.managers.CFManager
import com.payu.ui.model.managers.NetworkManager
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.MultipleClickHandler
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils

/**
 * View Holder class of BankAdapter
 *
 * @property bankAdapterListener: [OnBankAdapterListener] - Listener for click events on Banking Options
 */
internal class BankItemViewHolder(itemView : View):RecyclerView.ViewHolder(itemView), OnClickListener,OnFocusChangeListener {

    private val context = itemView.context
    private val ivPaymentOptionIcon = itemView.findViewById<ImageView>(R.id.ivPaymentOptionIcon)
    private val ivRightArrow = itemView.findViewById<ImageView>(R.id.ivRightArrow)
    private val tvPaymentOptionName = itemView.findViewById<TextView>(R.id.tvPaymentOptionName)
    private val tvOfferText = itemView.findViewById<TextView>(R.id.tvOfferText)
    private val tvPaymentOptionDetails = itemView.findViewById<TextView>(R.id.tvPaymentOptionDetails)
    private val tvBankDown = itemView.findViewById<TextView>(R.id.tvBankDown)
    val tvErrorPhone: TextView = itemView.findViewById(R.id.tvErrorPhone)
    private val btnProceedToPay = itemView.findViewById<Button>(R.id.btnProceedToPay)
    private val pbPhone = itemView.findViewById<ProgressBar>(R.id.pbPhone)
    private val rlOptionDetail = itemView.findViewById<ConstraintLayout>(R.id.rlOptionDetail)
    private val clOtherOption = itemView.findViewById<ConstraintLayout>(R.id.clOtherOption)
    private val clExpandedView = itemView.findViewById<ConstraintLayout>(R.id.clExpandedView)
    val etPhoneBackground: View = itemView.findViewById(R.id.etPhoneBackground)
    /**
     * The holder is the focus listener, so onFocusChange recolours etPhoneBackground whenever this
     * field gains or loses focus.
     */
    val etPhone: EditText = itemView.findViewById<EditText>(R.id.etPhone).apply{
        setOnFocusChangeListener(this@BankItemViewHolder)
    }
    private val tvNoCostEmi: TextView = itemView.findViewById(R.id.tvNoCostEmi)

    /**
     * Null until bind runs. Every use is a safe call, and proceedToPayClicked returns early while
     * it is null because isActivityAlive() != true.
     */
    private var bankAdapterListener: OnBankAdapterListener? = null

    private val rlSwitchSaveCard = itemView.findViewById<RelativeLayout>(R.id.rlSwitchSaveCard)
    private val switchSaveCard = itemView.findViewById<CheckBox>(R.id.switchSaveCard)
    private val tvTpvInfo = itemView.findViewById<TextView>(R.id.tvTpvInfo)
    private val tvError = itemView.findViewById<TextView>(R.id.tvError)

    /**
     * Copied from the option in bind. handleItemSelection may replace paymentState with the state
     * the API layer reports for this option.
     */
    private var paymentType : PaymentType? = null
    private var paymentState: PaymentState? = null
    private var bankCode: String? = null
    private var paymentOption: PaymentOption? = null
    /**
     * Cleared on each proceedToPayClicked call and recomputed from Utils.isOfferAvailable when the
     * row expands.
     */
    private var isOfferValid = false
    /**
     * Adapter callback that takes null to clear the selection or a position to select that row.
     */
    private var changeSelection: ((Int?) -> Unit)? = null
    private var notifyItemChanged : ((Int) -> Unit)? = null
    /**
     * The watcher is kept so bind can remove it before adding a new one. Without that step, a
     * recycled holder would stack watchers, and each one would call numberChanged with an option
     * from an earlier bind.
     */
    private var phoneWatcher: TextWatcher? = null
    /**
     * -1 means not bound yet or, for selectedPosition, that no row is selected.
     */
    private var filteredListSize = -1
    private var relativePosition = -1
    private var selectedPosition = -1


    /**
     * The row container and the pay button share onClick, which tells them apart by view id.
     * Colours are applied once per holder, not on each bind.
     */
    init{
        rlOptionDetail.setOnClickListener(this)
        btnProceedToPay.setOnClickListener(this)
        updateBgColors()
    }

    /**
     * Changes the visibility of the proceed to pay button based on the phone number entered for Basic Eligibility [PaymentState.MobileEligibility] flow
     *
     * @param editable a value of type [Editable]
     */
    private fun numberChanged(editable: Editable?, paymentOption: PaymentOption) {
        // The spinner is hidden on every edit and shown again only when an eligibility call
        // starts. The verifyServiceListener callback hides it once the result arrives.
        pbPhone.visibility = GONE
        if (paymentState == PaymentState.MobileEligibility) {
            // A valid number starts the eligibility check. Focus and the keyboard are dropped
            // first, and pbPhone serves only as the view handed to hideSoftKeyboard. This method
            // never enables the pay button; only the eligibility result does.
            if (Utils.isValidPhoneNumber(editable.toString())) {
                etPhone.clearFocus()
                ViewUtils.hideSoftKeyboard(pbPhone)
                // The model is built without a flow state, and the typed number is set on the
                // model's option before that option goes to the API.
                val paymentModel = Utils.getPaymentModel(paymentOption, null)
                paymentModel.paymentOption?.phoneNumber = etPhone.text.toString()
                paymentModel.paymentOption?.let {
                    pbPhone.visibility = VISIBLE
                    SdkUiInitializer.getApiLayer()?.verifyEligibilityAPI(
                        paymentOption = it, verifyCardEligibilityListener = verifyServiceListener())
                }
            } else
                ViewUtils.disableView(btnProceedToPay)
        } else
            ViewUtils.disableView(btnProceedToPay)

    }

    /**
     * Both branches only change the stroke colour. Gaining focus also hides any phone error;
     * losing focus leaves the error text as it is.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        v ?: return
        if (v.id == R.id.etPhone) {
            if(hasFocus) {
                ViewUtils.updateStrokeColor(
                    context = v.context, view = etPhoneBackground,
                    color = SdkUiInitializer.getApiLayer()?.config?.primaryColor,
                    defaultColor = R.color.one_payu_colorPrimary
                )
                tvErrorPhone.visibility = GONE
            }else
                ViewUtils.updateStrokeColor(
                    context = v.context, view = etPhoneBackground, color = R.color.payu_color_338f9dbd
                )
        }

    }

    /**
     * Button and spinner take the configured primary colour and the button text takes the
     * configured base text colour, each with a library colour resource passed as the default.
     */
    private fun updateBgColors() {
        ViewUtils.updateBackgroundColor(
            context = context, view = btnProceedToPay,
            color = SdkUiInitializer.getApiLayer()?.config?.primaryColor,
            defaultColor = R.color.one_payu_colorPrimary
        )
        ViewUtils.updateBackgroundColor(
            context = context, view = pbPhone,
            color = SdkUiInitializer.getApiLayer()?.config?.primaryColor,
            defaultColor = R.color.one_payu_colorPrimary
        )
        ViewUtils.updateTextColor(
            context = context, view = btnProceedToPay,
            color = SdkUiInitializer.getApiLayer()?.config?.baseTextColor,
            defaultColor = R.color.one_payu_baseTextColor
        )
    }

    /**
     * Returns without doing anything if the listener is missing or reports a dead activity, or if
     * the holder has no adapter position or no bound option.
     */
    private fun proceedToPayClicked(isForcedPayment: Boolean = false) {
        isOfferValid = false
        if (bankAdapterListener?.isActivityAlive() != true) {
            return
        }

        // With no connection, a network receiver is registered on the application context and a
        // snack bar is shown. The method then stops, so nothing is selected or paid.
        if(!ViewUtils.isInternetAvailable(context)) {
            NetworkManager.registerReceiver(context.applicationContext)
            bankAdapterListener?.showSnackBar(
                message = context.resources.getString(R.string.payu_no_internet_connection),
                icon = R.drawable.payu_no_internet
            )
            return
        }

        ViewUtils.dismissSnackBar()

        val paymentOption = paymentOption
        if (adapterPosition != RecyclerView.NO_POSITION && paymentOption != null) {
            // EMI and open-loop wallet options are handed to the listener and never reach
            // makePayment here. Every other type is paid through this holder.
            when(paymentOption.paymentType){
                PaymentType.EMI -> {
                    bankAdapterListener?.emiSelected(paymentOption,isForcedPayment)
                    // The three generic card and cardless names are logged as level-two clicks,
                    // while any named EMI bank is logged as a level-three call to action.
                    when(paymentOption.bankName) {
                        "Credit Card", "Debit Card", "Cardless EMI"-> AnalyticsUtils.logL2ClickEvents(context, paymentType,
                                paymentOption.bankName)
                        else -> AnalyticsUtils.logL3CTAClickEvent(context, paymentOption.bankName, paymentType)
                    }
                }
                PaymentType.OPEN_LOOP_WALLET -> {
                    bankAdapterListener?.itemSelected(paymentOption, false, false)
                }
                else -> {
                    // The save-card choice comes from the checkbox. handleItemSelection unchecks
                    // it whenever it hides the switch, so a hidden switch gives false.
                    paymentOption.shouldSaveCard = switchSaveCard.isChecked

                    // A model carrying the MobileEligibility state is built only when the phone
                    // number passes validation. In every other case the model is null, and
                    // makePayment builds one with a null payment state.
                    val paymentModel : PaymentModel? = when {
                        paymentState == PaymentState.MobileEligibility -> {
                            if (validatePhoneNumber()) {
                                val flowState = PaymentFlowState()
                                flowState.paymentState = paymentState
                                Utils.getPaymentModel(paymentOption, flowState)
                            } else
                                null
                        }
                        else -> {
                            AnalyticsUtils.logMakePaymentEvent(context.applicationContext, paymentOption)
                            null
                        }
                    }

                    // Has no effect when the model is null.
                    paymentModel?.paymentOption?.phoneNumber = etPhone.text.toString()

                    makePayment(paymentModel)
                }
            }
        }

    }

    /**
     * Validates the entered phone number
     *
     * @return Boolean which indicates the valid or invalid phone number
     */
    private fun validatePhoneNumber(): Boolean {
        // Focus is cleared first so that the neutral stroke set by onFocusChange on losing focus
        // is then overwritten by the red or reset stroke below.
        etPhone.clearFocus()
        return if (!Utils.isValidPhoneNumber(etPhone.text.toString())) {
            ViewUtils.updateStrokeColor(
                context = etPhone.context,
                view = etPhoneBackground, color = R.color.payu_color_de350b
            )

            tvErrorPhone.visibility = VISIBLE
            tvErrorPhone.text = tvErrorPhone.context?.getString(R.string.payu_invalid_mobile_number)
            false
        } else {
            ViewUtils.updateStrokeColor(context = etPhone.context, view = etPhoneBackground)
            tvErrorPhone.visibility = GONE
            true
        }
    }



    /**
     * Displays the converted currency and amount of an MCP card option along with its icon
     *
     * @param paymentOption the MCP option, passed as [CardOption]
     *
     */
    private fun displayMCPData(paymentOption: PaymentOption) {
        // The cast throws if the option is not a CardOption. bind calls this only when the payment
        // state is MCP. With convertedCurrency "USD" and convertedAmount "12.5", the name reads
        // "USD 12.5".
        val cardOption : CardOption = paymentOption as CardOption
        tvPaymentOptionName.text = cardOption.convertedCurrency + " " + cardOption.convertedAmount
        // The icon is fetched with the converted currency as an extra parameter, and the listener
        // sets it when the image arrives, possibly after this method returns.
        SdkUiInitializer.getApiLayer()?.getImageForPaymentOption(
            ImageParam(paymentOption, false, Utils.getDefaultDrawable(paymentOption.paymentType),
                cardOption.convertedCurrency), object : OnFetchImageListener{
            override fun onImageGenerated(imageDetail: ImageDetails) {
                ImageViewUtils.setImage(ivPaymentOptionIcon, imageDetail)

            }
        })
        showNormalView()
    }

    /**
     * For an item to be selected, [position] is added to the variable [selectedPosition]
     */
    private fun setSelection(position : Int) {
        // The listener clears focus elsewhere and then calls back so the row itself takes focus,
        // if it is focusable.
        if (bankAdapterListener?.isActivityAlive() == true) {
            bankAdapterListener?.clearFocus {
               if(itemView.isFocusable)
                   itemView.requestFocus()
            }
        }

        // A tap on a different position selects this row. A tap on the row that is already
        // selected deselects it in the else branch.
        if (this.selectedPosition != position) {
            // The old selection is cleared through the adapter before the new position is
            // announced, so the adapter sees a clear and then a select.
            this.changeSelection?.invoke(null)
            this.selectedPosition = position
            this.changeSelection?.invoke(this.selectedPosition)
            val paymentOption  = this.paymentOption
            // Offer work runs only for a position inside the filtered list. With filteredListSize
            // 3, position 2 passes and position 3 is skipped.
            if (filteredListSize > this.selectedPosition && this.selectedPosition != -1 && paymentOption != null) {
                InternalConfig.setPaymentOptionSelected(true)
                val userAccountInfoList = InternalConfig.getUserAccountInfoList()
                val bankAdapterListener = bankAdapterListener
                // An offer is validated only when there is no user account info list and either
                // offers or live pricing is enabled for this payment mode. The result is written
                // to the option that was validated, and the row is notified again, so it redraws
                // twice.
                if((userAccountInfoList.isNullOrEmpty()
                            && (InternalConfig.isOfferEnabled() || Utils.isPricingLiveModeEnabled(CFManager.getPaymentModeNameForCF(this.paymentOption)))
                            && bankAdapterListener != null))
                    // The callback is asynchronous and captures both the option and the position
                    // from the time of the tap.
                    bankAdapterListener.validateOffer(paymentOption, object : ValidateOfferResultListener {
                        override fun onValidateOfferResponse(isOfferValid: Boolean) {
                            // A late result for a row that is no longer selected is dropped.
                            if (this@BankItemViewHolder.selectedPosition != position) return
                            paymentOption.offerValid = isOfferValid
                            notifyItemChanged?.invoke(position)
                        }
                    })

            }
            // Redraws the row straight away, without waiting for any offer result.
            notifyItemChanged?.invoke(position)
        } else{
            // Deselecting clears the option's offer flag and tells the listener that nothing is
            // selected. The selectedPosition field itself is left as it is until the next bind
            // overwrites it.
            val paymentOption  = this.paymentOption
            if (selectedPosition != -1 && paymentOption != null)
                paymentOption.offerValid = false
            this.changeSelection?.invoke(null)
            bankAdapterListener?.itemUnSelected(false)
            tvError.visibility = GONE
        }

    }

    /**
     * Resets the item to its collapsed, unselected state
     */
    private fun handleNoSelection() {
        // EMI rows skip the whole collapse and keep their current layout.
        if(paymentType == PaymentType.EMI) return
        // The listener hears about deselection only when no row in the list is selected, and never
        // for MCP or open-loop wallet rows.
        if (selectedPosition == -1 && paymentState != PaymentState.MCP &&
            paymentType != PaymentType.OPEN_LOOP_WALLET) {
            bankAdapterListener?.itemUnSelected(false)
            tvError.visibility = GONE
        }

        // Hides every part that handleItemSelection may have shown, so a recycled holder does not
        // keep another row's expanded state.
        btnProceedToPay.visibility = GONE
        tvTpvInfo.visibility = GONE
        rlSwitchSaveCard.visibility = GONE

        clExpandedView.visibility = GONE

        ivRightArrow.visibility = View.VISIBLE
        ivRightArrow.setImageDrawable(context.getDrawable(R.drawable.payu_arrow_right))
        clOtherOption.setBackgroundColor(ContextCompat.getColor(context, R.color.payu_color_ffffff))
    }


    /**
     * A new listener is made for each eligibility call. It reads paymentType and the views when
     * the result arrives, not when the call starts.
     */
    private fun verifyServiceListener(): VerifyServiceListener {
        return object: VerifyServiceListener {
            override fun eligibilityDetails(apiResponse: ApiResponse) {
                pbPhone.visibility = GONE
                val eligibilityDetails = Utils.getEligibilityDetails(apiResponse, paymentType)
                // A null result from Utils.getEligibilityDetails counts as eligible: the pay
                // button is enabled and the phone error is cleared.
                if (eligibilityDetails == null) {
                    ViewUtils.enableView(btnProceedToPay)
                    ViewUtils.updateStrokeColor(
                        context = etPhone.context, view = etPhoneBackground
                    )
                    tvErrorPhone.visibility = GONE

                } else {
                    ViewUtils.updateStrokeColor(
                        context = etPhone.context, view = etPhoneBackground,
                        color = R.color.payu_color_de350b
                    )
                    tvErrorPhone.visibility = VISIBLE
                    // -1 makes the view show the API's own error message. Any other value is used
                    // as a string resource id.
                    tvErrorPhone.text = if (eligibilityDetails == -1) (apiResponse.errorMessage)
                    else context.getString(eligibilityDetails )
                    ViewUtils.disableView(btnProceedToPay)
                }
            }
        }
    }

    private fun handleItemSelection(paymentOption : PaymentOption) {
        // EMI rows never expand here; they are handled through emiSelected.
        if(paymentType == PaymentType.EMI) return

        // Read up front; a non-null value marks a standing instruction payment in the check below.
        val payUSIParams = SdkUiInitializer.getApiLayer()?.getPayUPaymentParams()?.payUSIParams

        val paymentModel = Utils.getPaymentModel(paymentOption, null)
        // Overwrites the paymentState given to bind, and later checks in this holder, such as
        // numberChanged, use the new value.
        paymentState = SdkUiInitializer.getApiLayer()?.getPaymentState(paymentModel)?.paymentState


        // For UPI intent or net banking in a pre-auth SI transaction, the selection is reported
        // without expanding the row (the listener shows the mandate sheet first). selectedPosition
        // is reset to -1 so this holder does not treat itself as selected.
        if((paymentType == PaymentType.UPI_INTENT || paymentType == PaymentType.NB)
            && SdkUiInitializer.getApiLayer()?.getPayUPaymentParams()?.payUSIParams?.isPreAuthTxn == true) {
            bankAdapterListener?.itemSelected(paymentOption, false, false)
            this@BankItemViewHolder.selectedPosition = -1
        } else {
            // For a standing instruction that is not MCP, mobile eligibility or plain UPI, payment
            // starts at once on selection and the row never expands.
            if (payUSIParams != null && paymentState != PaymentState.MCP &&
                paymentState != PaymentState.MobileEligibility && paymentType != PaymentType.UPI) makePayment()
            else {
                // The bank code from otherParams decides whether an offer is flagged for this row.
                // That flag is passed to the listener and logged.
                this@BankItemViewHolder.bankCode =  Utils.getValueFromPaymentOption(key = "bankCode",
                    paymentOption.otherParams as? HashMap<*, *>).toString()
                this@BankItemViewHolder.isOfferValid = Utils.isOfferAvailable(bankCode.orEmpty(), paymentType)
                bankAdapterListener?.itemSelected(paymentOption, isOfferValid, false)
                if(paymentState != PaymentState.MCP)
                    AnalyticsUtils.logL2ClickEvents(this@BankItemViewHolder.context.applicationContext, paymentType,
                        paymentOption.bankName, isOfferValid)

                InternalConfig.setPaymentOptionSelected(true)
                btnProceedToPay.visibility = View.VISIBLE

                val userAccountInfoList = InternalConfig.getUserAccountInfoList()
                if (!userAccountInfoList.isNullOrEmpty() && paymentType == PaymentType.NB)
                    tvTpvInfo.visibility = View.VISIBLE


                // The save-card switch is shown and pre-checked only when quick pay and its bottom
                // sheet are both on and the payment is not a standing instruction.
                if (InternalConfig.isQuickPayEnabled() && InternalConfig.isQuickPayBottomSheetEnabled()
                    && !Utils.isSiTxn()
                ) {
                    rlSwitchSaveCard.visibility = View.VISIBLE
                    switchSaveCard.isChecked = true
                } else {
                    rlSwitchSaveCard.visibility = View.GONE
                    switchSaveCard.isChecked = false
                }

                // In the eligibility flow the pay button starts disabled and the phone field area
                // is shown. The eligibility result is what enables the button.
                if (paymentState == PaymentState.MobileEligibility)  {
                    ViewUtils.disableView(btnProceedToPay)
                    clExpandedView.visibility = View.VISIBLE
                } else {
                    ViewUtils.enableView(btnProceedToPay)
                    clExpandedView.visibility = View.GONE
                }

                tvPaymentOptionName.isSingleLine = false

                ivRightArrow.visibility = View.INVISIBLE
                ivRightArrow.setImageDrawable(context.getDrawable(R.drawable.payu_close))
                ivRightArrow.setOnClickListener {
                    changeSelection?.invoke(null)
                }

                // The tinted background marks the row as expanded; handleNoSelection sets it back
                // to white.
                clOtherOption.setBackgroundColor(ContextCompat.getColor(context, R.color.payu_color_f9fafe))
            }
        }
    }


    /**
     * Method to make the view appear which represents that the bank for which the transaction is being tried is currently down.
     *
     * @param paymentOption contains the instance of [PaymentOption] which is down.
     *
     */
    private fun showBankDownView(paymentOption: PaymentOption) {
        // An empty subText leaves whatever text tvBankDown already holds.
        if (paymentOption.subText.isNotEmpty()) {
            tvBankDown.text = paymentOption.subText
        }
        tvBankDown.visibility = View.VISIBLE
        tvOfferText.visibility = View.GONE
        tvPaymentOptionDetails.visibility = View.GONE
        // Disabling the row container means the container's click listener is not called, so a
        // bank that is down cannot be selected.
        rlOptionDetail.isEnabled = false
        ViewUtils.disableViews(listOf(ivPaymentOptionIcon, tvPaymentOptionName, ivRightArrow))
    }

    /**
     * Method to make the view visible to display the normal UI.
     *
     */
    private fun showNormalView() {
        // Re-enables the row, icon and name after a possible bank-down bind on this recycled
        // holder, and hides both status labels.
        tvBankDown.visibility = View.GONE
        tvOfferText.visibility = View.GONE
        rlOptionDetail.isEnabled = true
        ViewUtils.enableViews(listOf(ivPaymentOptionIcon, tvPaymentOptionName))
    }

    /**
     * Method to make the view appear which represents that the offer is currently available for the bank in current transaction.
     *
     */
    private fun showOfferView( paymentType : PaymentType?, isOfferValid : Boolean = false) {

        // The "applied" label is used only for a validated offer on a non-EMI type. Otherwise the
        // generic offers label is shown in the primary colour.
        if(isOfferValid && paymentType != null && paymentType!=PaymentType.EMI){
            tvOfferText.text = context.resources.getString(R.string.payu_offer_applied)

            ViewUtils.updateBackgroundColor(context = context, view = tvOfferText,
                color = R.color.payu_color_36b37e.toString(), defaultColor = R.color.payu_color_36b37e)
        } else {
            tvOfferText.text = context.resources.getString(R.string.payu_offers)
            ViewUtils.updateBackgroundColor(context = context, view = tvOfferText,
                color = SdkUiInitializer.getApiLayer()?.config?.primaryColor,
                defaultColor = R.color.one_payu_colorPrimary)

        }

        // Whichever label is chosen, the offer tag is shown and the bank-down label is hidden, so
        // the two never appear together.
        tvBankDown.visibility = GONE
        tvOfferText.visibility = View.VISIBLE

        rlOptionDetail.isEnabled = true
        tvPaymentOptionName.isSingleLine = false

        // Set visible for the options in normal state
        ViewUtils.enableViews(listOf(ivPaymentOptionIcon, tvPaymentOptionName))
    }

    /**
     * Updates the payment state with the selected option to proceed to payment.
     *
     * @param paymentModel model whose payment flow state is carried over to the payment
     */
    internal fun makePayment(paymentModel: PaymentModel? = null) {

        // Also called directly from handleItemSelection with no argument. In that case the payment
        // state is null.
        val paymentOption = paymentOption
        // Only the "INTENT" bank code of the option being paid gets the UPI analytics user agent.
        if (Utils.getValueFromPaymentOption(key = "bankCode", paymentOption?.otherParams as? HashMap<*, *>).toString() == "INTENT" && paymentOption != null)
            paymentOption.userAgent = Utils.getUpiAnalyticsString(context)
        val apiLayer = SdkUiInitializer.getApiLayer()
        // Does nothing when no option is bound or the API layer is missing.
        if(paymentOption != null && apiLayer != null) {
            val flowState = PaymentFlowState()
            flowState.paymentState = paymentModel?.paymentFlowState?.paymentState
            // The model is rebuilt from this holder's bound option; only the payment state is
            // taken from the argument's flow state.
            val model = Utils.getPaymentModel(paymentOption, flowState)
            apiLayer.updatePaymentState(
                    paymentModel = model,
                    toolbar = ViewUtils.getToolbar(context, paymentOption.additionalCharge)
            )
        }
    }

    /**
     * Called by the adapter for each bind. relativePosition is this row's index in the list that
     * selectedPosition refers to, and filteredListSize bounds the offer handling in setSelection.
     */
    fun bind(paymentOption: PaymentOption, paymentState: PaymentState?, relativePosition: Int,
                     selectedPosition : Int, defaultListSize : Int,
                     filteredListSize : Int, changeSelection: ((Int?) -> Unit)? = null,
                     notifyItemChanged: (Int) -> Unit, onBankAdapterListener: OnBankAdapterListener?)
    {

        paymentType = paymentOption.paymentType
        this.paymentState = paymentState
        this.paymentOption = paymentOption
        this.selectedPosition = selectedPosition
        this.filteredListSize = filteredListSize
        this.bankAdapterListener = onBankAdapterListener
        this.changeSelection = changeSelection
        this.notifyItemChanged = notifyItemChanged
        this.relativePosition= relativePosition
        // Removes the previous watcher before adding one that captures the option from this bind.
        phoneWatcher?.let { etPhone.removeTextChangedListener(it) }
        phoneWatcher = object: TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                numberChanged(s, paymentOption)
            }

        }.also { etPhone.addTextChangedListener(it) }
        when {
            // Case order matters. A selected row expands. Otherwise a list holding a single EMI
            // option, with filtered and default sizes both 1, is auto-selected. Any other row
            // collapses and loses its offer flag.
            selectedPosition == relativePosition -> {
                handleItemSelection(paymentOption)
            }
            filteredListSize == 1 && defaultListSize == 1 && paymentType == PaymentType.EMI -> {
                this@BankItemViewHolder.selectedPosition = relativePosition
                changeSelection?.invoke(relativePosition)
                // The forced proceed runs on every bind of that single EMI row, not only the
                // first.
                proceedToPayClicked(isForcedPayment = true)
            }
            else -> {
                paymentOption.offerValid = false
                handleNoSelection()
            }
        }

        val userAccountInfoList = InternalConfig.getUserAccountInfoList()
        // Third-party-verified net banking shows the masked account. For eNACH the number comes
        // from the beneficiary details; otherwise it comes from the option. A missing number
        // becomes an empty string.
        if (!userAccountInfoList.isNullOrEmpty() && paymentType == PaymentType.NB) {
            tvPaymentOptionDetails.visibility = View.VISIBLE
            val accountNumber =
                if (Utils.isEnachPayment(this.paymentType))
                    (paymentOption as? NBOptions)?.beneficiaryDetails?.beneficiaryAccountNumber
                else
                    paymentOption.accountNumber

            tvTpvInfo.text = context.getString(R.string.payu_tpv_nb_info,
                Utils.getLastFourDigitFromAccount(accountNumber ?: ""))

            tvPaymentOptionDetails.text = Utils.getMaskedAccountNoForTpv(R.string.payu_tpv_account_string,
                context, accountNumber?:"")
        }

        // MCP rows show the converted amount and skip the bank code, status and EMI handling
        // below.
        if (paymentState != null && paymentState == PaymentState.MCP) {
                displayMCPData(paymentOption)
        } else {
            tvPaymentOptionName.text = paymentOption.bankName
            bankCode = Utils.getValueFromPaymentOption(key = "bankCode",
                paymentOption.otherParams as? HashMap<*, *>).toString()
            // The first matching case wins. Bank down or an empty optionList shows the down view;
            // a null optionList does not match.
            when {
                paymentOption.isBankDown -> {
                    showBankDownView(paymentOption)
                }

                paymentOption.optionList?.isEmpty()?.let { it } == true -> {
                    showBankDownView(paymentOption)
                }

                (paymentType == PaymentType.EMI && Utils.isOffersInEmi(paymentOption as EMIOption)) ->
                    showOfferView(paymentType)

                (paymentType != PaymentType.EMI && paymentOption.isOfferValid && InternalConfig.getSelectedOfferInfo() != null) ->
                    showOfferView(paymentType, true)

                // The two cases based on the user-selected offer apply only while this row is not
                // the selected one.
                Utils.isOfferAvailable(bankCode.orEmpty(), paymentType)
                        && InternalConfig.getUserSelectedOfferInfo() != null
                        && selectedPosition != relativePosition -> {
                    showOfferView(paymentType)
                }

                InternalConfig.getUserSelectedOfferInfo() != null
                        && paymentType == PaymentType.UPI_INTENT
                        && selectedPosition != relativePosition -> {
                    showOfferView(paymentType)
                }
                else -> {
                    // Clears an offer flag left from an earlier state, so this row is drawn with
                    // no offer.
                    if(paymentOption.isOfferValid)
                        paymentOption.offerValid = false
                    showNormalView()
                }

            }

            // EMI bank options show either the no-cost text or the lowest interest rate, passed as
            // its string form, such as "12.0". The default icon also depends on the EMI type.
            val imageParam: ImageParam = if (paymentType == PaymentType.EMI) {
                val emiOption = paymentOption as EMIOption
                if (emiOption.isBankOption) {
                    tvPaymentOptionDetails.visibility = View.VISIBLE
                    tvPaymentOptionDetails.text = if (emiOption.isNoCostEmi)
                        context.getString(R.string.payu_no_interest_charged)
                    else
                        context.getString(R.string.payu_interest_percentage, emiOption.lowestInterestRate.toString())
                }

                if (emiOption.isNoCostEmi) {
                    tvNoCostEmi.visibility = VISIBLE

                    ViewUtils.updateBackgroundColor(context = context, view = tvNoCostEmi,
                        color = SdkUiInitializer.getApiLayer()?.config?.primaryColor,
                        defaultColor = R.color.one_payu_colorPrimary)
                } else {
                    tvNoCostEmi.visibility = GONE
                }

                ImageParam(emiOption, false, Utils.getDefaultDrawable(emiOption.paymentType, emiOption.emiType))
            } else {
                ImageParam(paymentOption, false, Utils.getDefaultDrawable(paymentOption.paymentType))
            }
            // The icon arrives through the listener and may be set after bind has returned.
            SdkUiInitializer.getApiLayer()?.getImageForPaymentOption(imageParam, object : OnFetchImageListener {
                override fun onImageGenerated(imageDetail: ImageDetails) {
                    ImageViewUtils.setImage(ivPaymentOptionIcon, imageDetail)
                }
            })
        }

        val error = paymentOption.error
        // A blank or whitespace-only error counts as no error and hides the label.
        if (error != null && error.trim().isNotEmpty()) {
            tvError.visibility = View.VISIBLE
            tvError.text = paymentOption.error
        } else {
            tvError.visibility = GONE
        }
    }

    override fun onClick(v: View?) {
        // Hides the keyboard from whatever view currently has focus before the tap is handled.
        bankAdapterListener?.getCurrentFocus()?.let { Utils.hideKeyboard(it) }

        when(v?.id) {
            R.id.rlOptionDetail -> {
              // Wallet rows skip selection and go straight to proceedToPayClicked, hiding any
              // stale error first.
              if(paymentType == PaymentType.OPEN_LOOP_WALLET){
                  if(paymentOption?.error != null)
                      tvError.visibility = GONE
                  proceedToPayClicked()
              }else{
                  // EMI rows disable the row container to block repeat taps, start the EMI flow,
                  // and then also go through setSelection.
                  if(paymentType == PaymentType.EMI){
                      v?.isEnabled = false
                      proceedToPayClicked()
                  }
                  setSelection(relativePosition)

              }
            }

            R.id.btnProceedToPay -> {
                // The tap is ignored unless MultipleClickHandler allows it, and the button is
                // disabled before payment starts to block repeat taps.
                if(MultipleClickHandler.isSafeOnClickListener()) {
                    v?.isEnabled = false
                    proceedToPayClicked()
                }
            }
        }
    }


}
