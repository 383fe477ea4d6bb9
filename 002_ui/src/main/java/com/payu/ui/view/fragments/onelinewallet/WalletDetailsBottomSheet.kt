/*
 * Shows a wallet's name, icon and formatted balance in a fully expanded bottom sheet, plus either
 * a top-up card or an M-Pin container, chosen by the bound WalletCardData. walletData must be set
 * before the view is created, because onViewCreated fetches the activity-scoped CheckoutViewModel2
 * and then binds that data. bindWalletData looks up the views and wires the preset and action
 * listeners. It ends by calling updateProceedButton so the button matches the amount already in
 * the field. The action button logs an analytics event and copies the entered amount onto the
 * payment option. It then routes either to M-Pin setup or to the load-balance confirmation.
 */
package com.payu.ui.view.fragments.onelinewallet

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.payu.base.models.ImageParam
import com.payu.base.models.MPinAction
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.models.WalletCardData
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.Utils.removeRupeeSymbolFromPrefix
import com.payu.ui.model.utils.Utils.toDoubleOrZero
import com.payu.ui.model.utils.Utils.toStringFormatted
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.viewmodel.CheckoutViewModel2
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Bottom sheet to display wallet details
 * Shows wallet balance, top-up option (if available), and M-Pin entry
 *
 * Layout is in payu_wallet_details_layout.xml
 */
class WalletDetailsBottomSheet(
) : BottomSheetDialogFragment() {

    /**
     * Stays null until onViewCreated. The click handler reaches it only through safe calls, so
     * those calls are skipped while it is null.
     */
    private var viewModel : CheckoutViewModel2? = null
    /**
     * Read in onViewCreated and in updateProceedButton. If it is still null when the view is
     * created, no binding happens.
     */
    var walletData: WalletCardData? = null

    // UI Elements
    private var actionButton: Button? = null
    private var secondaryButton: Button? = null

    // Wallet Info
    var brandIcon: ImageView? = null
    private var walletName: TextView? = null
    private var balanceAmount: TextView? = null

    // Top-up Card
    private var balanceWarning: TextView? = null
    /**
     * Assigned only when the top-up card is shown, so it remains null for wallets that show the
     * M-Pin container instead.
     */
    var topUpAmount: EditText? = null
    private var topUpPreset1: TextView? = null
    private var topUpPreset2: TextView? = null
    private var topUpPreset3: TextView? = null
    private var topUpPreset4: TextView? = null
    private var topUpContainer: ConstraintLayout? = null
    private var topUpAmountContainer : LinearLayout? = null
    // M-Pin Card
    private var mPinContainer: LinearLayout? = null

    override fun getTheme(): Int {
        return R.style.PayU_BottomSheetDialogTheme
    }

    /**
     * The show listener expands the sheet and sets adjust-resize so the keyboard does not cover
     * the amount field. It can only run after the dialog is shown, because the sheet view exists
     * only then.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), R.style.PayU_BottomSheetDialogTheme).apply {
            // Expand the sheet fully once it is shown
            setOnShowListener { _ ->
                val bottomSheet = this
                    .findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
                // If the Material sheet container is not found, expansion is skipped, but the
                // soft-input mode is still applied.
                if (bottomSheet != null) {
                    BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
                }
                // Ensure adjustResize behavior for proper keyboard handling
                this.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.payu_wallet_details_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Needs an attached activity. The view model is scoped to that activity, so it is shared
        // with the other screens hosted by it.
        val activity = activity ?: throw Exception("Invalid Activity")
        viewModel = ViewModelProvider(activity).get(CheckoutViewModel2::class.java)
        walletData?.let { bindWalletData(it) }
    }

    /**
     * Must run after onCreateView. Before that, view is null, every lookup yields null, and all
     * later calls on those fields do nothing.
     */
    fun bindWalletData(data: WalletCardData) {
        // Initialize UI Components
        brandIcon = view?.findViewById(R.id.ivBrandIcon)
        walletName = view?.findViewById(R.id.tvWalletName)
        balanceAmount = view?.findViewById(R.id.tvBalanceAmount)
        topUpContainer = view?.findViewById(R.id.clTopUpContainer)
        topUpAmountContainer =  view?.findViewById(R.id.llTopupAmountContainer)
        mPinContainer = view?.findViewById(R.id.llEnterMPinContainer)
        balanceWarning = view?.findViewById(R.id.tvBalanceWarning)
        actionButton = view?.findViewById(R.id.btnAction)
        secondaryButton = view?.findViewById(R.id.btnSecondaryAction)

        // Apply theme colors
        ViewUtils.updateBackgroundColor(requireContext(), actionButton, SdkUiInitializer.apiLayer?.config?.primaryColor, R.color.one_payu_colorPrimary)
        // The amount container is hidden in every case, whatever the data says.
        topUpAmountContainer?.visibility = View.GONE
        if(!data.showInsufficientTag){
            balanceWarning?.visibility = View.GONE
        }else{
            balanceWarning?.visibility = View.VISIBLE
        }

        if (data.showTopUpCard) {
            // Show Top-up Card
            topUpAmount = view?.findViewById(R.id.etTopUpAmount)
            topUpPreset1 = view?.findViewById(R.id.tvTopUp1)
            topUpPreset2 = view?.findViewById(R.id.tvTopUp2)
            topUpPreset3 = view?.findViewById(R.id.tvTopUp3)
            topUpPreset4 = view?.findViewById(R.id.tvTopUp4)

            // Set Top-up specific actions
            actionButton?.text = data.actionText

            val minTopUp = data.minTopUpAmountNeeded.toStringFormatted()
            // If formatting returns null, a rupee sign is put in front of the plain minimum string
            // instead.
            val minTopUpText = Utils.getFormattedAmount(minTopUp.toDoubleOrZero(), requireContext()) ?: ("₹${minTopUp}")

            // A mutable boolean box shared with the text watcher, created fresh on each bind.
            val isEditing = Ref.BooleanRef()
            // The minimum is written before the watcher is added, so this initial text does not
            // reach the watcher.
            topUpAmount?.setText(minTopUpText)
            topUpAmount?.setSelection(minTopUpText.length)
            topUpAmount?.addTextChangedListener(AmountTextWatcher(this, isEditing))

            // Presets add to the current value rather than replace it: "₹1,200" has its symbol and
            // commas stripped to give 1200, which becomes 1450. If formatting fails, the field
            // falls back to the minimum text.
            topUpPreset1?.setOnClickListener {
                var currentAmount = topUpAmount?.text.toString().removeRupeeSymbolFromPrefix().replace(",","").toDoubleOrZero()
                currentAmount += 250.0
                topUpAmount?.setText(Utils.getFormattedAmount(currentAmount, requireContext()) ?: minTopUpText)
            }
            topUpPreset2?.setOnClickListener {
                var currentAmount = topUpAmount?.text.toString().removeRupeeSymbolFromPrefix().replace(",","").toDoubleOrZero()
                currentAmount += 500.0
                topUpAmount?.setText(Utils.getFormattedAmount(currentAmount, requireContext()) ?: minTopUpText)
            }
            topUpPreset3?.setOnClickListener {
                var currentAmount = topUpAmount?.text.toString().removeRupeeSymbolFromPrefix().replace(",","").toDoubleOrZero()
                currentAmount += 1000.0
                topUpAmount?.setText(Utils.getFormattedAmount(currentAmount, requireContext()) ?: minTopUpText)
            }
            topUpPreset4?.setOnClickListener {
                var currentAmount = topUpAmount?.text.toString().removeRupeeSymbolFromPrefix().replace(",","").toDoubleOrZero()
                currentAmount += 2000.0
                topUpAmount?.setText(Utils.getFormattedAmount(currentAmount, requireContext()) ?: minTopUpText)
            }

            // Show/Hide appropriate cards
            mPinContainer?.visibility = View.GONE
            topUpContainer?.visibility = View.VISIBLE
        } else {
            mPinContainer?.visibility = View.VISIBLE
            topUpContainer?.visibility = View.GONE
        }

        // Set Wallet Info
        walletName?.text = data.walletName
        // The balance comes from currentBalance, not from the payment option's balance string.
        balanceAmount?.text = Utils.getFormattedAmount(data.currentBalance, requireContext())

        val icon = data.walletIcon
        // walletIcon is used as a drawable resource id and set as the icon view's background.
        if (icon != null) {
            var drawableId: Int = icon
            brandIcon?.background = ContextCompat.getDrawable(requireContext(), drawableId)
        }

        actionButton?.setOnClickListener {
            val logParams = JSONObject()
            logParams.put("wallet_name", data.paymentOption.bankName)
            logParams.put("mobile", viewModel?.getVaultUserToken())

            AnalyticsUtils.logKibanaInfoEvent(
                requireContext(),
                "olw_load_balance_proceed_clicked",
                logParams
            )
            // The field text is stripped and stored as a Double string, so "₹1,450" becomes
            // "1450.0". Without a top-up card the field is null and loadAmount is left unchanged.
            topUpAmount?.text?.toString()?.let { it.removeRupeeSymbolFromPrefix().replace(",","") }?.let { text ->
                data.paymentOption.loadAmount = text.toDoubleOrZero().toString()
            }
            // A wallet without an M-Pin must set one first. Otherwise the flow moves straight to
            // confirming the balance load.
            if(!data.paymentOption.isMPinSet){
                viewModel?.showSetMPin(
                    requireContext(),
                    MPinAction.SETMPIN,
                    data.paymentOption,
                )
            }else {
                viewModel?.showLoadBalanceConfirmation(
                    data.paymentOption,
                    true
                )
            }
        }
        // The secondary button is hidden on every bind.
        secondaryButton?.visibility = View.GONE
        // Set Icon
        SdkUiInitializer.apiLayer?.getImageForPaymentOption(ImageParam(
            data.paymentOption,
            false,
            Utils.getDefaultDrawable(data.paymentOption.paymentType)
        ), ImageFetchListener(this))
        // Called last so the initial state of the button reflects the minimum amount just written
        // into the field.
        updateProceedButton()
    }
    fun updateProceedButton(){
        // Only the top-up layout gates the button. For the M-Pin layout the button's enabled state
        // is never changed here.
        if (walletData?.showTopUpCard == true) {
            val amount = topUpAmount?.text.toString().removeRupeeSymbolFromPrefix().replace(",","").toDoubleOrZero()

            val minAmount = walletData?.minTopUpAmountNeeded ?:0.0
            // With a minimum of 300, a field showing "₹250" parses to 250, which is below 300, so
            // the button is disabled. A value of exactly 300 enables it.
            if(amount >= minAmount){
                ViewUtils.enableView(actionButton)
            }else{
                ViewUtils.disableView(actionButton)
            }
        }
    }

    companion object {
        /**
         * JvmField exposes this counter as a plain static field to Java callers.
         */
        @JvmField
        var sessionCount = 0

    }
}
